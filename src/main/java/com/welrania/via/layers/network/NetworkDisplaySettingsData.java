/*
 * Holds the display options of one network layer: visibility flags, label scaling and size factors
 * as plain fields, plus link and node style groups for colour, transparency, width or size, label
 * text and font. The constructor builds two name-based attribute lookups over the layer's link and
 * node attributes and hands them to the colour and float groups, so those groups resolve attribute
 * names against the layer that owns this object. Defaults are written into each group's fixed
 * values right after the groups are created. Most fields are package-private and read or written
 * directly by other classes in the package, while a few accessors wrap them.
 */
package com.welrania.via.layers.network;

import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.utils.colors.ColorUtils;

// TODO [netview] make most of this package/private again..
public class NetworkDisplaySettingsData {
	/**
	 * Owning layer; its link and node attribute lists are what both name lookups search.
	 */
	private final NetworkLayerImpl layer;
	/**
	 * Passed to every link colour and float group; the label text and font groups take no provider
	 * at all.
	 */
	private final LinkAttributeProviderByName linkProvider;
	private final NodeAttributeProviderByName nodeProvider;

	// shared display settings
	// TODO [netview] figure out which settings are still used

	/**
	 * Controls the visibility of all nodes.
	 */
	boolean showNodes = false;
	/**
	 * Controls the visibility of link labels (all links!) unless turned off via
	 * network style data attributes.
	 */
	boolean showLinkLabels = false;
	/**
	 * Controls the visibility of node labels (all nodes!) unless turned off via
	 * network style data attributes.
	 */
	boolean showNodeLabels = false;
	boolean showLinkDirection = false;
	// link details (for nodeview)
	boolean showNodeAbsoluteSize = false;
	boolean useLinkDetails = false;

	// TODO needed? rename this mess. groups and settings!
	boolean linkLabelScaleWithZoom = false;
	boolean linkLabelScaleWithZoomUseLowerLimit = false;
	boolean nodeLabelScaleWithZoom = false;
	boolean nodeLabelScaleWithZoomUseLowerLimit = false;
	boolean combineParallelLinks = false;
	boolean collapseNodes = false;
	boolean combineOppositeLinks = false;

	// TODO [netview]
	float collapseNodesThreshold = 0;
	float linkLabelScaleWithZoomLowerLimit = 5.0f;
	float nodeLabelScaleWithZoomLowerLimit = 5.0f;

	// size
	int linkSizeFactor = 55;
	/**
	 * Returned by getNodeSize and not taken from nodeSizeGroup, so the two node size settings are
	 * independent: setNodeSize(5) leaves nodeSizeGroup.floatFixed at its default of 1.
	 */
	int nodeSizeFactor = 3;
	// TODO [netview] offset really needed?
	private int offset = 2;

	// shared defaults
	private static final int defaultLinkColor = ColorUtils.color2int(0x88, 0x88, 0x88, 0xff);
	/**
	 * These shared starting values are copied into the groups by the constructor, so changing one
	 * only affects settings objects created afterwards.
	 */
	private static final float defaultLinkTransparency = 0;
	private static final float defaultLinkWidth = 1f;

	private static final int defaultLinkLabelColor = 0xff808080;
	private static final float defaultLinkLabelTransparency = 0;
	private static final int defaultLinkLabelFontSize = 14;
	/**
	 * A null font name is stored as-is in the link label font group, and likewise for node labels
	 * below.
	 */
	private static final String defaultLinkLabelFont = null;
	// TODO [netview] default fill color/transparency

	// shared defaults
	private static final int defaultNodeColor = ColorUtils.color2int(0x88, 0x88, 0x88, 0xff);
	private static final float defaultNodeTransparency = 0;
	private static final float defaultNodeSize = 1f;

	private static final int defaultNodeLabelColor = 0xff808080;
	private static final float defaultNodeLabelTransparency = 0;
	private static final int defaultNodeLabelFontSize = 14;
	private static final String defaultNodeLabelFont = null;
	// TODO [netview] default fill color

	// link shared

	final ColorGroup linkColorGroup;
	final FloatGroup linkTransparencyGroup;
	final FloatGroup linkWidthGroup;

	// NOTE [netview] if used again, implement those aggregations!
	AggregationType linkColorAggregation = AggregationType.SUM;
	AggregationType linkTransparencyAggregation = AggregationType.SUM;
	AggregationType linkWidthAggregation = AggregationType.SUM;

	final LabelGroup linkLabelTextGroup;
	final ColorGroup linkLabelColorGroup;
	// TODO [netview] label background
	final ColorGroup linkLabelBackgroundColorGroup;
	final FloatGroup linkLabelTransparencyGroup;
	final FontGroup linkLabelFontGroup;

	// NOTE [netview] if used again, implement those aggregations!
	AggregationType linkLabelTextAggregation = AggregationType.SUM;
	AggregationType linkLabelColorAggregation = AggregationType.SUM;
	AggregationType linkLabelTransparencyAggregation = AggregationType.SUM;

	// node shared

	final ColorGroup nodeColorGroup;
	final FloatGroup nodeTransparencyGroup;
	final FloatGroup nodeSizeGroup;

	final LabelGroup nodeLabelTextGroup;
	final ColorGroup nodeLabelColorGroup;
	// TODO [netview] label background
	final ColorGroup nodeLabelBackgroundColorGroup;

	final FloatGroup nodeLabelTransparencyGroup;
	final FontGroup nodeLabelFontGroup;

