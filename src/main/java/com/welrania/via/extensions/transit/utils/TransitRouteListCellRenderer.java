/*
 * Draws a transit route as a three-line entry in a Swing list: the route id with an optional
 * description, the names of its first and last stops, and a summary of its departures. For each
 * cell, Swing calls getListCellRendererComponent, which copies the selection colours, stores the
 * route and rebuilds the three strings through precalcValues. The same component is then painted,
 * and paintComponent reads only those cached strings. One instance serves every cell, so the
 * fields always describe the last cell prepared, and painting depends on that call coming first.
 */
package com.welrania.via.extensions.transit.utils;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Time;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderer for transit routes
 */
public class TransitRouteListCellRenderer extends JLabel implements ListCellRenderer<TransitRoute> {

    /**
     * Route of the cell last prepared; null means the value went to the delegate, and
     * paintComponent then skips custom drawing.
     */
    private TransitRoute route;

    /**
     * Cached display texts, rebuilt on every render call so that painting does no schedule
     * lookups.
     */
    private String name = "";
    private String firstLastStop = "";
    private String departures = "";

    /**
     * Standard renderer used for any value that is not a TransitRoute.
     */
    private DefaultListCellRenderer delegate = new DefaultListCellRenderer();
    private boolean isSelected;

    public TransitRouteListCellRenderer() {
        // The 50-pixel preferred height leaves room for the three text lines drawn in
        // paintComponent.
        this.setPreferredSize(new Dimension(50, 50));
        this.setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends TransitRoute> list, TransitRoute value, int index,
            boolean isSelected, boolean cellHasFocus) {
        this.isSelected = isSelected;
        // The parameter is already typed TransitRoute, so only a null cell fails this test and
        // falls through to the delegate.
        if (value instanceof TransitRoute) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            this.route = value;
            // Must run after route is assigned, since it reads that field.
            precalcValues();
            return this;
        } else {
            this.route = null;
            return delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    private void precalcValues() {
        if (this.route == null) {
            name = "";
            firstLastStop = "";
            departures = "";
        } else {
            // The name is the id text, followed by two spaces and the description when one exists.
            name = route.getId().toString();
            if (route.getDescription() != null) {
                name += "  " + route.getDescription();
            }
            // Expects at least one stop; with a single stop, both ends are the same facility. Each
            // end falls back to its id when it has no name.
            TransitStopFacility fromStop = route.getStops().get(0).getStopFacility();
            TransitStopFacility toStop = route.getStops().get(route.getStops().size() - 1).getStopFacility();
            firstLastStop =
                    (fromStop.getName() == null ? fromStop.getId().toString()
                            : fromStop.getName()) + "-"
                            + (toStop.getName() == null ? toStop.getId().toString() : toStop.getName());
            // A single pass counts departures and tracks the earliest and latest times; the
            // infinite starting values are replaced by the first departure.
            int cnt = 0;
            double first = Double.POSITIVE_INFINITY;
            double last = Double.NEGATIVE_INFINITY;
            for (Departure d : route.getDepartures()) {
                cnt++;
                if (d.getDepartureTime() < first) {
                    first = d.getDepartureTime();
                }
                if (d.getDepartureTime() > last) {
                    last = d.getDepartureTime();
                }
            }
            StringBuilder info = new StringBuilder(40);
            // Example: one departure gives "1 dep. at " plus its time in writeTime's default
            // format; three give "3 dep. " followed by earliest-latest in HH_MM form; none gives
            // just "0 dep. ".
            if (cnt == 1) {
                info.append("1 dep. at ");
                info.append(Time.writeTime(first));
            } else {
                info.append(cnt);
                info.append(" dep. ");
                if (cnt > 0) {
                    info.append(Time.writeTime(first,
                            Time.TimeFormat.HH_MM));
                    info.append("-");
                    info.append(Time.writeTime(last,
                            Time.TimeFormat.HH_MM));
                }
            }
            departures = info.toString();

        }
    }

    @Override
    protected void paintComponent(java.awt.Graphics g) {
        // Local copy so that the null check and the drawing use the same reference.
        TransitRoute route = this.route;
        if (route == null) {
            delegate.paintComponents(g);
        } else {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);

            // The whole cell is filled with the selection or list background chosen in the render
            // call.
            int w = getWidth();
            int h = getHeight();
            g2.setColor(getBackground());
            g2.fillRect(0, 0, w, h);
            
            // Layout example: with a full font of ascent 12 and height 15 and an 11-point font of
            // ascent 10 and height 13, the baselines fall at 15, 28 and 41. The lower two lines
            // are indented to x=15, inside the 50-pixel preferred height.
            int fullAscent = g2.getFontMetrics().getAscent();
            int fullHeight = g2.getFontMetrics().getHeight(); 
            g2.setColor(this.getForeground());
            g2.drawString(name, 3, 3 + fullAscent);
            
            // The smaller font stays set on g2 for both remaining lines.
            g2.setFont(g2.getFont().deriveFont(11.0f));
            int smallAscent = g2.getFontMetrics().getAscent();
            int smallHeight = g2.getFontMetrics().getHeight(); 
            g2.drawString(firstLastStop, 15, 3 + fullHeight + smallAscent);
            g2.drawString(departures, 15, 3 + fullHeight + smallHeight + smallAscent);
        }
    }

}
