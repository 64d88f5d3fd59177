/*
 * Renders network links straight onto a Graphics2D as a quadtree visitor. Each visited index is
 * loaded into the shared link object, filtered through the collapse data, and then drawn as a
 * polyline, drawn as a self-loop circle, or skipped. The constructor resolves the fixed default,
 * attribute, aggregation and numeric or discrete mapping once each for width, color and
 * transparency. Points are shifted sideways in data coordinates, mapped through the affine
 * transform, and flipped against height. Stroke and color of g2 are overwritten for every drawn
 * link, so after a traversal g2 holds the last link's settings.
 */
package com.welrania.via.layers.network;

import com.welrania.via.ViaDrawer;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Draws links into a cache
 */
class LinkCacheDrawer extends LinkDisplayVisitor
{
	private final Graphics2D g2;

	private final LinkAttribute linkColorAtribute;
	private final LinkAttribute linkTransparencyAttribute;
	private final LinkAttribute linkWidthAttribute;

	private final AggregationType linkColorAggregation;
	private final AggregationType linkTransparencyAggregation;
	private final AggregationType linkWidthAggregation;

	private final DiscreteColorMapping discreteColorMapping;
	private final NumericColorMapping numericColorMapping;

	private final NumericFloatMapping numericTransparencyMapping;
	private final DiscreteFloatMapping discreteTransparencyMapping;

	private final NumericFloatMapping numericWidthMapping;
	private final DiscreteFloatMapping discreteWidthMapping;

	private final boolean showDirection;

	private final int defaultLinkColor;
	private final float defaultLinkTransparency;
	private final float defaultLinkWidth;

	/**
	 * Incremented for every visited index, including links the collapse data later ignores, so it
	 * counts visits rather than drawn links.
	 */
	public long count = 0;

	private final AffineTransform t;
	/**
	 * Scratch buffer for transforming one point at a time, reused for every point of every visit
	 * instead of allocating per point.
	 */
	private final double[] coords = new double[2];
	private final int height;
	private final float basicStrokeWidth;
	/**
	 * Self-loop circle size in pixels: the layer's circle size times the transform's x scale,
	 * truncated to int; visit also handles a negative value.
	 */
	private final int circleSize;
	private final float basicOffset;
	private final boolean negativeOffset;
	private final boolean fullyCentered;

	/**
	 * Squared-length threshold below which a link counts as too short; comparing squares avoids a
	 * square root per link.
	 */
	private final double skipLimit;
	private int ignoredCount = 0;
	/**
	 * Counts short links since the last short link was drawn; it is reset at 10, so the byte never
	 * overflows.
	 */
	private byte skipIndex = 0;

	private final NetworkCollapseData collapseData;

	private final boolean isWGS84;

	LinkCacheDrawer(final ViaDrawer drawer, final Graphics2D g2,
					final NetworkLayerImpl layer, final AffineTransform t,
					final int height, final float time)
	{
		super(drawer,layer, time);

		this.g2 = g2;
		this.collapseData = layer.collapseData;

		final ColorGroup colorGroup = layer.displaySettingsData.linkColorGroup;
		final FloatGroup transparencyGroup = layer.displaySettingsData.linkTransparencyGroup;
		final FloatGroup widthGroup = layer.displaySettingsData.linkWidthGroup;

		this.defaultLinkColor = colorGroup.colorFixed;
		this.defaultLinkTransparency = transparencyGroup.floatFixed;
		this.defaultLinkWidth = widthGroup.floatFixed;

		ColorData<LinkAttribute> colorData = getColorGroupData(colorGroup);
		this.linkColorAtribute = colorData.attribute;
		this.discreteColorMapping = colorData.discreteColorMapping;
		this.numericColorMapping = colorData.numericColorMapping;

		this.linkColorAggregation = layer.displaySettingsData.linkColorAggregation;

		FloatData<LinkAttribute> floatData = getFloatGroupData(transparencyGroup);
		this.linkTransparencyAttribute = floatData.attribute;
		this.discreteTransparencyMapping = floatData.discreteFloatMapping;
		this.numericTransparencyMapping = floatData.numericFloatMapping;

		this.linkTransparencyAggregation = layer.displaySettingsData.linkTransparencyAggregation;

		floatData = getFloatGroupData(widthGroup);
		this.linkWidthAttribute = floatData.attribute;
		this.discreteWidthMapping = floatData.discreteFloatMapping;
		this.numericWidthMapping = floatData.numericFloatMapping;

		this.linkWidthAggregation = layer.displaySettingsData.linkWidthAggregation;

		this.showDirection = layer.displaySettingsData.showLinkDirection;

		this.isWGS84 = layer.isWGS84;

		this.t = t;

		this.height = height;
		this.basicStrokeWidth = NetworkUtils.convertSliderToStrokeWidth(
				layer.displaySettingsData.linkSizeFactor);
		// Initial stroke with the base width; visit replaces it with a per-link stroke before each
		// drawn link.
		g2.setStroke(new BasicStroke(
					basicStrokeWidth, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_MITER));
		circleSize = (int)(layer.getCircleSize()*t.getScaleX());

		float basicOffset = NetworkUtils.getAdjustedOffset(
				layer.displaySettingsData.getOffset(), layer.isWGS84);
		this.negativeOffset = basicOffset < 0.0f;
		// With both parallel and opposite links combined, links are drawn on their centre line:
		// offset zero and no half-width shift in visit.
		if(layer.displaySettingsData.combineParallelLinks &&
				layer.displaySettingsData.combineOppositeLinks)
		{
			fullyCentered = true;
			basicOffset = 0.0f;
		}
		else
		{
			fullyCentered = false;
		}
		this.basicOffset = basicOffset;

		// Example: zoomLevel 2 gives limit 0.45 and skipLimit 0.2025, so a link with deltas 0.3
		// and 0.3 (squared length 0.18) counts as short.
		final double limit = 0.9/zoomLevel;
		this.skipLimit = limit*limit;
	}

