/*
 * Holds the display settings of one LabelLayer: label and symbol visibility, zoom-scaling flags
 * with optional lower limits, symbol rotation conventions, and selector groups for color,
 * transparency, font, size, position and symbol style. The constructor creates every group with
 * this object as its attribute provider, so a group that resolves an attribute by name goes
 * through getAttributeByName to the owning layer's attributes manager. Fixed group values are
 * seeded from the static defaults right after the groups are built. getAllSymbolStyles keeps a
 * cached copy of the available symbol painters and reloads it only when the painter registry's
 * version changes.
 */
package com.welrania.via.layers.labels;

import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.data.symbols.painters.SymbolPainterOptions;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.gui.setupdialog.panels.text.LabelPositionOptions;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * All data from the settings panel.
 */
public class LabelDisplaySettingsData implements AttributeProviderByName {

	boolean showLabel = true;
	boolean labelScaleWithZoom = false;
	boolean labelScaleWithZoomUseLowerLimit = false;
	/**
	 * Only meaningful while labelScaleWithZoomUseLowerLimit is true; both label and symbol limits
	 * start at 5.
	 */
	float labelScaleWithZoomLowerLimit = 5.0f;
	
	boolean showSymbol = true;
	boolean symbolScaleWithZoom = false;
	boolean symbolScaleWithZoomUseLowerLimit = false;
	float symbolScaleWithZoomLowerLimit = 5.0f;
	
	/**
	 * No coordinate reference system is chosen by default; getTargetCrs returns null until
	 * something assigns this package-private field.
	 */
	Preferences.KnownCrs targetCrs = null;
	// ------------------------------------------------------------------------------------------------------------------------------
	// property defaults

	// labels
	private static final LabelPosition defaultLabelPosition = LabelPosition.MIDDLE_CENTER;
	private static final int defaultLabelColor = ColorUtils.color2int(Color.RED);
	/**
	 * Transparency 0 paired with the red default color; the label font size 14 is reused below as
	 * the initial fixed label size.
	 */
	private static final float defaultLabelTransparency = 0f;
	private static final int defaultLabelFontSize  = 14;
	/**
	 * A null font name is written into the font group as its initial value.
	 */
	private static final String defaultLabelFont = null;
	
	// symbols
	private static final int defaultSymbolColor = 0xff33bbff;
	private static final float defaultSymbolTransparency = 0f;
	private static final float defaultSymbolSize = 5f;
	private static final float defaultSymbolRotation = 0f;
	
	/**
	 * Insertion-ordered cache of every symbol style, refilled by getAllSymbolStyles so callers see
	 * styles in registry order.
	 */
	private final Set<Option<SymbolPainter>> allSymbolStyles = new LinkedHashSet<>();
	/**
	 * Resolved once per class load through the painter option finder using the key "circle"; it is
	 * the default passed to symbolOptionGroup.
	 */
	private static final Option<SymbolPainter> defaultSymbolStyle = SymbolPainterOptions.getOptionFinder().getOption("circle");
	/**
	 * Starts at -1 so the first getAllSymbolStyles call reloads the cache unless the registry
	 * version itself equals -1.
	 */
	private long allSymbolsVersion = -1L;
	
	// Symbol rotation
	public enum AngleType {RADIANS, DEGREE}
	public enum ClockDirectionType {CLOCKWISE, COUNTERCLOCKWISE}
	public enum OrientationType {TWELVE, THREE, SIX, NINE}
	
	// ------------------------------------------------------------------------------------------------------------------------------

	public boolean isShowLabel() {
		return showLabel;
	}
	
	public boolean isLabelScaleWithZoom() {
		return labelScaleWithZoom;
	}

	public boolean isLabelScaleWithZoomUseLowerLimit() {
		return labelScaleWithZoomUseLowerLimit;
	}
	
	public float getLabelScaleWithZoomLowerLimit() {
		return labelScaleWithZoomLowerLimit;
	}

	public boolean isShowSymbol() {
		return showSymbol;
	}

	public boolean isSymbolScaleWithZoom() {
		return symbolScaleWithZoom;
	}

	public boolean isSymbolScaleWithZoomUseLowerLimit() {
		return symbolScaleWithZoomUseLowerLimit;
	}
	
	public float getSymbolScaleWithZoomLowerLimit() {
		return symbolScaleWithZoomLowerLimit;
	}
	
	/**
	 * Mutable holder with public fields; a new instance defaults to DEGREE, CLOCKWISE and TWELVE.
	 */
	public static class RotationSettings {
		public AngleType angleType = AngleType.DEGREE;
		public ClockDirectionType clockDirectionType = ClockDirectionType.CLOCKWISE;
		public OrientationType orientationType = OrientationType.TWELVE;
	}
	
