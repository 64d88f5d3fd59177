/*
 * Shows one node of an editable network layer as a three-column table inside a settings panel. The
 * first row holds the node id and a query button, and the next two rows hold X and Y. One more row
 * follows for each node attribute of the layer, with its value read at the model's current time.
 * The table fills the panel's width between container gaps, and its height stays at its preferred
 * size.
 */
package com.welrania.via.queries.networkEditor.select;

import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.ToolTipCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttribute;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResultSettingsPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The Settings Panel for a NodeQueryResult of a single node
 */
public class SingleNodeQueryResultPanel extends QueryResultSettingsPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Built once in the constructor, and it is the panel's only component.
	 */
	private JTable table;

	/**
	 * Builds a three-column table: the first rows hold node id and coordinates, and each node
	 * attribute of the layer is appended as a row for the current model time.
	 */
	public SingleNodeQueryResultPanel(final NodeQueryResult result) {

		// The node and layer are read straight from the result's fields, so they must be set
		// before the panel is built.
		final EditableNode node = result.selectedNode;
		final ViaModel model = result.networkLayer.getModel();

		table = new JTable();
		// A non-opaque table paints no background, so the panel's own background shows through.
		table.setOpaque(false);

		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		table.setShowGrid(false);
		// Rows cannot be selected, so clicks only do something in the editable button column.
		table.setRowSelectionAllowed(false);

		CopyPasteEnabler.enable(table, true, false);

		// The query button offers the network editor's node actions (move, remove, ...).
		table.setModel(new DefaultTableModel(
				new Object[][] {
					{"Node Id", node.getId(), new QueryButton(model.getQueryManager(), new QueryObject[]{result.getQueryObject()})},
					{"X", node.getX(), null},
					{"Y", node.getY(), null},
				},
				new String[] {
					"", "", ""
				}
			) {
				private static final long serialVersionUID = 1L;
				// The third column is typed as QueryButton, which lets the table pick the button
				// renderer and editor for it.
				Class<?>[] columnTypes = new Class[] {
					String.class, String.class, QueryButton.class
				};
				@Override
				public Class<?> getColumnClass(int columnIndex) {
					return columnTypes[columnIndex];
				}
				// Only the button column is editable, because a cell must be editable for its
				// editor, set below, to receive clicks.
				boolean[] columnEditables = new boolean[] {
					false, false, true
				};
				@Override
				public boolean isCellEditable(int row, int column) {
					return columnEditables[column];
				}
			});
		table.getColumnModel().getColumn(0).setResizable(false);
		table.getColumnModel().getColumn(0).setPreferredWidth(90);
		table.getColumnModel().getColumn(1).setResizable(false);
		table.getColumnModel().getColumn(1).setPreferredWidth(90);
		table.getColumnModel().getColumn(0).setCellRenderer(new ToolTipCellRenderer());

		// One object serves as both renderer and editor, so the button that is drawn is the same
		// one that takes the click.
		ButtonCellRenderer bcr = new ButtonCellRenderer();
		table.getColumnModel().getColumn(2).setCellRenderer(bcr);
		table.getColumnModel().getColumn(2).setCellEditor(bcr);
		table.getColumnModel().getColumn(2).setResizable(false);
		table.getColumnModel().getColumn(2).setPreferredWidth(30);
		table.getColumnModel().getColumn(2).setMaxWidth(30);

		// The time is read once, so every attribute row shows the same moment.
		final float time = model.timeModel().getCurrentTime();

		for(NodeAttribute attribute : result.networkLayer.getNodeAttributes()){
			Object value = null;
			attribute.hasNewData(time);
			// An attribute that is neither discrete nor numeric gets a row with a null value. The
			// two-element rows are padded to three cells by the table model, so attribute rows
			// have no button.
			if(attribute instanceof DiscreteNodeAttribute){
				value = ((DiscreteNodeAttribute)attribute).getValue(node, time);
			}
			if(attribute instanceof NumericNodeAttribute){
				value = ((NumericNodeAttribute)attribute).getValue(node, time);
			}
			((DefaultTableModel)table.getModel()).addRow(new Object[]{attribute.getName(), value});
		}

		// Horizontally the table's preferred width is 150 and it may grow without limit.
		// Vertically it is held at its preferred height.
		final GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(table, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(table, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);

		setLayout(groupLayout);
	}

}
