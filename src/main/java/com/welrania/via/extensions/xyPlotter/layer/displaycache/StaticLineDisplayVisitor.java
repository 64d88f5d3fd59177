/*
 * Draws static XY lines as painter shapes. The constructor sets painter state once for the whole
 * pass: bevel joins, label font, centered text and text size. It also decides whether widths are
 * divided by the zoom or coordinates multiplied by the layer's scale factors, depending on
 * screen-coordinate mode. visit filters each line by time and draws it with its own stroke and
 * fill.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaPainter;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.TimeUtils;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.geom.Rectangle2D;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * This class provides the methods used to display XYLine shapes.
 */
class StaticLineDisplayVisitor {
	protected final ViaDrawer drawer;
	protected final ViaPainter p;
	private final XyLineSettings dataSettings;
	
	protected final float zoomLevel;
	
	protected final float time;
	
	private final boolean useScaling;
	private final float scaleX;
	private final float scaleY;

	/**
	 * 1 in screen mode, otherwise the painter's zoom; line widths are divided by it, so width 2 at
	 * zoom 4 gives a stroke of 0.5.
	 */
	private final float actualZoomLevel;

	StaticLineDisplayVisitor(ViaDrawer drawer, XyLayer layer, XyLineSettings dataSettings, final float time, Rectangle2D renderedRectangle) {
		this.drawer = drawer;
		this.p = drawer.getPainter();
		this.p.strokeJoin(PApplet.BEVEL);
		this.dataSettings = dataSettings;
		
		this.zoomLevel = p.getZoomLevel();
		
		this.time = time;
		
		final XyDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();
		float fontSize = displaySettingsData.labelFontGroup.fontSize;
		String fontName = displaySettingsData.labelFontGroup.fontName;
		// An unset or unmatched layer font falls back to the preference font; if that also fails,
		// the painter's current font stays.
		if(fontName == null) {
			fontName = drawer.getPainter().getPreferences().getFontname();
		}
		fontName = FontUtils.getBestFontMatch(fontName);
		if(fontName == null) {
			fontName = drawer.getPainter().getPreferences().getFontname();
			fontName = FontUtils.getBestFontMatch(fontName);
		}
		if(fontName != null) {
			PFont font = drawer.getPainter().createFont(fontName, fontSize);
			p.textFont(font);
		}
		p.textAlign(PApplet.CENTER);
		if(displaySettingsData.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SCREEN) {
			actualZoomLevel = 1;
			p.textSize(Math.abs(displaySettingsData.labelFontGroup.fontSize));
			scaleX = (float)displaySettingsData.scaleX;
			scaleY = (float)displaySettingsData.scaleY;
			useScaling = !(scaleX == 1f && scaleY == 1f);
		}else{
			actualZoomLevel = zoomLevel;
			p.textSize(Math.abs(displaySettingsData.labelFontGroup.fontSize) / zoomLevel);
			scaleX = 1;
			scaleY = 1;
			useScaling = false;
		}
	}
	
	void visit(XyLine line) {
		if(dataSettings.hasTime) {
			// Lines whose start-end window excludes the current time are skipped.
			if(!TimeUtils.isTimeInTimewindow(line.startTime, time, line.endTime)) {
				return;
			}
		}
		if(dataSettings.hasLine) {
			p.stroke(line.lineColor, ColorUtils.getAlpha(line.lineColor));
			p.strokeWeight(line.lineWidth / actualZoomLevel);
		} else {
			p.noStroke();
		}
		
		if(dataSettings.hasFill) {
			p.fill(line.fillColor, ColorUtils.getAlpha(line.fillColor));
		} else {
			p.noFill();
		}
		p.beginShape();
		// Coordinates are interleaved x,y pairs, so the length must be even; in screen mode each
		// pair is multiplied by the scale factors.
		for(int i = 0; i < line.coordinateValues.length; i += 2) {
			p.vertex(line.coordinateValues[i] * scaleX, line.coordinateValues[i + 1] * scaleY);
		}
		p.endShape();
	}
}
