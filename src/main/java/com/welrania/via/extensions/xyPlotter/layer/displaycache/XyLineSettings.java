/*
 * Derives from the display settings which line properties vary per record and which fall back to
 * fixed defaults, and from that the record byte size used by the line caches. Writers and readers
 * consult the same has flags, so a property is stored only when it varies. setDefaults fills the
 * fixed values into decoded lines and states.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.TrajectoryLine.TrajectoryLineState;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.utils.colors.ColorUtils;

class XyLineSettings
{
	final boolean hasLine;
	final boolean hasFill;
	
	final boolean hasLineColor;
	final boolean hasLineWidth;
	final boolean hasFillColor;
	final boolean hasTime;
	
	private final int defaultLineColor;
	private final float defaultLineWidth;
	
	private final int defaultFillColor;
	private final float defaultFillTransparency;
	
	private final int bytes;
	private final int pointCount;
	
	final boolean interpolateLocation;
	final boolean interpolateLineColor;
	final boolean interpolateLineWidth;
	final boolean interpolateFillColor;
	
	
	XyLineSettings(XyDisplaySettingsData settings)
	{
		hasLineColor = settings.linesColorGroup.type != SelectorGroup.PropertyType.FIXED; 
		hasLineWidth = settings.linesWidthGroup.type != SelectorGroup.PropertyType.FIXED;
		// Fill color is stored when either fill color or fill transparency varies, since the fixed
		// case merges both into one value through applyTransparency.
		hasFillColor = (settings.linesFillColorGroup.type != SelectorGroup.PropertyType.FIXED || settings.linesFillTransparencyGroup.type != SelectorGroup.PropertyType.FIXED);
		hasTime = settings.isTimeDependent();
	
		this.pointCount = settings.linesCoordinates.size();
		
		// Example: 3 points, time dependent, varying line color only gives 16 + 24 + 8 + 4 = 52
		// bytes.
		this.bytes = 16 + pointCount*8 + (hasTime ? 8 : 0) + (hasLineColor ? 4 : 0) + (hasLineWidth ? 4 : 0) + (hasFillColor ? 4 : 0); 
		
		this.defaultLineColor = settings.linesColorGroup.colorFixed;
		this.defaultLineWidth = settings.linesWidthGroup.floatFixed;
		this.defaultFillColor = settings.linesFillColorGroup.colorFixed;
		this.defaultFillTransparency = settings.linesFillTransparencyGroup.floatFixed;

		// A fixed color whose top byte is zero, or a fixed width of exactly 0, turns the line off.
		hasLine = (settings.linesColorGroup.type != SelectorGroup.PropertyType.FIXED || ((0xFF << 24) & defaultLineColor) != 0) &&  //non-zero alpha on color
				(settings.linesWidthGroup.type != SelectorGroup.PropertyType.FIXED || this.defaultLineWidth != 0);

		// Fill is off when the fixed fill color's top byte is zero or the fixed transparency is
		// exactly 1.
		hasFill = (settings.linesFillColorGroup.type != SelectorGroup.PropertyType.FIXED || ((0xFF << 24) & defaultFillColor) != 0) && 
				(settings.linesFillTransparencyGroup.type != SelectorGroup.PropertyType.FIXED || this.defaultFillTransparency != 1);
		
		// One interpolate switch drives all four flags.
		this.interpolateLocation = settings.isInterpolate();
		this.interpolateLineColor = settings.isInterpolate();
		this.interpolateLineWidth = settings.isInterpolate();
		this.interpolateFillColor = settings.isInterpolate();
	}
	
	
	void setDefaults(XyLine line)
	{
		// Without time dependence the line gets an unbounded window, so any time falls inside it.
		if (!hasTime)
		{
			line.startTime = Float.NEGATIVE_INFINITY;
			line.endTime = Float.POSITIVE_INFINITY;
		}
		if (!hasLineColor)
			line.lineColor = this.defaultLineColor;
		if (!hasLineWidth)
			line.lineWidth = this.defaultLineWidth;

		if (!hasFillColor)
			line.fillColor = ColorUtils.applyTransparency(this.defaultFillColor,this.defaultFillTransparency);
	} 


	void setDefaults(TrajectoryLineState state)
	{
		if (!hasTime)
			state.time = Float.POSITIVE_INFINITY;

		if (!hasLineColor)
			state.lineColor = this.defaultLineColor;
		if (!hasLineWidth)
			state.lineWidth = this.defaultLineWidth;
		
		if (!hasFillColor)
			state.fillColor = ColorUtils.applyTransparency(this.defaultFillColor,this.defaultFillTransparency);
	}
	
	
	int getRequiredBytesForOneRecord()
	{
		return this.bytes;
	}
	
	
	int getRequiredBytesForOneState()
	{
		return this.bytes-16;
	}
	

	int getPointCount()
	{
		return pointCount;
	}

}
