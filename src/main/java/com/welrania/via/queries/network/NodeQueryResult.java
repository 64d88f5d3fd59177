/*
 * Shows the result of a query on one network node or on a list of nodes. It draws the nodes as
 * circles on the map and builds a settings panel: a single-node panel, or a table of nodes. Each
 * constructor fills exactly one of selectedNode and selectedNodes, and every method branches on
 * which one is non-null. In list mode the table's mouse listener writes highlightRow and display
 * reads it on each redraw. Both walk the same list in the same order, so a table row index is also
 * a list index, and the hovered node is drawn last in red.
 */
package com.welrania.via.queries.network;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkNodeObject;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class NodeQueryResult implements QueryResult {

    private final ViaModel model;
    /**
     * Set only by the single-node constructor; null in list mode.
     */
    Node selectedNode;
    /**
     * The caller's own list, reordered in place by the list constructor; null in single-node mode.
     */
    final List<Node> selectedNodes;
    final NetworkLayer network;
    /**
     * Index of the table row under the mouse, or -1 when there is none. It is written by
     * TableMouseListener and read by display to pick the red node.
     */
    int highlightRow = -1;

    // reused in drawNode to avoid allocating a new coordinate per node
    private final Coordinate coordinate = new Coordinate(0, 0);

    public NodeQueryResult(ViaModel model, Node selectedNode,
            NetworkLayer network) {
        super();
        this.model = model;
        this.selectedNode = selectedNode;
        selectedNodes = null;
        this.network = network;
    }

    /**
     * List mode. A null list throws NullPointerException at the sort, and every node id must be
     * non-null to be compared.
     */
    public NodeQueryResult(ViaModel model, List<Node> selectedNodes,
            NetworkLayer network) {
        super();
        this.model = model;
        selectedNode = null;
        this.selectedNodes = selectedNodes;
        // Sorting by ascending id fixes the row order of the table, which the popup action and
        // highlightRow rely on as list indices.
        this.selectedNodes.sort(new Comparator<Node>() {
            @Override
            public int compare(Node o1, Node o2) {
                return o1.getId().compareTo(o2.getId());
            }
        });
        this.network = network;
    }

    @Override
    public void remove() {
    }

    /**
     * Valid only in list mode, because selectedNodes.size() fails when the list is null. The table
     * gets one row per node and four columns: id, X, Y and a query button.
     */
    private QueryResultSettingsPanel createMultiNodeQueryResultPanel() {
        QueryResultSettingsPanel panel = new QueryResultSettingsPanel();
        panel.setLayout(new GridBagLayout());

        // The row count is fixed up front so that setValueAt can fill rows by index. If the list
        // is empty, the table has no rows.
        ResultsTableModel tableModel = new ResultsTableModel(
                selectedNodes.size(), 4);

        final JTable table = new JTable(tableModel);
        table.getColumnModel().getColumn(0).setHeaderValue("Node");
        table.getColumnModel().getColumn(0).setWidth(150);
        table.getColumnModel().getColumn(1).setHeaderValue("X");
        table.getColumnModel().getColumn(1).setWidth(150);
        table.getColumnModel().getColumn(2).setHeaderValue("Y");
        table.getColumnModel().getColumn(2).setWidth(150);
        table.getColumnModel().getColumn(3).setHeaderValue("");

        ButtonCellRenderer bcr = new ButtonCellRenderer();
        table.getColumnModel().getColumn(3).setCellRenderer(bcr);
        table.getColumnModel().getColumn(3).setCellEditor(bcr);
        table.getColumnModel().getColumn(3).setResizable(false);
        table.getColumnModel().getColumn(3).setPreferredWidth(30);
        table.getColumnModel().getColumn(3).setMaxWidth(30);

        CopyPasteEnabler.enable(table, true, false);

        // The popup menu is read after CopyPasteEnabler has run. When the table has no popup menu,
        // the Node Details entry is simply not offered.
        JPopupMenu popupMenu = table.getComponentPopupMenu();
        if (popupMenu != null) {
            popupMenu.add(new AbstractAction("Node Details") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The view row is used directly as an index into selectedNodes. This holds
                    // while no row sorter reorders the table.
                    int row = table.getSelectedRow();
                    if (row < 0)
                        return;

                    final Node node = selectedNodes.get(row);
                    if (node != null) {
                        QueryResult res = new NodeQueryResult(model, node,
                                network);
                        model.queryResults().addQueryResult(res);
                    }
                }
            });
        }

        int row = 0;
        for (Node node : selectedNodes) {

            table.setValueAt(node.getId(), row, 0);
            table.setValueAt(node.getX(), row, 1);
            table.setValueAt(node.getY(), row, 2);

            // Each row gets its own button, which queries that row's node. The cast throws
            // ClassCastException for any NetworkLayer that is not a NetworkLayerImpl.
            QueryButton qb = new QueryButton(model.getQueryManager(),
                    new QueryObject[] { new NetworkNodeObject(null, node,
                            ((NetworkLayerImpl) network).getNetworkDataset()
                                    .getNetwork(), network) });
            table.setValueAt(qb, row, 3);
            row++;
        }

        // One listener object serves both mouse and mouse-motion events, so its lastrow state
        // covers drags and moves alike.
        final TableMouseListener mouseListener = new TableMouseListener(table);
        table.addMouseListener(mouseListener);
        table.addMouseMotionListener(mouseListener);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(250, 150));

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;

        panel.add(scrollPane, c);

        return panel;
    }

    @Override
    public void display(ViaDrawer drawer, float time) {
        PApplet g = drawer.getPGraphics();

        // When the painter has a target transformation, the painter is switched to the target CRS,
        // and each node is reprojected through ct in drawNode.
        boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
        CoordinateTransformation ct = null;
        if (useTargetCrs) {
            ct = drawer.getPainter().getTargetCoordinateTransformation();
            drawer.getPainter().applyTargetCrs();
        }

        // Stroke and diameter are divided by the zoom level so they keep a fixed on-screen size.
        // At zoom 2, the stroke is 1.5 units and the circle diameter is 3.5 units.
        g.strokeWeight(3f / drawer.getPainter().getZoomLevel());
        g.noFill();
        g.stroke(255f, 128f, 0f);
        final float width = 7f / drawer.getPainter().getZoomLevel();

        // The node at highlightRow is skipped in the loop and kept for last, so its red circle
        // lies on top of the others. When highlightRow is -1 or past the end of the list, no node
        // is singled out.
        Node specialNode = null;
        int cnt = 0;
        if (selectedNodes != null) {
            for (Node node : selectedNodes) {
                if (cnt == highlightRow) {
                    specialNode = node;
                } else {
                    drawNode(g, node, width, ct);
                }
                cnt++;
            }
        }
        if (selectedNode != null) {
            drawNode(g, selectedNode, width, ct);
        }
        if (specialNode != null) {
            // make highlighted node red
            g.stroke(255f, 0f, 0f);
            drawNode(g, specialNode, width, ct);
        }
    }

    /**
     * The reprojection writes into the shared coordinate field, so x and y are copied out before
     * the next node overwrites it.
     */
    private void drawNode(PApplet g, Node n, float width, CoordinateTransformation ct) {
        double x = n.getX();
        double y = n.getY();
        if (ct != null) {
            ct.reproject(x, y, coordinate);
            x = coordinate.x;
            y = coordinate.y;
        }
        g.ellipse((float) x, (float) y, width, width);
    }

    public QueryResultSettingsPanel createSettingsPanel() {
        if (selectedNode != null) {
            return new SingleNodeQueryResultPanel(model, this);
        } else {
            return createMultiNodeQueryResultPanel();
        }
    }

    @Override
    public String getName() {
        if (selectedNode != null)
            return "Node " + selectedNode.getId().toString();
        else
            return "Nodes";
    }

    @Override
    public QueryObject getQueryObject() {
        // Only single-node mode yields a query object; list mode returns null.
        if (selectedNode != null)
            return new NetworkNodeObject(getName(), selectedNode,
                    ((NetworkLayerImpl) network).getNetworkDataset()
                            .getNetwork(), network);
        else
            return null;
    }

    @Override
    public LinkedHashMap<String, QueryObject> getResultObjects() {
        return null;
    }

    /**
     * Only the button column is editable, so that the ButtonCellRenderer installed as its editor
     * receives clicks. The column class picks the renderer for each column.
     */
    private static class ResultsTableModel extends DefaultTableModel {
        private static final long serialVersionUID = 1L;

        public ResultsTableModel(int rowCount, int columnCount) {
            super(rowCount, columnCount);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 3;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnIndex == 3 ? QueryButton.class : String.class;
        }
    }

    private class TableMouseListener
            implements MouseListener, MouseMotionListener {

        private int lastrow = -1;
        private final JTable table;

        public TableMouseListener(final JTable table) {
            this.table = table;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // While dragging, a row update is fired only when the pointer enters a new valid row,
            // which repaints that row. rowAtPoint gives -1 outside all rows.
            int r = table.rowAtPoint(e.getPoint());
            if (r != lastrow && r >= 0)
                ((ResultsTableModel) table.getModel()).fireTableRowsUpdated(r,
                        r);
            lastrow = r;
            highlightRow = r;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Moving the mouse only records the row under the pointer; the map picks it up on its
            // next redraw.
            highlightRow = table.rowAtPoint(e.getPoint());
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Leaving the table clears the highlight, so every node is drawn in the normal colour
            // again.
            highlightRow = -1;
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }
    }

}
