/*
 * Provides the link-splitting query mode for one network layer. Its only working parts are a
 * lazily created settings panel, which SplitLinkMouseHandler reads and writes as the shared split
 * state, and a tooltip for the link near the cursor.
 */
package com.welrania.via.queries.networkEditor.split;

import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class SplitLinkQueryHandler implements QueryHandler {

	private final NetworkLayerImpl networkLayer;
	private final ViaModel model;
	/**
	 * Created on first request and then reused, so every caller shares the same selection and
	 * split state.
	 */
	private SplitLinkQuerySettingsPanel settingsPanel = null;
	
	public SplitLinkQueryHandler(final ViaModel model, final NetworkLayerImpl layer) {
		this.model = model;
		this.networkLayer = layer;
	}
	
	@Override
	public String getName() {
		return "Split links";
	}

	@Override
	public QueryResult doQuery(final Position position) {
		//not implemented yet
		return null;
	}

	@Override
	public QueryResult doQuery(final Position p1, final Position p2) {
		//not implemented yet
		return null;
	}

	@Override
	public SplitLinkQuerySettingsPanel getSettingsPanel() {
		// Lazy creation, so the panel is only built once split mode actually asks for it.
		if(settingsPanel == null) {
			settingsPanel = new SplitLinkQuerySettingsPanel(model, networkLayer);
		}
		return settingsPanel;
	}

	@Override
	public JComponent quickQuery(final Position p) { 
		
		// Returns null, meaning no tooltip, when there is no layer, no nearest link, or the link
		// is too far away.
		if(networkLayer == null) return null;
		
		float x = p.modelX;
		float y = p.modelY;
		
		final EditableLink link = networkLayer.getNetworkEditor().getNearestLink(x, y);
		
		if(link != null) {
			// The distance is measured to the straight segment between the link's end nodes.
			double dist = CoordUtils.calcDistanceToLineSegment(x,y,link.getFromX(),link.getFromY(),link.getToX(),link.getToY());
			// 8 screen pixels converted to model units: at zoom 2 the link must be within 4 units.
			double maxDist = 8f/model.getView().getZoomLevel();
			if(dist <=  maxDist) {
				final JToolTip tip = new JToolTip();
				tip.setTipText("Link "+link.getId());
				return tip;
			}
		}
		return null;
	}

}
