package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.utils.data.Enumerator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaPainter;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.shapeFile.data.Rect;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.ShapePainter;
import com.welrania.via.extensions.xyPlotter.layer.VoronoiData;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.painters.VoronoiPainter;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.geom.Rectangle2D;

import processing.core.PConstants;
import processing.core.PFont;

class StaticPointDisplayVisitor {

	/** The drawer used for display */
	protected final ViaDrawer drawer;

	/** The painter of this drawer. Just a shortcut. */
	protected final ViaPainter p;

	/** The zoom level currently used in the painter. */
	protected final float zoomLevel;

	/** The time of interest */
	protected final float time;

	/**
	 * Voronoi data for the layer if available. If not available, this object is
	 * <code>null</code>.
	 */
	private final VoronoiData voronoiData;

	/**
	 * The rectangle to display in raw coordinates (does not change with zoom).
	 */
	private final Rectangle2D renderedRectangle;

	/** Labels used in this layer or <code>null</code> if no labels are used */
	protected final Enumerator<String> labels;

	/** Painters used in this layer or <code>null</code> if all points use the same painter */
	protected final Enumerator<SymbolPainter> painters;

	/**
	 * The size of the symbols in the current painter. It is already scaled with
	 * the symbol size factor.
	 */
	protected final float symbolSize;

	/** True if the symbol shape should be painted with a lined border */
	private final boolean paintLine;

	/** True if the symbol shape should be painted filled */
	private final boolean paintFill;

	/** <code>true</code> if the drawn coordinates should be scaled */
	private final boolean useScaling;

	/** The scaling factor to use for the x-direction of scaling is used */
	private final float scaleX;

	/** The scaling factor to use for the y-direction of scaling is used */
	private final float scaleY;

	/**
	 * If {@link XyDisplaySettingsData#coordinateType} is
	 * {@link XyDisplaySettingsData.CoordinateDisplay#SCREEN} this is 1 else this
	 * is just currentZoom.
	 */
	private final float actualZoomLevel;

	/** Determines if a background for the label is used */
	private final boolean hasBackground;

	/** If the label has a background, its color is this, */
	private final int backgroundColor;

	/** The ascent of the font used (used for label drawing) in raw units*/
	private final float fontAscent;

	/** The descent of the font used (used for label drawing) in raw units */
	private final float fontDescent;

	/**
	 * The height of the font used (used for label drawing) in raw units. This
	 * correspond to <code>ascent + descent</code>.
	 */
	private final float fontHeight;

	/** True if the label size should scale with zoom */
	private final boolean labelScaleWithZoom;

	/** True if labels should be hidden for too small fonts */
	private final boolean labelScaleWithZoomUseLowerLimit;

	/**
	 * If {@link #labelScaleWithZoomUseLowerLimit} is <code>true</code>, this lower
	 * limit and is used.
	 */
	private final float labelScaleWithZoomLowerLimit;

	/** True if the symbol should be shown */
	private final boolean showSymbol;

	/** True if the chart should be shown */
	private final boolean showChart;

	/** The chart range to use for displaying this cache */
	private final ChartRange chartRange;

