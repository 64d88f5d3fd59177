/*
 * Builds a two-column table of summary figures for a facilities layer: its extent bounds, the
 * facility count, and how many activity options carry each type. All figures are computed once in
 * the constructor, so the window shows the layer as it was when the window was made. Rows 0 to 4
 * hold the fixed figures, and the rows from 5 on list types in sorted order.
 */
package com.welrania.via.layers.facilities.stats.stats;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.facilities.ActivityOption;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

class StatsWindow extends JFrame
{
    private static final long serialVersionUID = 1L;

    StatsWindow(final FacilitiesLayerImpl layer)
    {
        setTitle("Facilities Statistics");
        setIconImages(ViaResource.getWindowIcons());
        final JScrollPane scrollPane = new JScrollPane();
        final GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                .addContainerGap())
        );
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Counts activity options, not facilities, per type: a facility A with types work and home
        // and a facility B with work give count 2, work 2 and home 1; the TreeMap keeps type names
        // sorted.
        final SortedMap<String, Integer> typeCounts = new TreeMap<>();
        int count = 0;
        for (final Facility f : layer.getFacilities())
        {
            ++count;
            for (final ActivityOption ao : f.getActivityOptions())
            {
                final String type = ao.getType();
                typeCounts.compute(type, (key, oldVal) -> oldVal == null ? 1 : (oldVal + 1));
            }
        }

        // Five rows for the fixed figures plus one per distinct type, which is 7 rows in the
        // example above.
        final JTable table = new JTable(new CustomTableModel(5 + typeCounts.size(), 2)
            .columnNames(new String[] { "", "" })
            .editableColumns(new boolean[] { false, false }));
        table.setFillsViewportHeight(true);
        scrollPane.setViewportView(table);
        getContentPane().setLayout(groupLayout);

        //
        // Built-in statistics.
        //

        final AbstractLayer.Extent extent = layer.getExtent();
        table.setValueAt("min. X value", 0, 0);
        table.setValueAt(extent.minX, 0, 1);
        table.setValueAt("min. Y value", 1, 0);
        table.setValueAt(extent.minY, 1, 1);
        table.setValueAt("max. X value", 2, 0);
        table.setValueAt(extent.maxX, 2, 1);
        table.setValueAt("max. Y value", 3, 0);
        table.setValueAt(extent.maxY, 3, 1);
        table.setValueAt("Number of facilities", 4, 0);
        table.setValueAt(count, 4, 1);

        // i counts types and is offset by the five fixed rows, so in the example home lands in row
        // 5 and work in row 6.
        int i = 0;
        for (final Map.Entry<String, Integer> e : typeCounts.entrySet())
        {
            table.setValueAt("- with type: " + e.getKey(), 5 + i, 0);
            table.setValueAt(e.getValue(), 5 + i, 1);
            ++i;
        }

        SwingUtils.addCloseMenu(this);
        // Packing last sizes the frame from the scroll pane's preferred size once the table has
        // been filled.
        pack();
    }
}