	/*
	 * @see com.welrania.utils.data.areaquadtree.VisualIntAreaQuadTree.Visitor#visit(int)
	 */
	@Override
	public void visit(final int index)
	{
		++count;

		// Reuse the Link object
		networkData.loadLink(index, link);

		// No link is drawn when there is no collapse data or when it marks this link's id as
		// ignored; count has already been incremented.
		if (collapseData == null || collapseData.ignoreLink(link.getId()))
		{
			return;
		}

		// acquire width
		float strokeWidth = defaultLinkWidth;
		// Numeric mapping takes precedence over discrete, and with neither the fixed default width
		// is kept; color and transparency follow the same order.
		if(numericWidthMapping != null)
		{
			strokeWidth = numericWidthMapping.getValue(
					getLinkValue(
							(NumericLinkAttribute)linkWidthAttribute,
							linkWidthAggregation));
		}
		else if(discreteWidthMapping != null)
		{
			strokeWidth = discreteWidthMapping.getValue(
					getLinkValue(
							(DiscreteLinkAttribute)linkWidthAttribute,
							linkWidthAggregation));
		}
		// The mapped value scales the base stroke width, e.g. 1.5 times 2.0 gives 3.0; a product
		// of zero or less hides the link.
		strokeWidth *= basicStrokeWidth;
		boolean showLink = strokeWidth > 0.0f;

		if(showLink)
		{
			// of the links too short to see at this zoom, only every tenth is drawn
			float deltaX = link.getToX() - link.getFromX();
			float deltaY = link.getToY() - link.getFromY();
			// The shared skipIndex lets every tenth short link through whichever link it is, so
			// the result depends on visit order; deltas are in untransformed data coordinates.
			if(deltaX*deltaX + deltaY*deltaY < skipLimit)
			{
				++skipIndex;
				showLink = (skipIndex >= 10);
				if(showLink)
				{
					skipIndex = 0;
				}
				else
				{
					++ignoredCount;
				}
			}
			if(showLink)
			{
				// acquire color
				int c = defaultLinkColor;
				if (numericColorMapping != null)
				{
					final double value = getLinkValue(
							(NumericLinkAttribute)linkColorAtribute,
							linkColorAggregation);
					c = numericColorMapping.getColor(value);
				}
				else if (discreteColorMapping != null)
				{
					final String value = getLinkValue(
							(DiscreteLinkAttribute)linkColorAtribute,
							linkColorAggregation);
					c = discreteColorMapping.getColor(value);
				}

				// acquire alpha
				float t = defaultLinkTransparency;
				if(numericTransparencyMapping != null)
				{
					t = numericTransparencyMapping.getValue(
							getLinkValue(
									(NumericLinkAttribute)linkTransparencyAttribute,
									linkTransparencyAggregation));
				}
				else if(discreteTransparencyMapping != null)
				{
					t = discreteTransparencyMapping.getValue(
							getLinkValue(
									(DiscreteLinkAttribute)linkTransparencyAttribute,
									linkTransparencyAggregation));
				}
				// Transparency is folded into the color value, and only colors that
				// ColorUtils.isVisible accepts are drawn.
				c = ColorUtils.applyTransparency(c, t);

				if(ColorUtils.isVisible(c))
				{
					g2.setColor(ColorUtils.int2color(c));
					g2.setStroke(new BasicStroke(
							strokeWidth, BasicStroke.CAP_ROUND,
							BasicStroke.JOIN_MITER));

					// The offset pushes the line further from zero by the stroke width divided by
					// factor and zoomLevel, e.g. width 4, factor 2 and zoomLevel 2 add 1 to a
					// positive basicOffset or subtract 1 from a negative one.
					float offset = 0.0f;
					if(!fullyCentered)
					{
						float factor = isWGS84 ? 1000.0f : 2.0f;
						if(negativeOffset)
						{
							offset = basicOffset -
								strokeWidth/factor/zoomLevel;
						}
						else
						{
							offset = basicOffset +
								strokeWidth/factor/zoomLevel;
						}
					}

					link.update();

					final float dx = link.getDOffsetX();
					final float dy = link.getDOffsetY();

					double fromX = 0;
					double fromY = 0;
					double toX = link.xys[0];
					double toY = link.xys[1];

					// A link from a node to itself with only two coordinates is drawn as a circle
					// at its first point instead of as a zero-length line.
					if ((link.getFromNodeId() == link.getToNodeId()) && (link.getCoordCount() == 2))
					{
						coords[0] = toX;
						coords[1] = toY;
						this.t.transform(coords, 0, coords, 0, 1);
						// Screen y is height minus the transformed y, flipping the axis; for a
						// negative circleSize the size is negated so drawOval gets a positive
						// width and height.
						if(circleSize > 0)
						{
							g2.drawOval((int)(coords[0]), this.height-(int)(coords[1])-(circleSize/2), circleSize, circleSize);
						}
						else
						{
							g2.drawOval((int)(coords[0])+circleSize, this.height-(int)(coords[1])+(circleSize/2), -circleSize, -circleSize);
						}
					}
					else
					{
						// Every point, the first included, is shifted by offset along the link's
						// offset direction in data coordinates before the transform.
						coords[0] = toX + dx*offset;
						coords[1] = toY + dy*offset;
						this.t.transform(coords, 0, coords, 0, 1);
						toX = coords[0];
						toY = coords[1];

						// Each iteration draws the segment from the previous transformed point to
						// the next one; fromX/fromY end as the start of the last segment, which
						// the arrow uses.
						for (int i = 1; i < link.getCoordCount(); ++i)
						{
							fromX = toX;
							fromY = toY;
							coords[0] = link.xys[i*2] + dx*offset;
							coords[1] = link.xys[i*2 + 1] + dy*offset;
							this.t.transform(coords, 0, coords, 0, 1);
							toX = coords[0];
							toY = coords[1];
							g2.drawLine((int)(fromX), this.height-(int)(fromY), (int)(toX), this.height-(int)(toY));
						}
						if(showDirection)
						{
							deltaX = (float)(toX - fromX);
							deltaY = (float)(toY - fromY);
							// The arrow barb uses the last segment's unit direction to draw 5
							// pixels back and to one side, the side following the offset sign;
							// e.g. a segment along +x with non-negative offset ends at toX-5,
							// toY-5 before the flip, and n > 0 avoids dividing by zero.
							final float n = (float)Math.sqrt(deltaX*deltaX + deltaY*deltaY);
							if(n > 0.0f)
							{
								float ddx = deltaX/n;
								float ddy = deltaY/n;

								if(negativeOffset)
								{
									g2.drawLine((int)(toX), this.height-(int)(toY),
											(int)(toX - ddx*5.0f - ddy*5.0f),
											this.height-(int)(toY - ddy*5.0f + ddx*5.0f));
								}
								else
								{
									g2.drawLine((int)(toX), this.height-(int)(toY),
											(int)(toX - ddx*5.0f + ddy*5.0f),
											this.height-(int)(toY - ddy*5.0f - ddx*5.0f));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Both overloads fetch, through NetworkUtils, the aggregated attribute value of the currently
	 * loaded link at this visitor's time, with collapseData passed along.
	 */
	private double getLinkValue(final NumericLinkAttribute attribute,
			final AggregationType aggregation)
	{
		return NetworkUtils.getLinkValue(
				collapseData, attribute, link, time, aggregation);
	}

	private String getLinkValue(final DiscreteLinkAttribute attribute,
			final AggregationType aggregation)
	{
		return NetworkUtils.getLinkValue(
				collapseData, attribute, link, time, aggregation);
	}
}
