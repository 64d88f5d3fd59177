/*
 * Draws one network link or a list of links highlighted on the map, and builds the settings panel
 * shown for them. One constructor sets only selectedLink and the other only selectedLinks, and
 * most methods branch on which one is non-null. Construction registers the result as a layer
 * change listener and remove() unregisters it, while layerChanged drops the result from the
 * model's query results when its network layer is removed. display re-fetches the links by id
 * after the network's CRS changes, and the multi-link table's mouse listener sets highlightRow so
 * the hovered row's link is drawn in red. saveStyle and loadStyle persist the color and the
 * direction flag.
 */
package com.welrania.via.queries.network;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.LayerChangeEvent;
import com.welrania.via.data.LayerChangeListener;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.queries.IdQueryObject;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;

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
import javax.swing.JCheckBox;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import processing.core.PApplet;

public class LinkQueryResult implements QueryResult, LayerChangeListener, WithStyles {

    final ViaModel model;

    Link selectedLink;
    final List<Link> selectedLinks;
    final NetworkLayer network;

    /**
     * Index into selectedLinks of the table row under the mouse, or -1 for none; rowAtPoint also
     * yields -1 off the rows, which matches no link in display.
     */
    int highlightRow = -1;
    boolean showDirection = true;
    /**
     * Packed ARGB stroke color for every drawn link except the highlighted one; the settings panel
     * and loadStyle can change it.
     */
    int color = 0xFFFF8000;
    float linkWidth = 2;
    /**
     * CRS the held Link objects were fetched under; display compares it by reference with the
     * network's current CRS to detect a switch.
     */
    private Preferences.KnownCrs targetCrs = null;


    public LinkQueryResult(Link selectedLink, NetworkLayer network, ViaModel model) {
        this.selectedLink = selectedLink;
        this.selectedLinks = null;
        this.network = network;
        this.model = model;
        // Registration is what makes layerChanged fire; remove() must be called to undo it, or the
        // registry keeps this result.
        this.model.registry().register((LayerChangeListener)this, LayerChangeListener.class);
        this.targetCrs = network.getUsedCrs();
    }

    public LinkQueryResult(List<Link> selectedLinks, NetworkLayer network, ViaModel model) {
        this.selectedLink = null;
        this.selectedLinks = selectedLinks;
        // Sorts the caller's list in place by id, so table rows, highlightRow indices and drawing
        // order all follow id order; the list passed in must be mutable.
        this.selectedLinks.sort(new Comparator<Link>() {
            @Override
            public int compare(Link o1, Link o2) {
                return o1.getId().compareTo(o2.getId());
            }
        });
        this.network = network;
        this.targetCrs = network.getUsedCrs();
        this.model = model;
        this.model.registry().register((LayerChangeListener)this, LayerChangeListener.class);
    }

    @Override
    public void remove() {
        model.registry().remove(this);
    }

    @Override
    public void display(ViaDrawer drawer, float time) {
        // When the network's CRS has changed, each held link is replaced by the object the network
        // now returns for the same id.
        if (targetCrs != network.getUsedCrs()) {
            targetCrs = network.getUsedCrs();
            if (selectedLink != null) {
                selectedLink = network.getLink(selectedLink.getId());
            }
            if (selectedLinks != null) {
                int n = selectedLinks.size();
                for (int i = 0; i < n; ++i) {
                    // Replacing in place keeps each index equal to its table row, so highlightRow
                    // still points at the same link.
                    selectedLinks.set(i, network.getLink(selectedLinks.get(i).getId()));
                }
            }
        }

        PApplet p = drawer.getPGraphics();
        // The target CRS is applied only when the painter has a target transformation set.
        boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
        if (useTargetCrs) {
            drawer.getPainter().applyTargetCrs();
        }

        p.noFill();
        p.stroke(color);

        Link specialLink = null;
        int cnt = 0;
        // The hovered link is skipped here and drawn last in red so it lies on top; with
        // highlightRow at 2, links 0, 1 and 3 onward are drawn first.
        if (selectedLinks != null) for (Link link : selectedLinks) {
            if (cnt == highlightRow) {
                specialLink = link;
            } else {
                network.drawLink(drawer, link, linkWidth, showDirection);
            }
            cnt++;
        }
        if (selectedLink != null) {
            network.drawLink(drawer, selectedLink, linkWidth, showDirection);
        }
        if (specialLink != null) {
            // This red stroke is not reset; the next display call restores the color at the
            // stroke(color) step.
            p.stroke(255, 0, 0);
            network.drawLink(drawer, specialLink, linkWidth, showDirection);
        }
    }

