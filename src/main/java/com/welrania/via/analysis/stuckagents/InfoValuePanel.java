/*
 * Paints a large value string with a smaller label beneath it, both centred horizontally inside
 * the insets. Positions are recomputed on every paint from the current size and font, so the text
 * follows resizing.
 */
package com.welrania.via.analysis.stuckagents;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JPanel;

public class InfoValuePanel extends JPanel {
    private final String label;
    private final String value;

    public InfoValuePanel(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Insets insets = getInsets();
        int x = insets.left;
        int y = insets.top;
        int w = getWidth() - insets.left - insets.right;
        int h = getHeight() - insets.top - insets.bottom;

        Font labelFont = getFont().deriveFont(12f);
        Font valueFont = getFont().deriveFont(32f);

        FontMetrics labelMetrics = g.getFontMetrics(labelFont);
        FontMetrics valueMetrics = g.getFontMetrics(valueFont);

        int labelHeight = labelMetrics.getHeight();
        int valueHeight = valueMetrics.getHeight();

        // Centres the value-plus-label block vertically. For example, h = 100 with label height 15
        // and value height 38 leaves 47, so the block starts 23 pixels below the top inset. A
        // panel shorter than the block gives a negative offset and the text is clipped.
        int offsetY = (h - (labelHeight + valueHeight)) / 2;

        Graphics2D g2 = (Graphics2D) g;

        g2.setColor(getBackground());
        g2.fillRect(x, y, w, h);

        g2.setColor(getForeground());

        g2.setFont(valueFont);
        g2.drawString(value, x + (w - valueMetrics.stringWidth(value)) / 2, y + offsetY + valueMetrics.getAscent());

        g2.setFont(labelFont);
        g2.drawString(label, x + (w - labelMetrics.stringWidth(label)) / 2, y + offsetY + valueHeight + labelMetrics.getAscent());
    }
}