	/**
	 * Order matters here: the providers are created first because every colour and float group
	 * needs one at construction, and the defaults are applied only once all groups exist.
	 */
	NetworkDisplaySettingsData(final NetworkLayerImpl layer) {
		this.layer = layer;

		// Searches the layer's link attributes linearly on every call, with no caching, so
		// attributes the layer gains later are found. A null name returns null, the first
		// attribute with an equal name wins when names repeat, and no match returns null.
		this.linkProvider = new LinkAttributeProviderByName() {
			@Override
			public LinkAttribute getAttributeByName(final String attributeName) {
				if (attributeName == null) {
					return null;
				}

				for (LinkAttribute provider : layer.getLinkAttributes()) {
					if (provider.getName().equals(attributeName)) {
						return provider;
					}
				}
				return null;
			}
		};
		// Same search as the link lookup, run over the layer's node attributes instead.
		this.nodeProvider = new NodeAttributeProviderByName() {
			@Override
			public NodeAttribute getAttributeByName(final String attributeName) {
				if (attributeName == null) {
					return null;
				}

				for (NodeAttribute provider : layer.getNodeAttributes()) {
					if (provider.getName().equals(attributeName)) {
						return provider;
					}
				}
				return null;
			}
		};

		// Link groups resolve attribute names through the link lookup, and the node groups below
		// through the node lookup.
		this.linkColorGroup = new ColorGroup(this.linkProvider);
		this.linkTransparencyGroup = new FloatGroup(this.linkProvider);
		this.linkWidthGroup = new FloatGroup(this.linkProvider);

		this.linkLabelTextGroup = new LabelGroup();
		this.linkLabelColorGroup = new ColorGroup(this.linkProvider);
		this.linkLabelBackgroundColorGroup = new ColorGroup(this.linkProvider);
		this.linkLabelTransparencyGroup = new FloatGroup(this.linkProvider);
		this.linkLabelFontGroup = new FontGroup();

		this.nodeColorGroup = new ColorGroup(this.nodeProvider);
		this.nodeTransparencyGroup = new FloatGroup(this.nodeProvider);
		this.nodeSizeGroup = new FloatGroup(this.nodeProvider);

		this.nodeLabelTextGroup = new LabelGroup();
		this.nodeLabelColorGroup = new ColorGroup(this.nodeProvider);
		this.nodeLabelBackgroundColorGroup = new ColorGroup(this.nodeProvider);
		this.nodeLabelTransparencyGroup = new FloatGroup(this.nodeProvider);
		this.nodeLabelFontGroup = new FontGroup();

		this.linkColorGroup.colorFixed = defaultLinkColor;
		this.linkTransparencyGroup.floatFixed = defaultLinkTransparency;
		this.linkWidthGroup.floatFixed = defaultLinkWidth;

		this.linkLabelColorGroup.colorFixed = defaultLinkLabelColor;
		this.linkLabelTransparencyGroup.floatFixed = defaultLinkLabelTransparency;
		this.linkLabelFontGroup.fontName = defaultLinkLabelFont;
		this.linkLabelFontGroup.fontSize = (float) defaultLinkLabelFontSize;
		// Only the two background colour groups get an explicit type here; every other group keeps
		// whatever type its own constructor sets.
		this.linkLabelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
		this.linkLabelBackgroundColorGroup.colorFixed = 0xffffffff;

		this.nodeColorGroup.colorFixed = defaultNodeColor;
		this.nodeTransparencyGroup.floatFixed = defaultNodeTransparency;
		this.nodeSizeGroup.floatFixed = defaultNodeSize;

		this.nodeLabelColorGroup.colorFixed = defaultNodeLabelColor;
		this.nodeLabelTransparencyGroup.floatFixed = defaultNodeLabelTransparency;
		this.nodeLabelFontGroup.fontName = defaultNodeLabelFont;
		this.nodeLabelFontGroup.fontSize = (float) defaultNodeLabelFontSize;
		this.nodeLabelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
		this.nodeLabelBackgroundColorGroup.colorFixed = 0xffffffff;
	}

	/**
	 * Returns the same instance on every call, the one the link groups already hold.
	 */
	public LinkAttributeProviderByName getLinkAttributeProvider() {
		return this.linkProvider;
	}

	public NodeAttributeProviderByName getNodeAttributeProvider() {
		return this.nodeProvider;
	}

	/**
	 * Narrows the inherited return type so callers get a LinkAttribute without casting.
	 */
	public static interface LinkAttributeProviderByName extends AttributeProviderByName {
		@Override
		public LinkAttribute getAttributeByName(String attributeName);
	}

	public static interface NodeAttributeProviderByName extends AttributeProviderByName {
		@Override
		public NodeAttribute getAttributeByName(String attributeName);
	}


	public boolean showNodes() {
		return showNodes;
	}

	public void showNodes(boolean value) {
		this.showNodes = value;
	}

	public int getNodeSize() {
		return nodeSizeFactor;
	}

	public void setNodeSize(int value) {
		nodeSizeFactor = value;
	}

	public int getLinkSize() {
		return linkSizeFactor;
	}

	public void setLinkSize(int value) {
		linkSizeFactor = value;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int value) {
		this.offset = value;
	}

	/**
	 * Reads the fixed colour of nodeColorGroup, which starts as defaultNodeColor; setNodeColor
	 * overwrites that value directly without touching the group's type.
	 */
	public int getNodeColor() {
		return nodeColorGroup.colorFixed;
	}

	public void setNodeColor(int value) {
		this.nodeColorGroup.colorFixed = value;
	}

}
