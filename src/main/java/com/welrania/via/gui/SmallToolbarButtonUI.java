/*
 * Toggle-button painter that draws the border only while the button is selected or hovered. When
 * selected, it fills the button with a shade derived from its background before the standard Swing
 * painting.
 */
package com.welrania.via.gui;

import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class SmallToolbarButtonUI extends BasicToggleButtonUI
{
    
    @Override
    public void paint(final Graphics g, final JComponent comp) {
    	if (comp instanceof AbstractButton) {
	        final AbstractButton btn = (AbstractButton) comp;
	        final boolean rollover = btn.getModel().isRollover();
	        final boolean selected = btn.getModel().isSelected();
	        
	        // The border flag is reset on every paint, so it follows hover and selection state
	        // without any separate listener.
	        btn.setBorderPainted(selected || rollover);
	        
	    	final Color bgColor = btn.getBackground();
	    	
	        if (selected) {
	        	final int brightness = ColorUtils.brightness(bgColor);
	        	
		        // Brightness below 100 counts as a dark background and gets a lighter fill.
		        // Anything else gets a darker fill, with a darker outline in both cases.
		        if (brightness < 100) {
		            g.setColor(ColorUtils.lighter(btn.getBackground(), 0.1d)); 
		            g.fillRect(1, 1, btn.getWidth() - 2, btn.getHeight() - 2);
		            g.setColor(ColorUtils.darker(btn.getBackground(), 0.9d));
		            g.drawRect(0, 0, btn.getWidth(), btn.getHeight());
		        } else {
		            g.setColor(ColorUtils.darker(btn.getBackground(), 0.85d));
		            g.fillRect(1, 1, btn.getWidth() - 2, btn.getHeight() - 2);
		            g.setColor(ColorUtils.darker(btn.getBackground(), 0.7d));
		            g.drawRect(0, 0, btn.getWidth(), btn.getHeight());
		        }
	        }
    	}
        
        // The superclass paints after the custom fill, so text and icon appear on top of it.
        super.paint(g, comp);
    }
}
