/*
 * Holds the outcome of a node search, either a single node or a list of nodes, and presents it on
 * the map and in a settings panel. The single form is drawn as one circle and offers a query
 * object for editing. The list form is sorted by id and shown as a table. Moving the mouse over
 * the table writes the hovered row into highlightRow, and display then draws that row's node in
 * red on top of the orange circles used for the rest.
 */
package com.welrania.via.queries.networkEditor.select;

import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import processing.core.PApplet;

public class NodeQueryResult implements QueryResult {
	EditableNode selectedNode;
	final List<EditableNode> selectedNodes;
	final NetworkLayerImpl networkLayer;
	final NetworkEditorQueryHandler queryHandler;
	
	/**
	 * Single-node form. The list stays null, which is how display and createSettingsPanel tell the
	 * two forms apart.
	 */
	public NodeQueryResult(final EditableNode selectedNode, final NetworkLayerImpl networkLayer, final NetworkEditorQueryHandler queryHandler) {
		this.selectedNode = selectedNode;
		this.selectedNodes = null;
		this.networkLayer = networkLayer;
		this.queryHandler = queryHandler;
	}

	/**
	 * Constructor which takes multiple "Query-Nodes". As a result, there's no "queryHandler".
	 */
	public NodeQueryResult(final List<EditableNode> selectedNodes, final NetworkLayerImpl networkLayer) {
		this.selectedNode = null;
		this.selectedNodes = selectedNodes;
		// Sorts the given list in place by node id, so table rows and drawing order follow the
		// same sequence.
		this.selectedNodes.sort(new Comparator<Node>() {

			@Override
			public int compare(Node o1, Node o2) {
				return o1.getId().compareTo(o2.getId());
			}
		});
		this.networkLayer = networkLayer;
		this.queryHandler = null;
	}

	public void remove() {

	}

	/**
	 * Fills one row per node in list order, so a table row index is also the index into
	 * selectedNodes that display compares with highlightRow.
	 */
	private QueryResultSettingsPanel createMultiNodeQueryResultPanel() {
		QueryResultSettingsPanel panel = new QueryResultSettingsPanel();
		panel.setLayout(new GridBagLayout());

		ResultsTableModel tableModel = new ResultsTableModel(this.selectedNodes.size(), 3);
		JTable table = new JTable(tableModel);
		table.getColumnModel().getColumn(0).setHeaderValue("Node");
		table.getColumnModel().getColumn(0).setWidth(150);
		table.getColumnModel().getColumn(1).setHeaderValue("X");
		table.getColumnModel().getColumn(1).setWidth(150);
		table.getColumnModel().getColumn(2).setHeaderValue("Y");
		table.getColumnModel().getColumn(2).setWidth(150);
		CopyPasteEnabler.enable(table, true, false);

		int row = 0;
		for (Node node : this.selectedNodes) {
			table.setValueAt(node.getId(), row, 0);
			table.setValueAt(node.getX(), row, 1);
			table.setValueAt(node.getY(), row, 2);
			row++;
		}

		TableMouseListener mouseListener = new TableMouseListener(table);
		table.addMouseListener(mouseListener);
		table.addMouseMotionListener(mouseListener);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(250, 150));

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		panel.add(scrollPane, c);

		return panel;
	}

	public void display(ViaDrawer drawer, float time) {
		PApplet g = drawer.getPGraphics();

		// Stroke weight and circle width are divided by the zoom level so they stay at 3 and 7
		// pixels on screen at any zoom.
		g.strokeWeight(3 / drawer.getPainter().getZoomLevel());
		g.noFill();
		g.stroke(255, 128, 0);

		float width = 7 / drawer.getPainter().getZoomLevel();

		Node specialNode = null;
		int cnt = 0;
		if (this.selectedNodes != null) {
			for (Node node : this.selectedNodes) {
				// The highlighted node is held back and drawn last in red so that it sits on top;
				// while highlightRow is -1, no node qualifies.
				if (cnt == this.highlightRow) {
					specialNode = node;
				} else {
					g.ellipse((float) node.getX(), (float) node.getY(), width, width);
				}
				cnt++;
			}
		}

		if (this.selectedNode != null) {
			g.ellipse((float)this.selectedNode.getX(), (float)this.selectedNode.getY(), width, width);
		}
		if (null != specialNode) {
			g.stroke(255, 0, 0);
			g.ellipse((float) specialNode.getX(), (float) specialNode.getY(), width, width);
		}
	}
	
	public QueryResultSettingsPanel createSettingsPanel() {
		// The single form gets its own panel; otherwise a new table panel is built on each call.
		if (this.selectedNode != null)
			return new SingleNodeQueryResultPanel(this);
		return createMultiNodeQueryResultPanel();
	}

	/**
	 * Returns the name of the query result.
	 * @return The name of the query result.
	 */
	public String getName() {
		if (this.selectedNode != null) {
			return "Node " + this.selectedNode.getId().toString();
		}
		return "Nodes";
	}

	public QueryObject getQueryObject() {
		// Only the single form yields an object, so the list form, whose queryHandler is null,
		// never reaches the handler here. When a move mouse handler is set, its current
		// coordinates replace the node's own.
		if (this.selectedNode != null) {
			double x = this.selectedNode.getX();
			double y = this.selectedNode.getY();
			if (this.queryHandler.getMoveMouseHandler() != null) {
				x = this.queryHandler.getMoveMouseHandler().getCurrentX();
				y = this.queryHandler.getMoveMouseHandler().getCurrentY();
			}
			return new NodeQueryObject("Node " + this.selectedNode.getId(), this.networkLayer, this.selectedNode, x, y, this.queryHandler);
		}
		return null;
	}

	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

	/**
	 * Table model whose cells cannot be edited and whose columns all report String as their class.
	 */
	private static class ResultsTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		public ResultsTableModel(final int rowCount, final int columnCount) {
			super(rowCount, columnCount);
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			return false;
		}


		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			return String.class;
		}
	}

	/**
	 * Row under the mouse in the result table, or -1 for none; the table listener writes it and
	 * display reads it.
	 */
	int highlightRow = -1;
	private class TableMouseListener implements MouseListener, MouseMotionListener {
		private int lastrow;
		private final JTable table;

		public TableMouseListener(final JTable table) {
			this.lastrow = -1;
			this.table = table;
		}

		public void mouseDragged(final MouseEvent e) {
			int r = this.table.rowAtPoint(e.getPoint());
			// Fires a row update only when the drag reaches a new valid row; rowAtPoint returns -1
			// outside any row.
			if (r != this.lastrow && r >= 0) { ((ResultsTableModel) this.table.getModel()).fireTableRowsUpdated(r, r); }
			this.lastrow = r;
			NodeQueryResult.this.highlightRow = r;
		}

		public void mouseMoved(MouseEvent e) {
			// Moving over empty table space yields -1, which clears the highlight.
			NodeQueryResult.this.highlightRow = this.table.rowAtPoint(e.getPoint());
		}

		public void mouseClicked(MouseEvent e) {}

		public void mouseEntered(MouseEvent e) {}

		/**
		 * Leaving the table clears the highlight, so no node stays red.
		 */
		public void mouseExited(MouseEvent e) {
			NodeQueryResult.this.highlightRow = -1;
		}

		public void mousePressed(MouseEvent e) {}

		public void mouseReleased(MouseEvent e) {}
	}
}
