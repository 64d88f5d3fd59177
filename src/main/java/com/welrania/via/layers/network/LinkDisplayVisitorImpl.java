/*
 * Draws network links through the drawer rather than directly on a Graphics2D. Each visited index
 * is loaded into the shared link, filtered by collapse data, given a width, color and
 * transparency, and displayed with a sideways offset. The constructor resolves the fixed defaults,
 * attributes, aggregations and numeric or discrete mappings once. In visit the numeric mapping is
 * preferred, then the discrete one, then the default. Widths and offsets stay in data units
 * because the base stroke width is divided by zoomLevel, and drawing with or without a direction
 * mark is delegated to the link.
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

class LinkDisplayVisitorImpl extends LinkDisplayVisitor
{
	private final LinkAttribute linkColorAttribute;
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

	private final int defaultLinkColor;
	private final float defaultLinkTransparency;
	private final float defaultLinkWidth;

	private final float basicStrokeWidth;

	private final boolean showDirection;

	private final float circleSize;
	private final float basicOffset;
	private final boolean negativeOffset;
	private final boolean fullyCentered;

	/**
	 * Counts only links that pass the collapse-data filter, unlike count in LinkCacheDrawer, which
	 * counts every visit.
	 */
	long linkCount = 0;

	private final NetworkCollapseData collapseData;

	LinkDisplayVisitorImpl(final ViaDrawer drawer,
						   final NetworkLayerImpl layer,
						   final float time)
	{
		super(drawer,layer, time);

		this.collapseData = layer.collapseData;

		final ColorGroup colorGroup = layer.displaySettingsData.linkColorGroup;
		final FloatGroup transparencyGroup = layer.displaySettingsData.linkTransparencyGroup;
		final FloatGroup widthGroup = layer.displaySettingsData.linkWidthGroup;

		this.defaultLinkColor = colorGroup.colorFixed;
		this.defaultLinkTransparency = transparencyGroup.floatFixed;
		this.defaultLinkWidth = widthGroup.floatFixed;

		ColorData<LinkAttribute> colorData = getColorGroupData(colorGroup);
		this.linkColorAttribute = colorData.attribute;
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

		// Dividing by zoomLevel keeps the base width in data units, e.g. a converted width of 2 at
		// zoomLevel 4 gives 0.5.
		this.basicStrokeWidth = NetworkUtils.convertSliderToStrokeWidth(
				layer.displaySettingsData.linkSizeFactor)/zoomLevel;
		// Kept unscaled and passed as-is to the link's display methods.
		this.circleSize = layer.getCircleSize();
		float basicOffset = NetworkUtils.getAdjustedOffset(
				layer.displaySettingsData.getOffset(), layer.isWGS84);
		this.negativeOffset = basicOffset < 0.0f;
		// With both combine flags set, links share their centre line: offset zero and, in visit,
		// no direction mark.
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
	}

	/* (non-Javadoc)
	 * @see com.welrania.utils.data.areaquadtree.VisualIntAreaQuadTree.Visitor#visit(int)
	 */
	@Override
	public void visit(final int index)
	{
		// Reuse the Link object
		networkData.loadLink(index, link);

		// When the collapse data is missing or ignores this link, nothing is drawn and linkCount
		// is not incremented.
		if (collapseData == null || collapseData.ignoreLink(link.getId()))
		{
			return;
		}

		++linkCount;

		// acquire width
		float strokeWidth = defaultLinkWidth;
		// Numeric mapping wins over discrete; with neither, the fixed default width remains.
		if(numericWidthMapping != null)
		{
			strokeWidth = numericWidthMapping.getValue(
					getLinkValue(
							(NumericLinkAttribute)linkWidthAttribute,
							linkWidthAggregation)
			);
		}
		else
		{
			if(discreteWidthMapping != null)
			{
				strokeWidth = discreteWidthMapping.getValue(
						getLinkValue((DiscreteLinkAttribute)linkWidthAttribute,
								linkWidthAggregation)
				);
			}
		}
		// The mapped or default value multiplies the base width, e.g. 3 times 0.5 gives 1.5; a
		// result of zero or below hides the link.
		strokeWidth *= basicStrokeWidth;
		boolean showLink = (strokeWidth > 0.0f);

		if(showLink)
		{
			// acquire color
			int c = defaultLinkColor;
			if (numericColorMapping != null)
			{
				final double value = getLinkValue(
						(NumericLinkAttribute)linkColorAttribute,
						linkColorAggregation);
				c = numericColorMapping.getColor(value);
				p.stroke(c);
			}
			else if (discreteColorMapping != null)
			{
				final String value = getLinkValue(
						(DiscreteLinkAttribute)linkColorAttribute,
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
			else
			{
				if(discreteTransparencyMapping != null)
				{
					t = discreteTransparencyMapping.getValue(
							getLinkValue(
									(DiscreteLinkAttribute)linkTransparencyAttribute,
									linkTransparencyAggregation));
				}
			}
			// Transparency is folded into the color; a color that ColorUtils.isVisible rejects is
			// not drawn.
			c = ColorUtils.applyTransparency(c, t);

			if(ColorUtils.isVisible(c))
			{
				p.stroke(c);
				p.strokeWeight(strokeWidth);

				float offset;
				// Outside the centred case the offset grows away from zero by half the stroke
				// width: 0.5 with width 0.2 gives 0.6, and -0.5 gives -0.6.
				if(fullyCentered)
				{
					offset = 0.0f;
				}
				else
				{
					if(negativeOffset)
					{
						offset = basicOffset-strokeWidth/2.0f;
					}
					else
					{
						offset = basicOffset+strokeWidth/2.0f;
					}
				}

				// A fully centred layer always uses plain display, even when showDirection is set.
				if(showDirection && !fullyCentered)
				{
					link.displayWithDirection(drawer, circleSize, offset);
				}
				else
				{
					link.display(drawer, circleSize, offset);
				}
			}
		}
	}

	/**
	 * Both overloads return the aggregated value of the currently loaded link at this visitor's
	 * time, with collapseData passed to NetworkUtils.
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
