/*
 * A mutable record holds one plotted point's resolved drawing attributes: position, symbol, color,
 * time window, label and chart values. origIndex links the point back to its dataset row. From
 * that row, getDataPoint fetches the raw data for whichever coordinate pair the display settings
 * currently show.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;

public class XyPoint
{
	private final XyDisplaySettingsData displaySettings;
	private final XyDataset dataset;
	
	/**
	 * Stays -1 until the cache assigns an index through the package-private setIndex.
	 */
	private int index = -1;
	
	public int origIndex;
	
	public float x;
	public float y;
	public float size;
	public float angle;
	public int color;

	/**
	 * The defaults leave the window unbounded, so a point without times covers every time.
	 */
	public float startTime = Float.NEGATIVE_INFINITY;
	public float endTime = Float.POSITIVE_INFINITY;
	
	public int labelIndex;
	public int labelColor;
	public float labelSize;
	public LabelPosition labelPosition;
	
	public int painterIndex; 
	public SymbolPainter painter;
	
	public double[] chartValues;
	public int[] chartColors;
	
	public float chartSize;
	public float chartAngle;
	
	public int chartPainterIndex;
	public ChartPainter chartPainter;
	
	public int chartBaselineColor;
	
	
	public XyPoint(XyDisplaySettingsData displaySettings, XyDataset dataset)
	{
		this.displaySettings = displaySettings;
		this.dataset = dataset;
	}

	
	public int index()
	{
		return index;
	}
	
	
	void setIndex(int index)
	{
		this.index = index;
	}
	
	
	public XyDataPoint getDataPoint()
	{
		// The attribute names are read at call time, so changing the shown coordinate changes the
		// result for the same point.
		XyCoordinateInfo shownCoordinate = displaySettings.getShownCoordinate();
		return dataset.getPoint(origIndex,shownCoordinate.xAttributeName,shownCoordinate.yAttributeName);
	}
}
