/*
 * Toggle-button painter with rounded corners, shared through one singleton. A fill is drawn while
 * the button is selected or pressed, and an outline while it is selected or hovered. Colours are
 * shifted lighter or darker depending on whether the background brightness exceeds 150. The
 * standard Swing painting then draws the text and icon on top.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class ToolbarButtonUI extends BasicToggleButtonUI
{
	/**
	 * One instance can serve every button because paint reads all its state from the component it
	 * is given. The constructor is private to keep it that way.
	 */
	public static final ToolbarButtonUI INSTANCE = new ToolbarButtonUI();

	private ToolbarButtonUI() {
		super();
	}
    
    @Override
    public void paint(final Graphics g, final JComponent comp) {
    	if (comp instanceof AbstractButton) {
	        final AbstractButton btn = (AbstractButton) comp;
	        final boolean rollover = btn.getModel().isRollover();
	        final boolean selected = btn.getModel().isSelected();
	        final boolean pressed = btn.getModel().isPressed();
	        final boolean border = selected || rollover;
	        // Pressing shows the fill without the outline, while hovering shows the outline
	        // without the fill. Selection shows both.
	        final boolean background = selected || pressed;
    	
	    	// The threshold here is 150, unlike the 100 used by SmallToolbarButtonUI.
	    	final boolean lightBackground = ColorUtils.brightness(btn.getBackground()) > 150;
	
	        final int arcSize = 5;
			SwingUtils.enableAntiAliasing((Graphics2D) g);
			
			if (background) {
				if (lightBackground) {
					g.setColor(ColorUtils.darker(btn.getBackground(), 0.85d));
				} else {
					g.setColor(ColorUtils.lighter(btn.getBackground(), 0.1d));
				}
		        // The fill is inset by one pixel on each side, so the outer outline at the edge
		        // stays visible.
		        g.fillRoundRect(1, 1, btn.getWidth() - 2, btn.getHeight() - 2, arcSize, arcSize);
			}
	        if (border) {
				// Hovering over an unselected button adds an inner ring at inset 1 under the outer
				// outline. Selected buttons get only the outer outline.
				if (rollover && !selected) {
					if (lightBackground) {
						g.setColor(ColorUtils.lighter(btn.getBackground(), 0.7d));
					} else {
						g.setColor(ColorUtils.darker(btn.getBackground(), 0.5d));
					}
			        g.drawRoundRect(1, 1, btn.getWidth() - 2, btn.getHeight() - 2, arcSize, arcSize);
				}
		
				if (lightBackground) {
					g.setColor(ColorUtils.darker(btn.getBackground(), 0.7d));
				} else {
					g.setColor(ColorUtils.lighter(btn.getBackground(), 0.5d));
				}
		        // The outline uses width minus 1 and height minus 1 so its right and bottom edges
		        // stay inside the component's bounds.
		        g.drawRoundRect(0, 0, btn.getWidth() - 1, btn.getHeight() - 1, arcSize, arcSize);
	        }
    	}
        
        super.paint(g, comp);
    }
}
