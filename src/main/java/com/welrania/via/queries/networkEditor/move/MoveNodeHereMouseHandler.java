/*
 * Mouse handler for the node-moving query mode. Each click runs the query handler at the clicked
 * model position and stores any result. A double click on a node or link also opens an edit dialog
 * for it. Mouse moves keep the current model position, which the getters expose.
 */
package com.welrania.via.queries.networkEditor.move;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.networkEditor.select.LinkQueryObject;
import com.welrania.via.queries.networkEditor.select.LinkQueryResult;
import com.welrania.via.queries.networkEditor.select.NodeQueryObject;
import com.welrania.via.queries.networkEditor.select.NodeQueryResult;

import java.awt.event.MouseEvent;

public class MoveNodeHereMouseHandler extends DefaultQueryMouseHandler {
	private final ViaModel model;
	private final QueryHandler queryHandler;

	public MoveNodeHereMouseHandler(ViaModel model, QueryHandler queryHandler) {
		super(model, queryHandler);
		this.model = model;
		this.queryHandler = queryHandler;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		QueryResult result = queryHandler.doQuery(model.getView().screenToPosition(e.getX(), e.getY()));
		// Swing reports the first click of a double click on its own, so the query runs and its
		// result is added on both clicks.
		if(result != null) {
			model.queryResults().addQueryResult(result);

			// on a double click, open the edit dialog for the node or link
			if(e.getClickCount() >= 2) {
				// Node results open a coordinate editor and link results an attribute editor;
				// other result types get no dialog.
				if (result instanceof NodeQueryResult) {
					NodeQueryResult nodeQueryResult = (NodeQueryResult) result;
					QueryObject queryObject = nodeQueryResult.getQueryObject();
					if (queryObject instanceof NodeQueryObject) {
						NodeQueryObject nodeQueryObject = (NodeQueryObject) queryObject;
						EditNodeCoordinateDialog dialog = new EditNodeCoordinateDialog(nodeQueryObject.getNetworkLayer(),
								nodeQueryObject.getEditableNode());
						SwingUtils.centerFrameOnScreen(dialog);
						dialog.pack();
						dialog.setVisible(true);
					}
				} else if (result instanceof LinkQueryResult) {
					LinkQueryResult linkQueryResult = (LinkQueryResult) result;
					QueryObject queryObject = linkQueryResult.getQueryObject();
					if (queryObject instanceof LinkQueryObject) {
						LinkQueryObject linkQueryObject = (LinkQueryObject) queryObject;
						EditLinkAttributesDialog dialog = new EditLinkAttributesDialog(linkQueryObject.getNetworkLayer(),
								linkQueryObject.getEditableLink());
						SwingUtils.centerFrameOnScreen(dialog);
						dialog.pack();
						dialog.setVisible(true);
					}
				}
			}
		}
	}

	/**
	 * Model coordinates of the pointer from the last move event; they stay zero until the first
	 * one.
	 */
	double currentX;
	double currentY;

	@Override
	public void mouseMoved(MouseEvent e) {
		currentX = model.getView().screenToModelX(e.getX(), e.getY());
		currentY = model.getView().screenToModelY(e.getX(), e.getY());
	}

	public double getCurrentX() {
		return currentX;
	}

	public double getCurrentY() {
		return currentY;
	}
}