	/**
	 * Constructor
	 *
	 * @param drawer The drawer used
	 * @param layer The layer to be drawn
	 * @param time The time for which to draw points
	 * @param renderedRectangle The rectangle to display
	 * @param labels Labels used in this layer or <code>null</code> if no labels
	 *     are used
	 * @param painters Painters used in this layer or <code>null</code> if all
	 *     points use the same painter
	 */
	StaticPointDisplayVisitor(ViaDrawer drawer, XyLayer layer, float time,
			Rectangle2D renderedRectangle, Enumerator<String> labels,
			Enumerator<SymbolPainter> painters)
	{
		this.drawer = drawer;
		p = drawer.getPainter();
		// Bevel stroke joins are set once here and stay in effect for everything this visitor
		// draws.
		p.strokeJoin(PConstants.BEVEL);
		zoomLevel = p.getZoomLevel();
		this.time = time;
		this.renderedRectangle = renderedRectangle;

		XyDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();

		voronoiData = layer.getVoronoiData();

		this.labels = labels;

		this.painters = painters;

		symbolSize = layer.getDisplayedSize(drawer, displaySettingsData.symbolGlobalSize,
				displaySettingsData.symbolSizeScaleFactor, displaySettingsData.symbolAbsoluteSize);

		paintLine = displaySettingsData.isPaintLine();
		paintFill = displaySettingsData.isPaintFill();

		float fontSize = displaySettingsData.labelFontGroup.fontSize;
		String fontName = displaySettingsData.labelFontGroup.fontName;
		if (fontName == null)
		{
			fontName = drawer.getPainter().getPreferences().getFontname();
		}
		fontName = FontUtils.getBestFontMatch(fontName);
		// If the configured font has no match, the preferences font is tried next. If that also
		// fails, fontName stays null and the fixed metrics below are used.
		if (fontName == null)
		{
			// No match for the label font, so fall back to the preferred font
			fontName = drawer.getPainter().getPreferences().getFontname();
			fontName = FontUtils.getBestFontMatch(fontName);
		}

		if (fontName != null)
		{
			PFont font = p.createFont(fontName, fontSize);
			p.textFont(font);
			p.textSize(fontSize * zoomLevel);

			fontAscent = font.ascent();
			fontDescent = font.descent();
			// Ascent and descent are kept unscaled; only the height is divided by zoom. For
			// example, at zoom 2, 10 + 2 gives a fontHeight of 6.
			fontHeight = (fontAscent+fontDescent) / zoomLevel;
		}
		else
		{
			// We need some fall-back values.
			fontAscent = 10;
			fontDescent = 2;
			fontHeight = 12;
		}

		// In screen coordinates the zoom factor is 1 and the optional x and y scaling applies. In
		// map coordinates, sizes are divided by the zoom and no scaling is applied.
		if (displaySettingsData.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SCREEN)
		{
			actualZoomLevel = 1;
			p.textSize(Math.abs(displaySettingsData.labelFontGroup.fontSize));
			scaleX = (float) displaySettingsData.scaleX;
			scaleY = (float) displaySettingsData.scaleY;
			// Scaling is skipped when both factors are exactly 1, which avoids two multiplies per
			// point.
			useScaling = (scaleX != 1 || scaleY != 1);
		}
		else
		{
			actualZoomLevel = zoomLevel;
			p.textSize(Math.abs(displaySettingsData.labelFontGroup.fontSize) / zoomLevel);
			scaleX = 1;
			scaleY = 1;
			useScaling = false;
		}

		hasBackground = (displaySettingsData.labelBackgroundColorGroup.type == SelectorGroup.PropertyType.FIXED);
		backgroundColor = displaySettingsData.labelBackgroundColorGroup.colorFixed;

		labelScaleWithZoom = displaySettingsData.isLabelScaleWithZoom();
		labelScaleWithZoomUseLowerLimit = displaySettingsData.isLabelScaleWithZoomUseLowerLimit();
		labelScaleWithZoomLowerLimit = displaySettingsData.getLabelScaleWithZoomLowerLimit();

		showSymbol = displaySettingsData.isShowSymbol();

		showChart = displaySettingsData.isShowChart();
		chartRange = displaySettingsData.getChartRange();

		p.rectMode(PConstants.CORNER);
	}

