package com.welrania.via.gui.chartInfoWindow;

import com.welrania.via.ViaModel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Contains the Jtable and the TableOptionsPanel.
 * 
 * Workaround for JTable's need of an JScrollPane to display the column headers.
 * The TableOptionsPanel does not belong to the scroll pane and is located above it.
 *  
 */
class ViaTablePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JTable table;

    public ViaTablePanel(final JTable table, final ViaModel model) {
        this.table = table;
        // Turning auto-resize off keeps natural column widths, so wide tables scroll horizontally
        // instead of squeezing columns.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The options panel gets the same table, so its copy and save act on what this panel
        // shows.
        TableOptionsPanel optionsPanel = new TableOptionsPanel(table, model);
        optionsPanel.setOpaque(false);
        final JScrollPane scrollPane = new JScrollPane();
        final GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addComponent(optionsPanel, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(optionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE)
                )
        );

        // This is necessary to display the table headers
        this.table.setFillsViewportHeight(true);
        // Putting the table in the viewport is what makes the scroll pane show its column header.
        scrollPane.setViewportView(this.table);
        setLayout(groupLayout);
    }
}
