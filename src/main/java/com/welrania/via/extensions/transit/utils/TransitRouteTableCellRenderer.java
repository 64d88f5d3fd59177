/*
 * Draws a transit route as a two-line table cell: a bold line with the first and last stop names,
 * and a second line summarising departure times and count in an adjusted foreground tone.
 * getTableCellRendererComponent stores the route and the selection colours, then calls
 * precalcValues to build both strings; paintComponent draws them from those fields. One instance
 * serves every cell, so painting relies on the render call for the same cell having run first.
 * Values that are not routes, including null, go to a standard DefaultTableCellRenderer.
 */
package com.welrania.via.extensions.transit.utils;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Time;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer for transit routes for the table component
 */
public class TransitRouteTableCellRenderer extends JLabel implements TableCellRenderer {

    /**
     * Route of the cell last prepared, or null when the delegate handled the value.
     */
    private TransitRoute route;

    private String firstLastStop = "";
    private String departures = "";

    /**
     * Standard table renderer used for every value that is not a TransitRoute.
     */
    private DefaultTableCellRenderer tableDelegate = new DefaultTableCellRenderer();

    public TransitRouteTableCellRenderer() {
        // In a table, the row height rather than this preference decides how tall the cell is
        // drawn.
        this.setPreferredSize(new Dimension(50, 50));
        this.setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {

        // Table values arrive as Object, hence the cast; null fails instanceof and goes to the
        // delegate.
        if (value instanceof TransitRoute) {
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(table.getForeground());
            }

            this.route = (TransitRoute) value;
            precalcValues();
            return this;
        } else {
            this.route = null;
            return tableDelegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    private void precalcValues() {
        if (this.route == null) {
            firstLastStop = "";
            departures = "";
        } else {
            // Expects at least one stop; an end without a name falls back to its id, and the two
            // ends are joined by a spaced em dash.
            TransitStopFacility fromStop = route.getStops().get(0).getStopFacility();
            TransitStopFacility toStop = route.getStops().get(route.getStops().size() - 1).getStopFacility();
            firstLastStop =
                    (fromStop.getName() == null ? fromStop.getId().toString()
                            : fromStop.getName()) +
                            " — "
                            + (toStop.getName() == null ? toStop.getId().toString() : toStop.getName());
            // Earliest and latest departures are found in one pass; the infinite starting values
            // are replaced by the first departure.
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
            // Examples: one departure gives only its time in writeTime's default format; three
            // give earliest–latest in HH_MM form followed by " (3 dep.)"; none gives " (0 dep.)"
            // with a leading space.
            if (cnt == 1) {
                info.append(Time.writeTime(first));
            } else {
                if (cnt > 0) {
                    info.append(Time.writeTime(first,
                            Time.TimeFormat.HH_MM));
                    info.append("–");
                    info.append(Time.writeTime(last,
                            Time.TimeFormat.HH_MM));
                }
                info.append(" (");
                info.append(cnt);
                info.append(" dep.)");
            }
            departures = info.toString();

        }
    }

    @Override
    protected void paintComponent(java.awt.Graphics g) {
        // Local copy keeps the null check and the drawing on the same reference.
        TransitRoute route = this.route;
        if (route == null) {
            tableDelegate.paintComponents(g);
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

            int w = getWidth();
            int h = getHeight();
            g2.setColor(getBackground());
            // Fills the whole cell with the selection or table background chosen in the render
            // call.
            g2.fillRect(0, 0, w, h);

            Color fg = getForeground();
            g2.setColor(fg);
            // Uses the look-and-feel list font when one is defined; otherwise the current graphics
            // font is shrunk to 11 points.
            Font font = UIManager.getFont("List.font");
            if (font == null) {
                font = g2.getFont().deriveFont(11.0f);
            }
            g2.setFont(font.deriveFont(Font.BOLD));
            // The bold font's metrics place both lines: the first baseline sits at 1 plus the
            // ascent, the second one line height lower. For example, ascent 11 and height 14 give
            // baselines 12 and 26.
            int smallAscent = g2.getFontMetrics().getAscent();
            int smallHeight = g2.getFontMetrics().getHeight();
            g2.drawString(firstLastStop, 3, 1 + smallAscent);

            // Returns to regular weight for the departures line, whose baseline still comes from
            // the bold metrics.
            g2.setFont(font);
            // The second line uses an adjusted tone of the foreground, with the direction of the
            // adjustment chosen by comparing its brightness to 128.
            if (ColorUtils.brightness(fg) > 128) {
                g2.setColor(ColorUtils.darker(fg, 0.8));
            } else {
                g2.setColor(ColorUtils.lighter(fg, 0.3));
            }
            g2.drawString(departures, 3, 1 + smallHeight + smallAscent);
        }
    }

}
