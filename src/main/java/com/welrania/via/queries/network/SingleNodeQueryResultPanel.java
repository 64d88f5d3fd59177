/*
 * Builds a three-column table for the result's selected node: a label column, a value column and a
 * narrow column holding a QueryButton that offers queries on the node wrapped as a
 * NetworkNodeObject. The anonymous DefaultTableModel fixes each column's class and editability,
 * and one ButtonCellRenderer both draws and edits the button column. The attribute rows are read
 * at the model's current time and appended after the fixed rows. The table then sits in a
 * GroupLayout that stretches it across the width and keeps its preferred height.
 */
package com.welrania.via.queries.network;

import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.ToolTipCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkNodeObject;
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
 * The settings panel of a {@link NodeQueryResult} for a single node: its id, coordinates and the
 * values of the layer's node attributes at the current time.
 */
public class SingleNodeQueryResultPanel extends QueryResultSettingsPanel {

    private static final long serialVersionUID = 1L;
    private JTable table;

    public SingleNodeQueryResultPanel(final ViaModel model, final NodeQueryResult result) {

        // The first three rows are fixed: node id, X and Y. One row per node attribute is
        // appended after them.
        Node node = result.selectedNode;
        // The cast requires result.network to be a NetworkLayerImpl, or the constructor throws
        // ClassCastException; the layer is needed for its network dataset and its node attributes.
        NetworkLayerImpl layer = (NetworkLayerImpl) result.network;

        table = new JTable();
        table.setOpaque(false);
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(false);
        table.setShowGrid(false);
        table.setRowSelectionAllowed(false);
        CopyPasteEnabler.enable(table, true, false);

        table.setModel(new DefaultTableModel(
                new Object[][] {
                        { "Node Id", node.getId(), new QueryButton(
                                model.getQueryManager(),
                                new QueryObject[] { new NetworkNodeObject(null, node,
                                        layer.getNetworkDataset().getNetwork(), layer) }) },
                        { "X", node.getX(), null },
                        { "Y", node.getY(), null }, },
                new String[] { "", "", "" }) {
            private static final long serialVersionUID = 1L;
            // JTable asks getColumnClass to pick default renderers and editors for columns that
            // have none set; valid indexes are 0 to 2, matching the three column names.
            Class<?>[] columnTypes = new Class[] { String.class, String.class,
                    QueryButton.class };

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return columnTypes[columnIndex];
            }

            // Only the button column is editable, so clicks reach the QueryButton.
            boolean[] columnEditables = new boolean[] { false, false, true };

            @Override
            public boolean isCellEditable(int row, int column) {
                return columnEditables[column];
            }
        });
        // Columns 0 and 1 start at 90 pixels each and cannot be resized by dragging.
        table.getColumnModel().getColumn(0).setResizable(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(90);
        table.getColumnModel().getColumn(1).setResizable(false);
        table.getColumnModel().getColumn(1).setPreferredWidth(90);
        table.getColumnModel().getColumn(0)
                .setCellRenderer(new ToolTipCellRenderer());

        ButtonCellRenderer bcr = new ButtonCellRenderer();
        table.getColumnModel().getColumn(2).setCellRenderer(bcr);
        // The same object is the renderer and the editor, so the button drawn in a cell and the
        // one that takes the click come from one place.
        table.getColumnModel().getColumn(2).setCellEditor(bcr);
        table.getColumnModel().getColumn(2).setResizable(false);
        table.getColumnModel().getColumn(2).setPreferredWidth(30);
        // Max width 30 keeps the button column narrow; the extra width goes to the other columns.
        table.getColumnModel().getColumn(2).setMaxWidth(30);

        // Read once, so every attribute row shows the same moment.
        float time = model.timeModel().getCurrentTime();
        for (NodeAttribute attribute : layer.getNodeAttributes()) {
            Object value = null;
            // Called before getValue, with the same time.
            attribute.hasNewData(time);
            // An attribute of neither type keeps a null value, so its row shows the name with an
            // empty value cell.
            if (attribute instanceof DiscreteNodeAttribute) {
                value = ((DiscreteNodeAttribute) attribute).getValue(node, time);
            }
            if (attribute instanceof NumericNodeAttribute) {
                value = ((NumericNodeAttribute) attribute).getValue(node, time);
            }
            ((DefaultTableModel) table.getModel())
                    .addRow(new Object[] { attribute.getName(), value });
        }

        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(table, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                                .addContainerGap()));
        // Preferred size in the vertical group keeps the table as tall as its rows, with no
        // stretching.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(table, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap()));
        setLayout(groupLayout);
    }
}
