/*
 * Carries the drawing state of one point (location, symbol size, color, rotation, time range,
 * label text and style, painter) and draws it. The constructor seeds the symbol and label fields
 * from a VisCacheSettings; other code then writes the public fields directly. display() scales the
 * symbol by the drawer's zoom, draws the symbol through the painter and the label through the
 * drawer's ViaPainter.
 */
package com.welrania.via.layers.households.visCache;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaPainter;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PFont;

/**
 * This class holds the visualisation information for a single household,
 * and is created by the {@link VisCache}.
 * 
 *
 */
public class VisPoint {

	public int idIndex=-1;
	public Id id;
	
	/**
	 * Stays -1 until setIndex is called from within the package.
	 */
	private int index=-1;
	
	public int origIndex; 

	
	public float x, y;
	public float size;
	public float rotation;
	public int color;
	
	/**
	 * Infinite bounds by default, so a point without time values has no start or end limit.
	 */
	public float startTime=Float.NEGATIVE_INFINITY;
	public float endTime=Float.POSITIVE_INFINITY;
	
	public int labelColor;
	public boolean hasLabelBackground;
	public int labelBackgroundColor;
	public float labelSize;
	public int labelIndex; // stores the index of the attribute or object requesting the text to display for the label
	String label;
	public LabelPosition labelPosition;

	public int painterIndex;
	public SymbolPainter painter;

	/**
	 * Copies only defaults; location, painter and label text stay unset until assigned later.
	 */
	public VisPoint(VisCacheSettings cacheSettings) {
		this.size = cacheSettings.defaultSymbolSize;
		this.color = cacheSettings.defaultSymbolColor;
		this.rotation = cacheSettings.defaultRotation;
		
		this.labelSize = cacheSettings.defaultLabelSize;
		this.labelColor = cacheSettings.defaultLabelColor;
		this.hasLabelBackground=cacheSettings.hasLabelBackgroundColor;
		this.labelBackgroundColor = cacheSettings.defaultLabelBackgroundColor;
		this.labelPosition=cacheSettings.defaultLabelPosition;
		this.labelSize = cacheSettings.defaultLabelSize;
		
		this.painterIndex=0;
		
		this.label=null;
	}
		
	
	/**
	 * @return the index
	 */
	public int index() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	void setIndex(int index) {
		this.index = index;
	}


	public void display(ViaDrawer drawer, PFont font, float size) {
		ViaPainter p=drawer.getPainter();
		float zoom = p.getZoomLevel();
		// Divides the requested size by the zoom level, e.g. size 10 at zoom 2 gives s = 5, so a
		// symbol of size 3 is drawn at 15.
		float s=size/zoom;
		boolean paintLine;
		
		// paint symbol
		if(painter!=null) {
			// Skips the symbol when the color fails ColorUtils.isVisible or the size is zero or
			// negative.
			if(ColorUtils.isVisible(color) && this.size > 0) {
				paintLine=false;
				painter.displaySymbol(drawer, x, y, s*this.size, color, paintLine, rotation);
			}
		} 
		
		// Drawn independently of the symbol, and passed the scaled symbol size s*this.size.
		if(label!=null && labelSize>0) {
			p.label(label, x, y, font, labelSize, labelColor, labelPosition, s*this.size, hasLabelBackground, labelBackgroundColor);
		}
	}
	
}
