/*
 * Shows one or more queried count stations: it highlights each station's position and link on the
 * map and builds a settings panel, either a detail panel for a single station or a table of all
 * stations. The constructor registers a listener for the layer's scale factor, which forwards new
 * values to every single-station panel made by createSettingsPanel; remove unregisters it. The
 * drawing color and the direction flag are shared between display and the table panel's controls,
 * which request a redraw when changed. Table rows follow the order of the stations list, so a
 * selected row index picks the matching station for a new single-station result.
 */
package com.welrania.via.extensions.carcounts.queries;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaResource;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer.CountStationData;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class CountQueryResult implements QueryResult {

    private final CarCountsLayer layer;
    private final List<CountStationData> stations;


    /**
     * Single-station panels created so far; each single-station createSettingsPanel call adds one,
     * and all of them receive scale factor changes.
     */
    private final ArrayList<CountQueryResultPanel> panels = new ArrayList<>();
    private ScaleFactorChangeListener changeListener = new ScaleFactorChangeListener ();

    /**
     * Read by display when drawing links; toggled by the table panel's checkbox.
     */
    boolean showDirection = true;

    /**
     * Color used for station circles and links; replaced by the color menu.
     */
    int color = 0xFFFF8000;

    public CountQueryResult(CarCountsLayer layer, CountStationData station)
    {
        this.layer = layer;
        this.stations = new ArrayList<>();
        // A result built here holds exactly one station, so createSettingsPanel gives it the
        // detail panel.
        this.stations.add(station);
        // remove is the only place that unregisters this listener.
        this.layer.addScaleFactorChangeListeners(changeListener);
    }

    public CountQueryResult(CarCountsLayer layer, Collection<CountStationData> stations)
    {
        this.layer = layer;
        // A null collection gives an empty result rather than an exception.
        if (stations != null)
        {
            this.stations = new ArrayList<>(stations);
        }
        else
        {
            this.stations = new ArrayList<>();
        }
        this.layer.addScaleFactorChangeListeners(changeListener);
    }

    @Override
    public void display(ViaDrawer drawer, float time)
    {
        // A target transformation on the painter means station coordinates are reprojected from
        // the base CRS to the target CRS; otherwise the identity transformation leaves them
        // unchanged.
        boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;

        Preferences.KnownCrs crs = null;
        if (useTargetCrs)
        {
            drawer.getPainter().applyTargetCrs();
            crs = drawer.getPainter().getTargetCrs();
        }
        
        // crs is only read when useTargetCrs is true, the case in which it was set above.
        CoordinateTransformation t = (useTargetCrs ? CoordinateTransformationFactory
                .getTransformation(
                                drawer.getPainter().getBaseCrs().getDescription(),
                                crs.getDescription()) :
                                    new IdentityTransformation());

        final PApplet p = drawer.getPGraphics();
        for (CountStationData station : stations)
        {
            if (station.coordinate != null)
            {
                // reproject writes its result into this coordinate, overwriting the initial 0, 0.
                Coordinate coord = new Coordinate(0, 0);
                t.reproject(station.coordinate.getX(), station.coordinate.getY(), coord);
                float x = (float)coord.x;
                float y = (float)coord.y;
                p.noFill();
                p.stroke(color);
                // Stroke and circle size are divided by the zoom level; at zoom 2 the circle is 3
                // units wide with a 1.5 stroke.
                p.strokeWeight(3f / drawer.getPainter().getZoomLevel());
                float size = 6f / drawer.getPainter().getZoomLevel();
                p.ellipse(x, y, size, size);
            }

            if (station.linkId != null)
            {
                NetworkLayer network = layer.getNetworkLayer();
                // A missing network layer or an unknown link skips the link highlight but not the
                // circle.
                Link link = network == null ? null : network.getLink(station.linkId);
                if (link != null)
                {
                    float strokeWeight = 3f / drawer.getPainter().getZoomLevel();
                    p.strokeWeight(strokeWeight);
                    p.noFill();
                    p.stroke(color);
                    // The stroke weight and color set just before apply to this call;
                    // showDirection is passed through.
                    network.drawLink(drawer, link, 2, showDirection);
                }
            }
        }

    }


    @Override
    public QueryResultSettingsPanel createSettingsPanel()
    {
        // One station gets a detail panel seeded with the current scale factor; later changes
        // reach it through the listener and the panels list.
        if (stations.size() == 1)
        {
            CountStationData station = stations.iterator().next();
            CountQueryResultPanel panel = new CountQueryResultPanel(layer, station);
            panels.add(panel);
            panel.setScaleFactor(layer.getCarCountsDisplaySettingsData().getScaleFactor());
            return panel;
        }
        else
        {
            return createMultiCountQueryResultPanel();
        }
    }


    private QueryResultSettingsPanel createMultiCountQueryResultPanel ()
    {
        QueryResultSettingsPanel panel = new QueryResultSettingsPanel();
        panel.setLayout(new GridBagLayout());


        // One row per station and four columns: station name, link id, x and y.
        ResultsTableModel tableModel = new ResultsTableModel(stations.size(), 4);

        JTable table = new JTable(tableModel);
        table.getColumnModel().getColumn(0).setHeaderValue("Station");
        table.getColumnModel().getColumn(0).setWidth(125);
        table.getColumnModel().getColumn(1).setHeaderValue("Link");
        table.getColumnModel().getColumn(1).setWidth(125);
        table.getColumnModel().getColumn(2).setHeaderValue("X");
        table.getColumnModel().getColumn(2).setWidth(100);
        table.getColumnModel().getColumn(3).setHeaderValue("Y");
        table.getColumnModel().getColumn(3).setWidth(100);


        // CopyPasteEnabler runs before the popup menu is read, and the details entry is added only
        // if the table has a popup menu at that point.
        CopyPasteEnabler.enable(table, true, false);

        // add the popup menu
        JPopupMenu popupMenu = table.getComponentPopupMenu();

        if (popupMenu != null)
        {
            popupMenu.add(new AbstractAction("Count Station Details") {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // No selection gives -1, which is ignored.
                    int row = table.getSelectedRow();
                    if (row < 0)
                        return;

                    // Row indexes equal list indexes because rows are filled in stations order and
                    // no row sorter is set on the table.
                    CountStationData station = stations.get(row);
                    if (station != null)
                    {
                        // The new single-station result registers its own scale factor listener in
                        // its constructor and is added to the model's query results.
                        QueryResult res = new CountQueryResult(layer, station);
                        layer.getModel().queryResults().addQueryResult(res);
                    }
                }
            });
        }
        int row = 0;
        for (CountStationData station : stations)
        {
            // A missing name, link or coordinate shows as an empty cell.
            table.setValueAt(station.name != null ? station.name : "", row, 0);
            table.setValueAt(station.linkId != null ? station.linkId.toString() : "", row, 1);
            table.setValueAt(station.coordinate != null ? station.coordinate.getX(): "" , row, 2);
            table.setValueAt(station.coordinate != null ? station.coordinate.getY(): "" , row, 3);
            ++row;
        }
        
        // A double-click opens the same station details as the popup entry.
        TableMouseListener mouseListener = new TableMouseListener(table);
        table.addMouseListener(mouseListener);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(250, 150));

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1f;
        c.gridwidth = 2;
        // The table spans both grid columns; the checkbox and color button share the row below it.
        panel.add(scrollPane, c);


        JCheckBox chckShowArrow = new JCheckBox("Show Direction", showDirection);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        panel.add(chckShowArrow, c);

        chckShowArrow.addActionListener(new ActionListener ()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Updates the shared flag read by display and asks for a redraw.
                showDirection = chckShowArrow.isSelected();
                layer.getModel().requestRedraw();
            }
        });

        JIconButton btnColor = new JIconButton(ViaResource.getIcon("images/chooseColorPopup_24.png"));
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        panel.add(btnColor, c);

        final ColorChooserMenu cmFg = new ColorChooserMenu("Foreground", ColorChooserMenu.Default63ColorPalette.INSTANCE, true,
                        false, true);

        // The menu starts at the current drawing color.
        cmFg.setColor(ColorUtils.int2color(color));

        cmFg.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ColorChooserMenu m = (ColorChooserMenu)e.getSource();
                // The chosen color replaces the shared field used for every station in display.
                color = ColorUtils.color2int(m.getColor());
                layer.getModel().requestRedraw();
            }
        });

        btnColor.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                // Clicking the button toggles the color popup, shown just below the button.
                if (cmFg.getPopupMenu().isVisible())
                {
                    cmFg.getPopupMenu().setVisible(false);
                }
                else
                {
                    cmFg.getPopupMenu().show(btnColor, -1, 22);
                }
            }
        });

        return panel;
    }

    @Override
    public String getName()
    {
        // One station is named by its name and link id, or by its link id alone when it has no
        // name.
        if (stations.size() == 1)
        {
            CountStationData station = stations.iterator().next();
            return station.name == null ? station.linkId.toString() : 
                    station.name + " (Link: " + station.linkId.toString() + ")";
        }
        return "Identified Count Stations";
    }

    @Override
    public QueryObject getQueryObject()
    {
        return null;
    }

    @Override
    public LinkedHashMap<String, QueryObject> getResultObjects()
    {
        return null;
    }

    @Override
    public void remove() {
       // Unregisters the listener added by the constructor.
       layer.removeScaleFactorChangeListeners(changeListener);
    }
    
    /**
     * Forwards the value to every single-station panel created by createSettingsPanel.
     */
    private void setScaleFactor(double scaleFactor)
    {
        for (CountQueryResultPanel panel : panels)
        {
            panel.setScaleFactor(scaleFactor);
        }
    }
    
    private class ScaleFactorChangeListener implements CarCountsLayer.ValueChangedListener
    {
        @Override
        public void valueChanged(String what, double oldValue, double newValue)
        {
            // Other change events from the layer are ignored.
            if ("scaleFactor".equals(what))
            {
                setScaleFactor(newValue);
            }
        }
   }
    
    /**
     * Table model whose cells cannot be edited and whose columns all report String as their class.
     */
    private static class ResultsTableModel extends DefaultTableModel {

        private static final long serialVersionUID = 1L;

        public ResultsTableModel (int rowCount, int columnCount)
        {
            super(rowCount, columnCount);
        }

        @Override
        public boolean isCellEditable (int row, int column)
        {
            return false;
        }

        @Override
        public Class<?> getColumnClass (int columnIndex)
        {
            return String.class;
        }
    }
    
    private class TableMouseListener implements MouseListener
    {
        private final JTable table;

        public TableMouseListener(JTable table)
        {
            this.table = table;
        }
        
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Only double-clicks act; the selected row is then handled as in the popup action.
            if (e.getClickCount() == 2)
            {
                int row = table.getSelectedRow();
                if (row < 0)
                    return;

                CountStationData station = stations.get(row);
                if (station != null)
                {
                    QueryResult res = new CountQueryResult(layer, station);
                    layer.getModel().queryResults().addQueryResult(res);
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
        }
        
    }
}
