/*
 * Builds a read-only two-column table of figures for a network layer: its extent limits and its
 * link and node counts. All values are read once, in the constructor.
 */
package com.welrania.via.layers.network.actions.stats;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaResource;
import com.welrania.via.data.network.Network;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

//FIXME update when network geometry changes
class StatsWindow extends JFrame {


    private static final long serialVersionUID = 1L;
    private final NetworkLayerImpl layer;
    private JTable table;

    @SuppressWarnings("serial")
    public StatsWindow(NetworkLayerImpl layer) {

        setTitle("Network Statistics");
        setIconImages(ViaResource.getWindowIcons());

        this.layer = layer;

        JScrollPane scrollPane = new JScrollPane();
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        // The scroll pane fills the content pane apart from the container gaps and grows with the
        // window. Its preferred size of 438 by 266 is what pack uses.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
                    .addContainerGap())
        );
        // Six rows match the six label and value pairs set below, so a new figure needs one more
        // row here.
        table = new JTable(new DefaultTableModel(6, 2) {

            private static final long serialVersionUID = 1L;

            // Every column header is blank, because each row's own label cell names the figure.
            public String getColumnName(int column) {
                return "";
            }

            // Users cannot edit the cells. The setValueAt calls below still work, because
            // DefaultTableModel.setValueAt does not check isCellEditable.
            public boolean isCellEditable(int row, int column) {
                return false;
            }

        });
        table.setFillsViewportHeight(true);
        scrollPane.setViewportView(table);
        getContentPane().setLayout(groupLayout);


        // Column 0 holds the label and column 1 holds the value. Rows 0 to 3 show the extent and
        // rows 4 and 5 show the array lengths of links and nodes.
        Network net = this.layer.getNetwork();
        AbstractLayer.Extent extent = this.layer.getExtent();

        table.setValueAt("min. X value", 0, 0);
        table.setValueAt(extent.minX, 0, 1);
        table.setValueAt("min. Y value", 1, 0);
        table.setValueAt(extent.minY, 1, 1);
        table.setValueAt("max. X value", 2, 0);
        table.setValueAt(extent.maxX, 2, 1);
        table.setValueAt("max. Y value", 3, 0);
        table.setValueAt(extent.maxY, 3, 1);

        table.setValueAt("Number of links", 4, 0);
        table.setValueAt(net.getLinks().length, 4, 1);
        table.setValueAt("Number of nodes", 5, 0);
        table.setValueAt(net.getNodes().length, 5, 1);


        SwingUtils.addCloseMenu(this);

        // Sizes the frame to the layout's preferred sizes, so it opens at about 438 by 266 plus
        // gaps and decorations.
        pack();

    }
}