    /**
	 * Visits the given point with the drawer in the layer
	 * @param pt The point to visit
	 */
	void visit(XyPoint pt)
	{
		float x = pt.x;
		float y = pt.y;
		if (useScaling)
		{
			// Take scaling into account
			x *= scaleX;
			y *= scaleY;
		}

		SymbolPainter symbolPainter = showSymbol ? pt.painter : null;
		ChartPainter chartPainter = showChart ? pt.chartPainter : null;

		// Voronoi cells are drawn whatever the point's time range; only non-Voronoi symbols are
		// filtered by time.
		if (symbolPainter instanceof VoronoiPainter)
		{
			Shape shape = null;
			if (voronoiData != null)
			{
				shape = voronoiData.getShape(pt.index());
			}
			if (shape != null)
			{
				Rect rs = shape.getExtent();
				// Cells whose extent misses the visible rectangle are not filled, but the chart is
				// still drawn at the point.
				boolean intersects = renderedRectangle.intersects(
						(double)rs.minX, (double)rs.minY, (double)(rs.maxX-rs.minX), (double)(rs.maxY-rs.minY));
				if (intersects && ColorUtils.isVisible(pt.color))
				{
					setColor(pt.color);
					ShapePainter.displayCoordinates(drawer, shape.getCoordinates(), true);
				}
				final float chartSize = symbolSize * pt.chartSize;
				if (chartPainter != null)
				{
					chartPainter.displayChart(drawer, x, y, chartSize, pt.chartColors,
							pt.chartValues, false, pt.chartAngle,
							pt.chartBaselineColor, chartRange);
				}
			}
		}
		else if (time >= pt.startTime && time < pt.endTime)
		{
			// Only points visible at the given time are displayed
			final float symbolSize = this.symbolSize * pt.size;
			if (symbolPainter != null
					&& ColorUtils.isVisible(pt.color)
					&& pt.size > 0)
			{
				symbolPainter.displaySymbol(drawer, x, y, symbolSize, pt.color,
						paintLine, pt.angle);
			}
			final float chartSize = this.symbolSize * pt.chartSize;
			if (chartPainter != null)
			{
				chartPainter.displayChart(drawer, x, y, chartSize, pt.chartColors,
						pt.chartValues, false, pt.chartAngle,
						pt.chartBaselineColor, chartRange);
			}

			if (pt.labelIndex >= 0)
			{
				// Without zoom scaling, the label size is divided by the zoom so it keeps a
				// constant screen size. For example, labelSize 12 at zoom 4 gives 3.
				float textSize = pt.labelSize / actualZoomLevel;
				// This variable is used to decide whether the label is actually painted
				boolean showLabel = true;
				if (labelScaleWithZoom)
				{
					// The zooming has to be done manually
					textSize = pt.labelSize;
					if (labelScaleWithZoomUseLowerLimit)
					{
						// The lower limit compares screen size, labelSize times zoom. For example,
						// 8 times 0.5 is 4, so a limit of 5 hides the label.
						if (textSize*zoomLevel < labelScaleWithZoomLowerLimit)
						{
							// The label is too small here, so it is not displayed
							showLabel = false;
						}
					}
				}
				if (showLabel && ColorUtils.isVisible(pt.labelColor))
				{
					// labels must be non-null here, since a labelIndex of 0 or more assumes labels
					// were provided.
					String label = labels.get(pt.labelIndex);
					// Set the label text size with the current zoom factor.
					// If zoom scaling is used, we need to "unscale" the font size
					p.textSize(textSize*zoomLevel);
					// The text is measured at the zoomed size and the width is divided back into
					// layer units.
					float width = p.textWidth(label)/zoomLevel;

					LabelPosition position = pt.labelPosition;
					if (position == LabelPosition.TOP_LEFT
							|| position == LabelPosition.MIDDLE_LEFT
							|| position == LabelPosition.BOTTOM_LEFT)
					{
						// x and y are changed in place, so only one horizontal and one vertical
						// rule may apply per position. The LabelPosition groups do not overlap.
						x -= 1.5f * symbolSize;
						x -= width;
					}
					if (position == LabelPosition.TOP_CENTER
							|| position == LabelPosition.MIDDLE_CENTER
							|| position == LabelPosition.BOTTOM_CENTER)
					{
						x -= width / 2f;
					}
					if (position == LabelPosition.TOP_RIGHT
							|| position == LabelPosition.MIDDLE_RIGHT
							|| position == LabelPosition.BOTTOM_RIGHT)
					{
						x += symbolSize * 1.1f;
					}
					if (position == LabelPosition.TOP_LEFT
							|| position == LabelPosition.TOP_CENTER
							|| position == LabelPosition.TOP_RIGHT)
					{
						y += symbolSize / 0.6f;
					}
					if (position == LabelPosition.MIDDLE_LEFT
							|| position == LabelPosition.MIDDLE_CENTER
							|| position == LabelPosition.MIDDLE_RIGHT)
					{
						y -= fontAscent * pt.labelSize/zoomLevel / 3.6f;
					}
					if (position == LabelPosition.BOTTOM_LEFT
							|| position == LabelPosition.BOTTOM_CENTER
							|| position == LabelPosition.BOTTOM_RIGHT)
					{
						y -= (fontDescent + fontAscent) * pt.labelSize/zoomLevel / 1.1f
								+ symbolSize * 1.1f;
					}

					int color = pt.labelColor;

					if (hasBackground)
					{
						p.noStroke();
						p.fill(backgroundColor, ColorUtils.getAlpha(backgroundColor));
						// If zoom scaling is used, we need to "unscale" the width, height and offset
						p.rect(x - 2f/zoomLevel, y - fontHeight * pt.labelSize / 2.4f,
								width + 4f/zoomLevel, fontHeight * pt.labelSize
								+ 6f/zoomLevel);
					}

					p.fill(color, ColorUtils.getAlpha(color));
					p.textAlign(PConstants.LEFT);
					p.textSize(textSize);
					
					p.pushMatrix();
					// Flipping y keeps the text upright, which is why y is negated in the text
					// call.
					p.scale(1, -1);
					p.text(label, x, -y);
					p.popMatrix();

				}
			}
		}
	}

	/**
	 * Sets the color for the following painting operations, respecting whether
	 * shapes should be filled, have a border or none at all.
	 * 
	 * @param color The color as a RGB value
	 */
	private void setColor(int color)
	{
		if (paintLine)
		{
			p.stroke(color, ColorUtils.getAlpha(color));
			// The stroke weight is divided by the zoom level so the border stays about one screen
			// pixel wide.
			p.strokeWeight(1/actualZoomLevel);
		}
		else
		{
			p.noStroke();
		}
		if (paintFill)
		{
			p.fill(color, ColorUtils.getAlpha(color));
		}
		else
		{
			p.noFill();
		}
	}
}