	public RotationSettings getSymbolRotationSettings() {
		return this.symbolRotationSettings;
	}
	
	/**
	 * Delegates to the owning layer's attributes manager, so groups only see attributes currently
	 * registered on that layer. The layer must be non-null; its manager is a field initializer, so
	 * it exists even while LabelLayer's constructor is still running.
	 */
	@Override
	public Attribute getAttributeByName(String attributeName) {
		return layer.getAttributesManager().getAttributeByName(attributeName);
	}
	
	RotationSettings symbolRotationSettings=new RotationSettings();
	
	public final ColorGroup labelColorGroup;
	public final ColorGroup labelBackgroundColorGroup;
	public final FloatGroup labelTransparencyGroup;
	public final FontGroup labelFontGroup;
	public final FloatGroup labelSizeGroup;
	public final OptionGroup<LabelPosition> labelPositionGroup ;
	
	public final OptionGroup<SymbolPainter> symbolOptionGroup;
	public final ColorGroup symbolColorGroup; 
	public final FloatGroup symbolTransparencyGroup;
	public final FloatGroup symbolSizeGroup ;
	public final FloatGroup symbolRotationGroup;
	
	final LabelLayer layer;

	/**
	 * All final group fields must be assigned here; the layer passes itself before it has a
	 * dataset, so nothing here may touch label data.
	 */
	public LabelDisplaySettingsData(LabelLayer layer) {
		this.layer = layer;
		
		ConfigUtils.OptionFinder<SymbolPainter> symbolOptionFinder = SymbolPainterOptions.getOptionFinder();
		ConfigUtils.OptionIdentifier<SymbolPainter> symbolOptionIdentifier = SymbolPainterOptions.getOptionIdentifier();
		
		labelColorGroup = new ColorGroup(this);
		labelBackgroundColorGroup = new ColorGroup(this);
		labelTransparencyGroup = new FloatGroup(this);
		// Unlike the other groups, the font group is built without an attribute provider.
		labelFontGroup = new FontGroup();
		labelSizeGroup = new FloatGroup(this);
		// The label position group uses LabelPositionOptions for lookup and identification, with
		// MIDDLE_CENTER wrapped into an Option as its default.
		labelPositionGroup = new OptionGroup<LabelPosition>(this, LabelPositionOptions::findOption, LabelPositionOptions::getIdentifier, LabelPositionOptions.wrap(defaultLabelPosition));
		
		symbolOptionGroup = new OptionGroup<SymbolPainter>(this, symbolOptionFinder, symbolOptionIdentifier, defaultSymbolStyle);
		symbolColorGroup = new ColorGroup(this);
		symbolTransparencyGroup = new FloatGroup(this);
		symbolSizeGroup = new FloatGroup(this);
		symbolRotationGroup = new FloatGroup(this);
		
		labelColorGroup.colorFixed = defaultLabelColor;
		// The background starts with type NONE, while colorFixed is still seeded so a usable fixed
		// value exists if the type is later switched.
		labelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
		labelBackgroundColorGroup.colorFixed = 0xff000000;
		labelTransparencyGroup.floatFixed = defaultLabelTransparency;
		labelFontGroup.fontName = defaultLabelFont;
		labelFontGroup.fontSize = defaultLabelFontSize;
		// The fixed label size mirrors the default font size, so both start at 14.
		labelSizeGroup.floatFixed  = defaultLabelFontSize;

		symbolColorGroup.colorFixed = defaultSymbolColor;
		symbolTransparencyGroup.floatFixed = defaultSymbolTransparency;
		symbolSizeGroup.floatFixed = defaultSymbolSize;
		symbolRotationGroup.floatFixed = defaultSymbolRotation;
		
	}

	public Preferences.KnownCrs getTargetCrs() {
		return targetCrs;
	}
	/**
	 * Compares the stored version with the registry's current one; on mismatch it records the new
	 * version, clears the set and refills it from getAllAsOptions. The returned set is the cached
	 * instance itself, so a later call can change its contents.
	 */
	Collection<Option<SymbolPainter>> getAllSymbolStyles() {
		if (allSymbolsVersion!=SymbolPainterOptions.getVersion()) {
			allSymbolsVersion=SymbolPainterOptions.getVersion();
			allSymbolStyles.clear();
			allSymbolStyles.addAll(SymbolPainterOptions.getAllAsOptions());
		} 
		return allSymbolStyles;
	}

}