    public QueryResultSettingsPanel createSettingsPanel() {
        // A single-link result gets its own panel; otherwise the table panel for selectedLinks is
        // built.
        if (selectedLink != null) {
            return new SingleLinkQueryResultPanel(this, model);
        } else {
            return createMultiLinkQueryResultPanel();
        }
    }

    private QueryResultSettingsPanel createMultiLinkQueryResultPanel()
    {
        QueryResultSettingsPanel panel = new QueryResultSettingsPanel();
        panel.setLayout(new GridBagLayout());

        // One row per link; only the button column is editable, so its button can take clicks
        // through the cell editor.
        CustomTableModel tableModel = new CustomTableModel(selectedLinks.size(), 4)
                .editableColumns(new boolean[]{false,false,false,true})
                .columnNames(new String[] { "Link", "From Node", "To Node", ""})
                .columnClasses(new Class<?>[] { String.class, String.class, String.class, QueryButton.class });
        JTable table = new JTable(tableModel);

        table.getColumnModel().getColumn(0).setWidth(150);
        table.getColumnModel().getColumn(1).setWidth(150);
        table.getColumnModel().getColumn(2).setWidth(150);
        table.getColumnModel().getColumn(3).setWidth(16);
        // The button column is fixed at 16 pixels and cannot be resized.
        table.getColumnModel().getColumn(3).setMaxWidth(16);
        table.getColumnModel().getColumn(3).setResizable(false);

        ButtonCellRenderer bcr = new ButtonCellRenderer();
        table.getColumnModel().getColumn(3).setCellRenderer(bcr);
        // The same ButtonCellRenderer serves as renderer and editor, so the button both shows and
        // reacts in the cell.
        table.getColumnModel().getColumn(3).setCellEditor(bcr);


        CopyPasteEnabler.enable(table, true, false);
        SwingUtils.enableOutsideClickDeselection(table);

        // The menu item is added only when the table already has a popup menu.
        final JPopupMenu popupMenu = table.getComponentPopupMenu();
        if (popupMenu != null) {
            popupMenu.add(new AbstractAction("Link Details") {
                public void actionPerformed( ActionEvent e ) {
                    int row = table.getSelectedRow();
                    // getSelectedRow returns -1 when nothing is selected.
                    if (row < 0) { return; }

                    // The row indexes selectedLinks directly, which holds because rows are filled
                    // in list order below and the table is not sorted.
                    Link link = selectedLinks.get(row);
                    if (link != null) {
                        // Opens a separate single-link result for the chosen row alongside this
                        // one.
                        QueryResult res = new LinkQueryResult(link, network, model);
                        model.queryResults().addQueryResult(res);
                    }
                }
            });
        }

        int row=0;
        for (Link link : selectedLinks) {
            table.setValueAt(link.getId(), row, 0);
            table.setValueAt(link.getFromNodeId(), row, 1);
            table.setValueAt(link.getToNodeId(), row, 2);
            // Each row's button carries a NetworkLinkObject for that link, so the query manager
            // can run link actions on it.
            table.setValueAt(new QueryButton(model.getQueryManager(), new QueryObject[] {
                    new NetworkLinkObject("Link " + link.getId(), network, link) }), row, 3);
            ++row;
        }

        // One listener instance handles both click and motion events so hover updates
        // highlightRow.
        TableMouseListener mouseListener = new TableMouseListener(table);
        table.addMouseListener(mouseListener);
        table.addMouseMotionListener(mouseListener);


        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(250, 150));
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = 2;
        panel.add(scrollPane, c);

