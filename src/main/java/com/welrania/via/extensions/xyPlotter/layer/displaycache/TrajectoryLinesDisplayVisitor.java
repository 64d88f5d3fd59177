/*
 * Draws one trajectory polyline per visit, using the state that cache.getCurrentState selects for
 * the visitor's fixed time. The constructor sets up painter state that holds for every visit. In
 * screen mode positions are multiplied by configured scale factors and zoom is ignored. Otherwise
 * zoom divides stroke widths and text size, and positions are unscaled.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaPainter;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.TrajectoryLine.TrajectoryLineState;
import com.welrania.via.utils.TimeUtils;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PConstants;

class TrajectoryLinesDisplayVisitor
{
	private final float time;
	
	private final ViaPainter painter;

	private final TrajectoryLinesCoordinatesCache cache;
	
	private final float scaleX;
	private final float scaleY;
	
	private final float actualZoomLevel;
	
	
	TrajectoryLinesDisplayVisitor(ViaDrawer drawer, XyLayer layer, float time, TrajectoryLinesCoordinatesCache cache)
	{
		this.time = time;
		this.painter = drawer.getPainter();
		painter.strokeJoin(PConstants.BEVEL); // bevel join
		
		this.cache = cache;
		
		XyDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();
		float zoomLevel = painter.getZoomLevel();
		if (displaySettingsData.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SCREEN)
		{
			// Treating zoom as 1 here means stroke widths are not divided in screen mode.
			this.actualZoomLevel = 1;
			
			painter.textSize(Math.abs(displaySettingsData.labelFontGroup.fontSize));
			
			// in screen coordinates the zoom level is not applied;
			// the positions are scaled by the configured factors instead
			
			scaleX = (float)displaySettingsData.scaleX;
			scaleY = (float)displaySettingsData.scaleY;
		}
		else
		{
			this.actualZoomLevel = zoomLevel;
			
			// For example, a font size of 12 at zoom 2 becomes 6.
			painter.textSize(Math.abs(displaySettingsData.labelFontGroup.fontSize) / zoomLevel);
			
			scaleX = 1;
			scaleY = 1;
		}
	}

	
	void visit(TrajectoryLine line)
	{
		if (line.getStates().isEmpty())
			return;

		// With at least one state, getCurrentState always returns one, so state is not null below.
		TrajectoryLineState state = cache.getCurrentState(line, time);
		
		// The visible window runs from the first state's time to the line's end time.
		if (cache.dataSettings.hasTime && !TimeUtils.isTimeInTimewindow(line.getStates().get(0).time,time,line.endTime))
			return;

		if (cache.dataSettings.hasLine)
		{
			painter.stroke(state.lineColor,ColorUtils.getAlpha(state.lineColor));
			// For example, width 4 at zoom 2 gives a stroke weight of 2.
			painter.strokeWeight(state.lineWidth / actualZoomLevel);
		}
		else
		{
			painter.noStroke();
		}
	
		if (cache.dataSettings.hasFill)
		{
			painter.fill(state.fillColor,ColorUtils.getAlpha(state.fillColor));
		}
		else
		{
			painter.noFill();
		}

		painter.beginShape();
		
		// Coordinates are stored as consecutive x,y pairs.
		for (int i = 0; i < state.xys.length; i+=2)
		{
			painter.vertex(state.xys[i] * scaleX,state.xys[i+1] * scaleY);
		}
		
		painter.endShape();
	}
	
}
