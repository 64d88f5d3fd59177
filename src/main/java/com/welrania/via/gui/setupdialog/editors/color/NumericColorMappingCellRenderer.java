/*
 * Draws a NumericColorMapping in a list cell as a horizontal gradient swatch, and passes every
 * other value to a DefaultListCellRenderer. getListCellRendererComponent stores the mapping and
 * sets the selection colors, and paintComponent then fills the background and samples the stored
 * mapping once per pixel column, from low to high or, when reversed, from high to low.
 */
package com.welrania.via.gui.setupdialog.editors.color;

import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

@SuppressWarnings("serial")
public class NumericColorMappingCellRenderer extends JLabel implements ListCellRenderer {

    /**
     * Holds the mapping from the latest call for a mapping value; it is not cleared for other
     * values, which are rendered by the delegate's component instead.
     */
    private NumericColorMapping colorRamp = null;
    private DefaultListCellRenderer delegate = new DefaultListCellRenderer();
    private boolean reverseGradient = false;

    public NumericColorMappingCellRenderer() {
        // Opaque, so the background fill with the selection or list color shows through around the
        // gradient.
        setPreferredSize(new Dimension(50, 24));
        setOpaque(true);
    }

    public void setReverseGradient(boolean reverseGradient) {
    	this.reverseGradient = reverseGradient;
    }
    
    public boolean isReverseGradient() {
    	return this.reverseGradient;
    }    
    
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof NumericColorMapping) {
            colorRamp = (NumericColorMapping) value;
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            return this;
        }
        return delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (colorRamp == null) {
            this.delegate.paintComponents(g);
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        final int w = getWidth();
        final int h = getHeight();

        g2.setColor(this.getBackground());
        g2.fillRect(0, 0, w, h);
        
        if (colorRamp != null) {
            final double min = colorRamp.getMinValue();
            final double max = colorRamp.getMaxValue();

            final int steps = w - 7;
            // Each column moves one step along the range: with w=57 there are 50 steps of
            // (max-min)/50, so the last column samples min+49 steps and max itself is never drawn.
            final double stepsize = (max - min) / steps;
            
            if(reverseGradient) {
            	for (int i = 0; i < steps; i++) {
	                // Mirrors the forward loop, starting at max and ending one step above min.
	                Color c = ColorUtils.int2color(colorRamp.getColor((max-i*stepsize)));
	                g2.setColor(c);
	                // Each column spans from y=3 to h-5, leaving a border of the background color
	                // around the swatch.
	                g2.drawLine(3 + i, 3, 3 + i, h - 5);
	            }
            }
            else {
	            // Always do the for-loop starting at x=3; the last column drawn is x=w-5.
	            for (int i = 0; i < steps; i++) {
	                Color c = ColorUtils.int2color(colorRamp.getColor(min + i * stepsize));
	                g2.setColor(c);
	                g2.drawLine(3 + i, 3, 3 + i, h - 5);
	            }
            }
        }
    }
}
