/*
 * Table cell renderer that draws a numeric cell as a red bar whose length is the value's share of
 * maxValue, with the number printed right-aligned on top. Non-numeric values fall back to the
 * default label rendering. One BarComponent instance serves every numeric cell, and its state is
 * overwritten on each call.
 */
package com.welrania.via.extensions.transit.queries.stopPassengers;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class BarCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * The "#" pattern prints no decimal places, so 12.6 is shown as "13".
     */
    private static final DecimalFormat formatter = new DecimalFormat("#");

    private final boolean linkColorsToCellValue;

    /**
     * Swing paints one cell at a time, so a single component can be shared as long as each call
     * resets its share and text first.
     */
    private final BarComponent component = new BarComponent();

    /**
     * Defaults to 100 until setMaxValue is called. A value above it gives a share above 1, and the
     * bar then fills the whole cell.
     */
    private int maxValue = 100;

    public BarCellRenderer() {
        setHorizontalAlignment(SwingConstants.TRAILING);
        linkColorsToCellValue = false;
    }

    public BarCellRenderer(boolean linkColorsToCellValue) {
        setHorizontalAlignment(SwingConstants.TRAILING);
        this.linkColorsToCellValue = linkColorsToCellValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value, boolean isSelected, boolean hasFocus, int row,
                                                   int column) {


        if (value instanceof Number) {
            double val = ((Number) value).doubleValue();
            // For example, a value of 25 with a maximum of 100 gives 0.25, which is a 25-pixel bar
            // in a 103-pixel-wide cell.
            double share = val / maxValue;
            component.share = share;
            String text = formatter.format(value);
            component.setText(text);
            component.setForeground(Color.black);
            component.setBackground(Color.white);
            // Selection and focus are ignored, so numeric cells always render black on white.
            return component;
        }

        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    private static class BarComponent extends JLabel {

        double share = 0;
        Color color = Color.RED;

        @Override
        public void paint(Graphics graphics) {
            graphics.setColor(getBackground());
            graphics.fillRect(0, 0, getWidth(), getHeight());

            graphics.setColor(color);
            // The bar spans at most the cell width minus 3 pixels, scaled by share.
            graphics.fillRect(0, 0, (int) ((getWidth() - 3) * share), getHeight());

            graphics.setColor(getForeground());

            graphics.setColor(Color.BLACK);
            FontMetrics metrics = getFontMetrics(getFont());
            // Right-aligns the text 5 pixels from the right edge. The baseline (height minus font
            // height) / 2 + ascent centres it vertically.
            graphics.drawString(getText(), getWidth() - 5 - metrics.stringWidth(getText()), (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
        }
    }
}
