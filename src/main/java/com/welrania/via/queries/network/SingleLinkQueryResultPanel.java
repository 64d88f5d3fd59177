/*
 * Builds the settings panel for a single link result. A table lists the link id and its end node
 * ids, then one row per link attribute valued at the model's current time. Below it are a button
 * that opens the reverse link, a direction checkbox and a colour button. The panel reads the
 * result's selectedLink, network and model fields directly. The checkbox and colour button write
 * back into the result's showDirection and color fields and request a redraw.
 */
package com.welrania.via.queries.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.ToolTipCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.DefaultTableModel;

public class SingleLinkQueryResultPanel extends QueryResultSettingsPanel {

    private static final long serialVersionUID = 1L;
    private JTable table;

    /**
     * Create the panel.
     */
    public SingleLinkQueryResultPanel(final LinkQueryResult result,
            final ViaModel model) {

        Link link = result.selectedLink;

        table = new JTable();
        table.setOpaque(false);
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(false);
        table.setShowGrid(false);
        table.setRowSelectionAllowed(false);
        CopyPasteEnabler.enable(table, true, false);

        // Only the Link Id row carries a query button; the node id rows leave the third cell null.
        table.setModel(new DefaultTableModel(
                new Object[][] {
                        { "Link Id", link.getId(), new QueryButton(
                                model.getQueryManager(),
                                new QueryObject[] { new NetworkLinkObject(null,
                                        result.network, link) }) },
                        { "From Node Id", link.getFromNodeId(), null },
                        { "To Node Id", link.getToNodeId(), null }, },
                new String[] { "", "", "" }) {
            private static final long serialVersionUID = 1L;
            // The column classes make JTable use the QueryButton renderer for the third column.
            Class<?>[] columnTypes = new Class[] { String.class, String.class,
                    QueryButton.class };

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return columnTypes[columnIndex];
            }

            // Only the button column is editable, so that its cell editor can take clicks.
            boolean[] columnEditables = new boolean[] { false, false, true };

            @Override
            public boolean isCellEditable(int row, int column) {
                return columnEditables[column];
            }
        });
        table.getColumnModel().getColumn(0).setResizable(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(90);
        table.getColumnModel().getColumn(1).setResizable(false);
        table.getColumnModel().getColumn(1).setPreferredWidth(90);
        table.getColumnModel().getColumn(0)
                .setCellRenderer(new ToolTipCellRenderer());

        ButtonCellRenderer bcr = new ButtonCellRenderer();
        table.getColumnModel().getColumn(2).setCellRenderer(bcr);
        table.getColumnModel().getColumn(2).setCellEditor(bcr);
        table.getColumnModel().getColumn(2).setResizable(false);
        table.getColumnModel().getColumn(2).setPreferredWidth(30);
        table.getColumnModel().getColumn(2).setMaxWidth(30);

        // The cast throws ClassCastException if the layer is not a NetworkLayerImpl. Each
        // attribute row gives two values, and DefaultTableModel pads the missing third cell with
        // null.
        for (LinkAttribute vp : ((NetworkLayerImpl) result.network)
                .getLinkAttributes()) {
            String name = vp.getName();

            Object value = null;

            // The current time is read on each pass, and hasNewData is called with that time
            // before the value is read at the same time.
            float time = model.timeModel().getCurrentTime();
            vp.hasNewData(time);

            // An attribute that is neither discrete nor numeric keeps value null and shows an
            // empty cell. If both instanceof checks matched, the numeric value would win because
            // it is assigned second.
            if (vp instanceof DiscreteLinkAttribute) {
                value = ((DiscreteLinkAttribute) vp).getValue(link, time);
            }
            if (vp instanceof NumericLinkAttribute) {
                value = ((NumericLinkAttribute) vp).getValue(link, time);
            }
            ((DefaultTableModel) table.getModel())
                    .addRow(new Object[] { name, value });
        }

        final JButton btnInverseDirection = new JButton("Inverse Direction");
        btnInverseDirection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // From and to are swapped. For a link from A to B, the scan looks for a link from
                // B to A and opens the first match as a new LinkQueryResult.
                Id from = result.selectedLink.getToNodeId();
                Id to = result.selectedLink.getFromNodeId();

                // The scan is linear over every link in the layer.
                NetworkLayer.LinkIterator iter = result.network
                        .linkIterator();
                while (iter.hasNext()) {
                    Link l = iter.next();
                    if (from.equals(l.getFromNodeId()) && to.equals(l.getToNodeId())) {
                        result.model.queryResults().addQueryResult(
                                new LinkQueryResult(l, result.network, result.model));
                        return;
                    }
                }

                // otherwise, if no inverse link was found
                btnInverseDirection.setEnabled(false);
            }
        });

        final JCheckBox chckbxShowdirection = new JCheckBox("ShowDirection",
                result.showDirection);

        final ColorButton btnColor = new ColorButton("color", result.color, true);

        // The table and the inverse button stretch to the full width, with the checkbox and the
        // colour button sharing the bottom row.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout
                                        .createParallelGroup(Alignment.TRAILING)
                                        .addComponent(btnInverseDirection, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                                        .addComponent(table, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                                        .addGroup(groupLayout.createSequentialGroup()
                                        .addComponent(chckbxShowdirection)
                                        .addPreferredGap(
                                                    ComponentPlacement.UNRELATED,
                                                    10,
                                                    Short.MAX_VALUE)
                                                    .addComponent(
                                                    btnColor,
                                                    GroupLayout.PREFERRED_SIZE,
                                                    GroupLayout.DEFAULT_SIZE,
                                                    GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap()));
        groupLayout
                .setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup().addContainerGap()
                                .addComponent(table, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(btnInverseDirection)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                        .addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(chckbxShowdirection))
                                .addContainerGap()));
        setLayout(groupLayout);

        // Each change is stored on the result and followed by a redraw request, so the map
        // reflects it on the next frame.
        chckbxShowdirection.addActionListener(e -> {
            result.showDirection = chckbxShowdirection.isSelected();
            result.model.requestRedraw();
        });

        btnColor.addActionListener(e -> {
            result.color = btnColor.getColor();
            result.model.requestRedraw();
        });

    }
}
