/*
 * Shows the attributes of several XY points as a two-column name/value tree table. Each point gets
 * one collapsible row, with one child row per layer attribute. The constructor builds the layout
 * and an empty table, and setAttributes then fills it; because it only appends, it is expected to
 * run once per panel.
 */
package com.welrania.via.extensions.xyPlotter.query.identifier;

import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.Collection;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Panel displaying the results of an XY query.
 */
class MultiResultPanel extends QueryResultSettingsPanel {

    private static final long serialVersionUID = 1L;

    private final ViaModel model;

    private final MultiXyQueryResult result;

    private final CustomTreeTableModel treeTableModel;

    private final JXTreeTable attrTable;

    /**
     * Create the panel.
     */
    MultiResultPanel(ViaModel model, MultiXyQueryResult result) {

        this.model = model;
        this.result = result;

        JScrollPane scrollPane = new JScrollPane();

        GroupLayout groupLayout = new GroupLayout(this);
        // Horizontally the scroll pane spans the panel beside a flexible gap; vertically it fills
        // the panel, with no other components.
        groupLayout
                .setHorizontalGroup(
                        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 5, Short.MAX_VALUE)
                                        .addContainerGap())
                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE));
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(scrollPane,
                        GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE));

        treeTableModel = new CustomTreeTableModel(2).columnClasses(String.class, Object.class).columnNames("Name",
                "Value");
        attrTable = new JXTreeTable(treeTableModel);
        // Hiding the root makes each point's parent row top-level, with handles to expand it.
        attrTable.setRootVisible(false);
        attrTable.setShowsRootHandles(true);
        // No node icons are drawn, so the rows look like a plain table.
        attrTable.setLeafIcon(null);
        attrTable.setOpenIcon(null);
        attrTable.setClosedIcon(null);

        CopyPasteEnabler.enable(attrTable, true, false);
        attrTable.setShowVerticalLines(false);
        attrTable.setRowSelectionAllowed(false);
        attrTable.setFillsViewportHeight(true);
        scrollPane.setViewportView(attrTable);

        this.setLayout(groupLayout);

    }

    void setAttributes(Collection<XyPoint> points, XyLayer layer, final MultiXyQueryResult result) {
        int i = 0;
        final List<String> attributes = layer.getAttributeNames();
        final int nOfAttributes = attributes.size();

        for (final XyPoint point : points) {
            i++;
            // Points are numbered from 1 in collection order, matching the keys MultiXyQueryResult
            // uses for its result objects. With 2 points and 3 attributes this adds 2 parents and
            // 6 leaves, and each leaf fires a structure event.
            CustomTreeTableModel.Parent p = treeTableModel.addParent("Object " + i);
            for (int j = 0; j < nOfAttributes; ++j) {
                final Object v = point.getDataPoint().getAttribute(j);
                // Values are shown as strings; a null attribute shows as an empty cell.
                p.addLeaf(attributes.get(j), v == null ? "" : v.toString());
            }
        }
    }

    /**
     * Ignores its argument, so the table is not refreshed after it is filled.
     */
    void updateData(XyPoint pt) {
    }
}
