/*
 * Shows one XY point's coordinates and attributes as a read-only name/value table. A checkbox
 * highlights every point of the same group, and a button starts following the point. The
 * constructor only builds components; setAttributes fills the rows and wires up the controls, and
 * updateData later rewrites the values in place, assuming the row layout setAttributes created.
 * Group selection is stored in the owning SingleXyQueryResult's sameGroupPts, and dispose notifies
 * that result.
 */
package com.welrania.via.extensions.xyPlotter.query.identifier;

import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.extensions.xyPlotter.query.follower.PointFollower;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

/**
 * Panel displaying the results of an XY query.
 */
class SingleResultPanel extends QueryResultSettingsPanel {

    private static final long serialVersionUID = 1L;

    private final ViaModel model;

    private final SingleXyQueryResult result;

    private final JTable attrTable;

    private final JCheckBox chckbxAllOfGroup;

    private final JButton btnFollowPoint;

    /**
     * The point whose values the table currently shows; it is replaced by setAttributes and
     * updateData.
     */
    private XyPoint currentPt = null;

    /**
     * Create the panel.
     */
    SingleResultPanel(ViaModel model, SingleXyQueryResult result) {

        this.model = model;
        this.result = result;

        chckbxAllOfGroup = new JCheckBox("Show all of group");
        btnFollowPoint = new JButton("Follow Point");

        JScrollPane scrollPane = new JScrollPane();

        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout
                .setHorizontalGroup(
                        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addComponent(chckbxAllOfGroup)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 5, Short.MAX_VALUE)
                                        .addComponent(btnFollowPoint)
                                        .addContainerGap())
                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE));
        // Vertically the table fills the space above a row holding the checkbox and button,
        // aligned on their baselines.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(groupLayout
                .createSequentialGroup().addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 150,
                        Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(chckbxAllOfGroup)
                        .addComponent(btnFollowPoint))));

        // Starts with no rows and two non-editable columns.
        attrTable = new JTable(new CustomTableModel(0, 2).editableColumns(new boolean[] { false, false })
                .columnNames(new String[] { "Name", "Value" }));
        CopyPasteEnabler.enable(attrTable, true, false);
        attrTable.setShowVerticalLines(false);
        attrTable.setRowSelectionAllowed(false);
        attrTable.setFillsViewportHeight(true);
        scrollPane.setViewportView(attrTable);

        this.setLayout(groupLayout);

    }

    /**
     * Rows are appended and listeners added on each call, so this is meant to run once per panel.
     */
    void setAttributes(XyPoint pt, XyLayer layer, final SingleXyQueryResult result) {
        currentPt = pt;
        final DefaultTableModel model = (DefaultTableModel) attrTable.getModel();
        // Rows 0 and 1 always hold x and y, and attribute i goes to row i + 2; updateData depends
        // on this order.
        model.addRow(new String[] { "x", Double.toString(pt.getDataPoint().getX()) });
        model.addRow(new String[] { "y", Double.toString(pt.getDataPoint().getY()) });
        final List<String> attributes = layer.getAttributeNames();
        final int nOfAttributes = attributes.size();
        final XyDataPoint datapt = pt.getDataPoint();
        for (int i = 0; i < nOfAttributes; ++i) {
            final Object v = datapt.getAttribute(i);
            model.addRow(new String[] { attributes.get(i), v == null ? "" : v.toString() });
        }

        // A negative group attribute index means the layer has no grouping, so the checkbox is
        // hidden.
        if (layer.getGroupAttributeIndex() < 0) {
            chckbxAllOfGroup.setVisible(false);
        }
        else {
            final int idx = layer.getGroupAttributeIndex();
            final Object grp = pt.getDataPoint().getAttribute(idx);
            // With a null group value no listener is attached, and toggling the checkbox does
            // nothing.
            if (grp != null) {

                chckbxAllOfGroup.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (chckbxAllOfGroup.isSelected()) {
                            // Collects the indices of points present at the model's current time
                            // whose group value equals this point's, skipping this point by
                            // identity. Unchecking clears the set, and either way a redraw is
                            // requested.
                            for (final XyPoint pt2 : layer.getPoints(layer.getModel().timeModel().getCurrentTime())) {
                                if (grp.equals(pt2.getDataPoint().getAttribute(idx)) && pt != pt2) {
                                    result.sameGroupPts.add(pt2.index());
                                }
                            }
                        }
                        else {
                            result.sameGroupPts.clear();
                        }

                        layer.getModel().requestRedraw();
                    }
                });
            }
        }

        // Following is offered only when the layer interpolates, matching PointFollowerAction.
        btnFollowPoint.setVisible(layer.getDisplaySettingsData().isInterpolate());

        // Each click adds a new PointFollower for the point passed to this method.
        btnFollowPoint.addActionListener((e) -> {
            this.model.queryResults().addQueryResult(new PointFollower(this.model, layer, pt));
        });
    }

    @Override
    public void dispose() {
        // The owning result is notified before the base class disposes the panel.
        result.disposeSettingsPanel(this);
        super.dispose();
    }

    void updateData(XyPoint pt) {
        currentPt = pt;
        final DefaultTableModel model = (DefaultTableModel) attrTable.getModel();
        model.setValueAt(String.valueOf(pt.getDataPoint().getX()), 0, 1);
        model.setValueAt(String.valueOf(pt.getDataPoint().getY()), 1, 1);
        // The row count minus the two coordinate rows gives the attribute count. With 5 rows,
        // attributes 0 to 2 are written to rows 2 to 4; the count comes from the table, not from
        // the layer.
        for (int i = 0; i < model.getRowCount() - 2; i++) {
            final XyDataPoint datapt = pt.getDataPoint();
            final Object attrValue = datapt.getAttribute(i);
            model.setValueAt(String.valueOf(attrValue == null ? "" : attrValue.toString()), i + 2, 1);
        }
    }
}