        JCheckBox chckShowArrow = new JCheckBox("Show Direction", showDirection);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        panel.add(chckShowArrow, c);
        // Toggling the box changes showDirection and redraws so the arrows appear or vanish at
        // once.
        chckShowArrow.addActionListener((e) -> {
            showDirection = chckShowArrow.isSelected();
            model.requestRedraw();
        });

        ColorButton btnColor = new ColorButton("Highlight Color", color, true);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        panel.add(btnColor, c);
        // The chosen color replaces the stroke color used by display.
        btnColor.addActionListener((e) -> {
            this.color = btnColor.getColor();
            model.requestRedraw();
        });



        return panel;
    }

    @Override
    public String getName() {
        // The name shows the link id for a single link, or a fixed title for a list.
        if (selectedLink != null) {
            return "Link " + selectedLink.getId();
        } else {
            return "Identified Links";
        }
    }

    @Override
    public QueryObject getQueryObject() {
        // Only a single-link result has a query object; a list result returns null.
        if (selectedLink != null) {
            return new NetworkLinkObject("Link " + selectedLink.getId(), network, selectedLink);
        } else {
            return null;
        }
    }

    @Override
    public LinkedHashMap<String, QueryObject> getResultObjects() {
        if (selectedLink != null) {
            LinkedHashMap<String, QueryObject> results = new LinkedHashMap<>();
            // From and to node ids become id query objects under fixed keys, in that order.
            results.put("From Node", new IdQueryObject("Node " + selectedLink.getFromNodeId().toString(), selectedLink.getFromNodeId()));
            results.put("To Node", new IdQueryObject("Node " + selectedLink.getToNodeId().toString(), selectedLink.getToNodeId()));
            return results;
        } else if (selectedLinks != null && !selectedLinks.isEmpty()) {
            LinkedHashMap<String, QueryObject> results = new LinkedHashMap<>();
            for (Link link : selectedLinks) {
                // Each list entry wraps its link as a query object, like the table buttons.
                results.put("Link " + link.getId(), new NetworkLinkObject("Link " + link.getId(), network, link));
            }
            return results;
        } else {
            // Returns null for a single link of null or an empty list.
            return null;
        }
    }

    @Override
    public void layerChanged(LayerChangeEvent event) {
        // Reacts only when this result's own network layer instance is removed; other layer
        // changes are ignored.
        if (event.layerRemoved && event.layer == network) {
            model.queryResults().removeQueryResult(this);
        }
    }


    /**
     * Tracks the table row under the mouse and feeds it to highlightRow for display.
     */
    private class TableMouseListener implements MouseListener, MouseMotionListener {
        private int lastrow = -1;
        private final JTable table;

        TableMouseListener(final JTable table) {
            this.table = table;
        }

        public void mouseDragged(MouseEvent e) {
            int r = table.rowAtPoint(e.getPoint());
            // On dragging into a new valid row, that row is repainted via the table model.
            if (r != lastrow && r >= 0) {
                ((CustomTableModel)table.getModel()).fireTableRowsUpdated(r, r);
            }
            lastrow = r;
            highlightRow = r;
            model.requestRedraw();
        }

        public void mouseMoved(MouseEvent e) {
            highlightRow = table.rowAtPoint(e.getPoint());
            model.requestRedraw();
        }

        public void mouseClicked(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        /**
         * Leaving the table clears the highlight so no link is drawn red.
         */
        public void mouseExited(MouseEvent e) { highlightRow = -1; model.requestRedraw(); }
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
    }

    @Override
    public void saveStyle(Group style) {
        // Only color and showDirection are written to the style group.
        style.addParam("color", color);
        style.addParam("showDirection", showDirection);
    }

    @Override
    public void loadStyle(Group style) {
        // A missing parameter falls back to the current value, so a partial style leaves the other
        // setting unchanged.
        color = style.getIntParamValue("color", color);
        showDirection = style.getBooleanParamValue("showDirection", showDirection);
        model.requestRedraw();
    }
}
