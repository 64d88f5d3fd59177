/*
 * Extends the zone display settings with public fields and selector groups for relations and their
 * labels, whose defaults are set in the constructor. The groups for line style, colour,
 * transparency, width, arrow size and label properties resolve attribute names through the layer's
 * relation attributes manager. relationAttributeGroup resolves them through the OD attributes
 * manager instead. getAttributeByName searches the zone attributes first and the relation
 * attributes second. The list of relation styles is cached and rebuilt only when the version of
 * the relation painter options changes.
 */
package com.welrania.via.extensions.aggregator.odLayer;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.relations.painters.RelationPainter;
import com.welrania.via.data.relations.painters.RelationPainterOptions;
import com.welrania.via.data.relations.painters.StraightRelationPainter;
import com.welrania.via.extensions.aggregator.common.display.AbstractAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.ODDataSettings;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.RelationSettings;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.mapping.option.Option;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Display settings of the OD layer: those of the zones plus how relations between zones and
 * their labels are drawn and which relations are shown.
 */
public class ODAggregatorDisplaySettingsData extends AbstractAggregatorDisplaySettingsData<ODDataSettings> {

	public enum RelationFilter {
		ALL, TOP_RELATIONS_ABS, BOTTOM_RELATIONS_ABS, TOP_RELATIONS_REL, BOTTOM_RELATIONS_REL
	}

	public boolean showRelation = true;
	public boolean showRelationLabel = false;
	public boolean relationLabelScaleWithZoom = false;
	public boolean relationLabelScaleWithZoomUseLowerLimit = false;
	public float relationLabelScaleWithZoomLowerLimit = 5;
	public boolean showArrow = true;
	public RelationPainter.ArrowStyle arrowStyle = RelationPainter.ArrowStyle.SINGLE_FILLED;
	public boolean drawCircle = false;
	public boolean fillCircle = false;
	public float circleRadius = 5;
	public float circleWidth = 1;
	/**
	 * Colours are stored as packed ARGB ints from Color.getRGB; opaque white, for example, is
	 * 0xFFFFFFFF.
	 */
	public int circleLineColor = Color.DARK_GRAY.getRGB();
	public int circleFillColor = Color.WHITE.getRGB();
	/**
	 * false while a zone query colours the zones itself.
	 */
	public boolean zoneDrawingEnabled = true;

	public final RelationSettings relationSettings = new RelationSettings();

	/**
	 * Chooses the OD attribute whose relations are drawn; its names come from the OD attributes.
	 */
	public final FloatGroup relationAttributeGroup;
	public final OptionGroup<RelationPainter> relationOptionGroup;
	public final ColorGroup relationColorGroup;
	public final FloatGroup relationTransparencyGroup;
	public final FloatGroup relationWidthGroup;
	public final FloatGroup relationArrowSizeGroup;

	public final LabelGroup relationLabelTextGroup;
	public final ColorGroup relationLabelColorGroup;
	public final ColorGroup relationLabelBackgroundColorGroup;
	public final FloatGroup relationLabelTransparencyGroup;
	public final FontGroup relationLabelFontGroup;
	public final FloatGroup relationLabelSizeGroup;

	private final Set<Option<RelationPainter>> allRelationStyles = new LinkedHashSet<>();
	private long allRelationsVersion = -1;

	public ODAggregatorDisplaySettingsData(ODAggregatorLayer layer) {
		super(layer);
		// The lambdas query the managers on every call, so attributes added to them later are
		// still found.
		AttributeProviderByName odAttributes = name -> layer.getODAttributesManager().getAttributeByName(name);
		AttributeProviderByName relationAttributes = name -> layer.getRelationAttributesManager().getAttributeByName(name);

		// When the option finder has no "straight" option, a new StraightRelationPainter is
		// wrapped in an Option with its own name, so the style group always has a default.
		Option<RelationPainter> straight = RelationPainterOptions.getOptionFinder().getOption("straight");
		if (straight == null) {
			StraightRelationPainter painter = new StraightRelationPainter();
			straight = new Option<>(null, painter.getName(), painter);
		}

		relationAttributeGroup = new FloatGroup(odAttributes);
		// This group selects an attribute rather than a fixed number.
		relationAttributeGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
		relationOptionGroup = new OptionGroup<>(relationAttributes, RelationPainterOptions.getOptionFinder(), RelationPainterOptions.getOptionIdentifier(), straight);
		// The same straight option serves as the group's default and as its fixed value.
		relationOptionGroup.optionFixed = straight;
		relationColorGroup = new ColorGroup(relationAttributes);
		// Relations default to the colour red 0, green 90, blue 200.
		relationColorGroup.colorFixed = new Color(0, 90, 200).getRGB();
		relationTransparencyGroup = new FloatGroup(relationAttributes);
		relationTransparencyGroup.floatFixed = 0;
		relationWidthGroup = new FloatGroup(relationAttributes);
		relationWidthGroup.floatFixed = 2;
		relationArrowSizeGroup = new FloatGroup(relationAttributes);
		relationArrowSizeGroup.floatFixed = 10;

		relationLabelTextGroup = new LabelGroup();
		relationLabelColorGroup = new ColorGroup(relationAttributes);
		relationLabelColorGroup.colorFixed = Color.BLACK.getRGB();
		relationLabelBackgroundColorGroup = new ColorGroup(relationAttributes);
		// The background group starts with the NONE type; white is only the value it holds for the
		// fixed type.
		relationLabelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
		relationLabelBackgroundColorGroup.colorFixed = Color.WHITE.getRGB();
		relationLabelTransparencyGroup = new FloatGroup(relationAttributes);
		relationLabelTransparencyGroup.floatFixed = 0;
		// The text and font groups take no attribute provider, unlike the other label groups.
		relationLabelFontGroup = new FontGroup();
		relationLabelFontGroup.fontSize = 12;
		relationLabelSizeGroup = new FloatGroup(relationAttributes);
		relationLabelSizeGroup.floatFixed = 12;
	}

	@Override
	public ODAggregatorLayer getLayer() {
		// Narrows the base class's layer to the type that the constructor received.
		return (ODAggregatorLayer) layer;
	}

	/**
	 * Zone attributes first, then relation attributes.
	 */
	@Override
	public Attribute getAttributeByName(String name) {
		// On a name clash the zone attribute wins; null comes back only when neither source knows
		// the name.
		Attribute attribute = super.getAttributeByName(name);
		if (attribute == null) {
			attribute = getLayer().getRelationAttributesManager().getAttributeByName(name);
		}
		return attribute;
	}

	public void setZoneDrawingEnabled(boolean zoneDrawingEnabled) {
		this.zoneDrawingEnabled = zoneDrawingEnabled;
	}

	public Collection<Option<RelationPainter>> getAllRelationStyles() {
		// The version starts at -1, so unless the options report that same version, the first call
		// fills the set.
		if (allRelationsVersion != RelationPainterOptions.getVersion()) {
			allRelationsVersion = RelationPainterOptions.getVersion();
			// The set is cleared and refilled in place, so every call returns the same object;
			// LinkedHashSet keeps the order of getAllAsOptions and drops duplicates.
			allRelationStyles.clear();
			allRelationStyles.addAll(RelationPainterOptions.getAllAsOptions());
		}
		// The cached set itself is returned, not a copy, so a holder sees it change after the next
		// rebuild.
		return allRelationStyles;
	}
}
