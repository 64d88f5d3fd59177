/*
 * Holds the display settings of one XY layer: time, grouping and coordinate options, rotation
 * settings for symbols and charts, and one selector group per visual property of symbols, labels,
 * charts and lines. The constructor builds the groups, most with this object as their attribute
 * provider, then seeds each with fixed defaults. getAttributeByName and getAttributeIndex resolve
 * attribute names through the owning layer, and checkDataTypes drops any mapping whose numeric or
 * discrete kind no longer fits the dataset's column type. Symbol and chart style lists are cached
 * and rebuilt only when the matching painter options version changes, and symbol lookups by
 * identifier go through that cache.
 */
package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartPainterOptions;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.data.symbols.painters.SymbolPainterOptions;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.layer.attributes.XyAttribute;
import com.welrania.via.extensions.xyPlotter.layer.painters.VoronoiPainter;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.gui.setupdialog.panels.text.LabelPositionOptions;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class XyDisplaySettingsData implements AttributeProviderByName {

	/**
	 * Owning layer; it supplies the data and attributes read by checkDataTypes, getAttributeByName
	 * and getAttributeIndex.
	 */
	final XyLayer layer;

	public enum RotationPropertyType {
		DEFAULT,
		NEXTPOINT
	}

	/**
	 * Angle unit, turning direction and zero orientation for one kind of painter; symbols and
	 * charts each hold a separate instance, both starting as degrees, clockwise, TWELVE.
	 */
	public static class RotationSettings {
		public AngleType    angleType           = AngleType.DEGREE;
		public ClockDirectionType clockDirectionType  = ClockDirectionType.CLOCKWISE;
		public OrientationType orientationType    = OrientationType.TWELVE;
	}

	enum DurationType {
		FIXED,
		NEXT,
		MINIMAL,
		MAXIMAL,
		ATTRIBUTE
	}

	public enum DrawLineType {
		NONE,
		ALL,
		CURRENT
	}

	public enum AngleType {
		RADIANS,
		DEGREE
	}

	public enum ClockDirectionType {
		CLOCKWISE,
		COUNTERCLOCKWISE
	}

	public enum OrientationType {
		TWELVE,
		THREE,
		SIX,
		NINE
	}

	public enum CoordinateDisplay {
		SPATIAL,
		SCREEN
	}

	public enum ScreenDisplayOrigin {
		TOP_LEFT,
		TOP_CENTER,
		TOP_RIGHT,
		LEFT_CENTER,
		CENTER,
		RIGHT_CENTER,
		BOTTOM_LEFT,
		BOTTOM_CENTER,
		BOTTOM_RIGHT
	}

	public enum LinesDisplay {
		NONE,
		COORDINATES_LIST,
		BY_GROUP
	}


	String          groupAttributeName = null;
	String          startTimeAttributeName = null;
	String          durationAttributeName = null;
	String          endTimeAttributeName = null;
	/**
	 * Stored as an int, while getFixedDuration hands it out widened to a float.
	 */
	int             fixedDuration = 20;
	boolean         isGrouping = false;
	boolean         isTimeDependent = false;
	boolean         useDuration = false;
	boolean         interpolate = false;
	public float               drawLineStroke = 2;
	DurationType durationType = DurationType.FIXED;
	public DrawLineType drawLineType = DrawLineType.NONE;

	public RotationSettings symbolRotationSettings = new RotationSettings();
	public RotationSettings chartRotationSettings = new RotationSettings();

	public float symbolGlobalSize = 5;
	public boolean  symbolAbsoluteSize = false;
	public float symbolSizeScaleFactor = 1;

	boolean paintFill = true;
	boolean paintLine = false;
	boolean showSymbol = true;
	boolean showLabel = false;
	boolean showChart = false;
	boolean labelScaleWithZoom = false;
	boolean labelScaleWithZoomUseLowerLimit = false;
	float labelScaleWithZoomLowerLimit = 5;

	public CoordinateDisplay coordinateType = CoordinateDisplay.SPATIAL;
	ScreenDisplayOrigin screenDisplayOrigin = ScreenDisplayOrigin.CENTER;
	double offsetX = 0.0;
	double offsetY = 0.0;
	public double scaleX = 1.0;
	public double scaleY = 1.0;

	XyCoordinateInfo shownCoordinate;
	Preferences.KnownCrs targetCrs = null;

	public LinesDisplay linesDisplay = LinesDisplay.NONE;
	/**
	 * Starts null and is never assigned inside this class, so code reading it must allow for null.
	 */
	public List<XyCoordinateInfo> linesCoordinates = null;
	public final ColorGroup linesColorGroup;
	public final FloatGroup linesWidthGroup;
	public final ColorGroup linesFillColorGroup;
	public final FloatGroup linesFillTransparencyGroup;

	// cached symbol styles, rebuilt when the painter options version changes
	private final Set<Option<SymbolPainter>> allSymbolStyles = new LinkedHashSet<>();
	/**
	 * The start value of -1 makes the first getAllSymbolStyles call build the cache, unless the
	 * options version itself is -1.
	 */
	private long allSymbolsVersion = -1;
	/**
	 * Resolved once when the class is initialised; it is both the symbol option group's default
	 * and the fallback result of findSymbolPainter.
	 */
	private static final Option<SymbolPainter> defaultSymbolStyle = SymbolPainterOptions.getOptionFinder().getOption("circle");
	private static final LabelPosition defaultLabelPosition = LabelPosition.TOP_CENTER;

	private static final int defaultSymbolColor = ColorUtils.color2int(Color.RED);
	private static final float defaultSymbolTransparency = 0;
	private static final float defaultSymbolSize = 1;
	private static final float defaultSymbolRotation = 0;

	private static final int defaultLabelColor = ColorUtils.color2int(Color.RED);
	private static final float defaultLabelTransparency = 0;
	private static final int defaultLabelFontSize = 14;
	private static final String defaultLabelFont = null;

	private static final int defaultLineColor = Color.YELLOW.getRGB();
	private static final float defaultLineWidth = 1;
	private static final int defaultLineFillColor = (new Color(255, 255, 127)).getRGB();
	private static final float defaultLineFillTransparency = 0;

	private final Set<Option<ChartPainter>> allChartStyles = new LinkedHashSet<>();
	/**
	 * Chart counterpart of the symbol style cache, with the same -1 start value forcing the first
	 * call to build it.
	 */
	private long allChartsVersion = -1;
	private static final Option<ChartPainter> defaultChartStyle = ChartPainterOptions.getOptionFinder().getOption("pie");

	private static final float defaultChartTransparency = 0;
	private static final float defaultChartSize = 1;
	private static final float defaultChartRotation = 0;

	public RotationPropertyType symbolRotationType = RotationPropertyType.DEFAULT;

	public final OptionGroup<SymbolPainter> symbolOptionGroup;
	public final ColorGroup symbolColorGroup;
	public final FloatGroup symbolTransparencyGroup;
	public final FloatGroup symbolSizeGroup;
	public final FloatGroup symbolRotationGroup;

	public final LabelGroup labelTextGroup;
	public final ColorGroup labelColorGroup;
	public final ColorGroup labelBackgroundColorGroup;
	public final FloatGroup labelTransparencyGroup;
	public final FontGroup labelFontGroup;
	public final FloatGroup labelSizeGroup;
	public final OptionGroup<LabelPosition> labelPositionGroup;

	public final AttributesGroup chartColorGroup;
	public final OptionGroup<ChartPainter> chartOptionGroup;
	public final FloatGroup chartTransparencyGroup;
	public final FloatGroup chartSizeGroup;
	public final FloatGroup chartRotationGroup;

	/**
	 * Starts as a fresh ChartRange and can be swapped for another object through setChartRange.
	 */
	private ChartRange chartRange = new ChartRange();

	/**
	 * Groups are created before any default is written, because the defaults go into their fixed
	 * fields; field initialisers such as the style caches have already run by now, so the symbol
	 * finder passed below can be called at once.
	 */
	public XyDisplaySettingsData(final XyLayer layer) {
		this.layer = layer;

		// Symbol options resolve through findSymbolPainter and therefore through the cached list
		// that includes the Voronoi style, while chart options use the ChartPainterOptions finder
		// directly without the local cache.
		final ConfigUtils.OptionFinder<SymbolPainter> optionFinder = this::findSymbolPainter;
		// Identifies an option by its painter's identifier, the same key findSymbolPainter
		// compares, so a stored identifier maps back to an equal-identifier option.
		final ConfigUtils.OptionIdentifier<SymbolPainter> optionIdentifier = o -> o.get().getIdentifier();
		final ConfigUtils.OptionFinder<ChartPainter> chartOptionFinder = ChartPainterOptions.getOptionFinder();
		final ConfigUtils.OptionIdentifier<ChartPainter> chartOptionIdentifier = ChartPainterOptions.getOptionIdentifier();

		symbolOptionGroup = new OptionGroup<>(this, optionFinder, optionIdentifier, defaultSymbolStyle);
		symbolColorGroup = new ColorGroup(this);
		symbolTransparencyGroup = new FloatGroup(this);
		symbolSizeGroup = new FloatGroup(this);
		symbolRotationGroup = new FloatGroup(this);

		// The label text group, the font group and the chart color attributes group are built
		// without a provider.
		labelTextGroup = new LabelGroup();
		labelColorGroup = new ColorGroup(this);
		labelBackgroundColorGroup = new ColorGroup(this);
		labelTransparencyGroup = new FloatGroup(this);
		labelFontGroup = new FontGroup();
		labelSizeGroup = new FloatGroup(this);
		labelPositionGroup = new OptionGroup<>(this, LabelPositionOptions::findOption, LabelPositionOptions::getIdentifier, LabelPositionOptions.wrap(defaultLabelPosition));

		chartOptionGroup = new OptionGroup<>(this, chartOptionFinder, chartOptionIdentifier, defaultChartStyle);
		chartColorGroup = new AttributesGroup();
		chartTransparencyGroup = new FloatGroup(this);
		chartSizeGroup = new FloatGroup(this);
		chartRotationGroup = new FloatGroup(this);

		linesColorGroup = new ColorGroup(this);
		linesWidthGroup = new FloatGroup(this);
		linesFillColorGroup = new ColorGroup(this);
		linesFillTransparencyGroup = new FloatGroup(this);

		// Seeds each group's fixed value: red symbols at size 1 with zero transparency and zero
		// rotation.
		symbolColorGroup.colorFixed = defaultSymbolColor;
		symbolTransparencyGroup.floatFixed = defaultSymbolTransparency;
		symbolSizeGroup.floatFixed = defaultSymbolSize;
		symbolRotationGroup.floatFixed = defaultSymbolRotation;

		labelColorGroup.colorFixed = defaultLabelColor;
		// The label background starts with type NONE, with black preset as its fixed color.
		labelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
		labelBackgroundColorGroup.colorFixed = Color.BLACK.getRGB();
		labelTransparencyGroup.floatFixed = defaultLabelTransparency;
		labelFontGroup.fontName = defaultLabelFont;
		labelFontGroup.fontSize = defaultLabelFontSize;
		// Label size starts at the same value as the default font size, 14, so both groups agree
		// at first.
		labelSizeGroup.floatFixed = defaultLabelFontSize;

		symbolOptionGroup.optionFixed = defaultSymbolStyle;
		symbolColorGroup.colorFixed = defaultSymbolColor;
		symbolTransparencyGroup.floatFixed = defaultSymbolTransparency;
		symbolSizeGroup.floatFixed = defaultSymbolSize;

		chartTransparencyGroup.floatFixed = defaultChartTransparency;
		chartSizeGroup.floatFixed = defaultChartSize;
		chartRotationGroup.floatFixed = defaultChartRotation;

		// Lines start yellow at width 1, with a pale yellow fill at zero transparency.
		linesColorGroup.colorFixed = defaultLineColor;
		linesWidthGroup.floatFixed = defaultLineWidth;
		linesFillColorGroup.colorFixed = defaultLineFillColor;
		linesFillTransparencyGroup.floatFixed = defaultLineFillTransparency;

	}



	/**
	 * For each attribute name in the layer data, the attribute counts as non-numeric when it has
	 * no index or its column class is not double-compatible. Non-numeric attributes lose any
	 * numeric mapping in the symbol, label and chart groups, numeric ones lose any discrete
	 * mapping there, so each kept mapping matches its column kind. Example: for a Double column
	 * named speed, a DiscreteColorMapping in symbolColorGroup is removed while a
	 * NumericColorMapping there stays.
	 */
	void checkDataTypes()
	{
		for (final String attribute : layer.data.getAttributeNames()) {
			final int idx = layer.data.getAttributeIndex(attribute);

			// A negative index counts as non-numeric, so an attribute the data cannot locate loses
			// its numeric mappings here.
			if (idx < 0 || !DoubleUtils.isDoubleCompatibleClass(layer.data.getAttributeTypes().get(idx))) {
				if (symbolOptionGroup.optionMappings.get(attribute) instanceof NumericOptionMapping)
					symbolOptionGroup.optionMappings.remove(attribute);
				if (symbolColorGroup.colorMappings.get(attribute) instanceof NumericColorMapping)
					symbolColorGroup.colorMappings.remove(attribute);
				if (symbolTransparencyGroup.floatMappings.get(attribute) instanceof NumericFloatMapping)
					symbolTransparencyGroup.floatMappings.remove(attribute);
				if (symbolSizeGroup.floatMappings.get(attribute) instanceof NumericFloatMapping)
					symbolSizeGroup.floatMappings.remove(attribute);
				if (symbolRotationGroup.floatMappings.get(attribute) instanceof NumericFloatMapping)
					symbolRotationGroup.floatMappings.remove(attribute);

				if (labelSizeGroup.floatMappings.get(attribute) instanceof NumericFloatMapping)
					labelSizeGroup.floatMappings.remove(attribute);
				if (labelColorGroup.colorMappings.get(attribute) instanceof NumericColorMapping)
					labelColorGroup.colorMappings.remove(attribute);
				if (labelTransparencyGroup.floatMappings.get(attribute) instanceof NumericFloatMapping)
					labelTransparencyGroup.floatMappings.remove(attribute);

				if (chartTransparencyGroup.floatMappings.get(attribute) instanceof NumericFloatMapping)
					chartTransparencyGroup.floatMappings.remove(attribute);
				if (chartSizeGroup.floatMappings.get(attribute) instanceof NumericFloatMapping)
					chartSizeGroup.floatMappings.remove(attribute);
				if (chartRotationGroup.floatMappings.get(attribute) instanceof NumericFloatMapping)
					chartRotationGroup.floatMappings.remove(attribute);

				// The lines color group uses the opposite test: for a non-numeric column it keeps
				// only a discrete mapping and removes anything else.
				if (!(linesColorGroup.colorMappings.get(attribute) instanceof DiscreteColorMapping))
					linesColorGroup.colorMappings.remove(attribute);
			}
			else
			{
				// Numeric column: the same groups now drop discrete mappings, leaving numeric ones
				// in place.
				if (symbolOptionGroup.optionMappings.get(attribute) instanceof DiscreteOptionMapping)
					symbolOptionGroup.optionMappings.remove(attribute);
				if (symbolColorGroup.colorMappings.get(attribute) instanceof DiscreteColorMapping)
					symbolColorGroup.colorMappings.remove(attribute);
				if (symbolTransparencyGroup.floatMappings.get(attribute) instanceof DiscreteFloatMapping)
					symbolTransparencyGroup.floatMappings.remove(attribute);
				if (symbolSizeGroup.floatMappings.get(attribute) instanceof DiscreteFloatMapping)
					symbolSizeGroup.floatMappings.remove(attribute);
				if (symbolRotationGroup.floatMappings.get(attribute) instanceof DiscreteFloatMapping)
					symbolRotationGroup.floatMappings.remove(attribute);

				if (labelSizeGroup.floatMappings.get(attribute) instanceof DiscreteFloatMapping)
					labelSizeGroup.floatMappings.remove(attribute);
				if (labelColorGroup.colorMappings.get(attribute) instanceof DiscreteColorMapping)
					labelColorGroup.colorMappings.remove(attribute);
				if (labelTransparencyGroup.floatMappings.get(attribute) instanceof DiscreteFloatMapping)
					labelTransparencyGroup.floatMappings.remove(attribute);

				if (chartSizeGroup.floatMappings.get(attribute) instanceof DiscreteFloatMapping)
					chartSizeGroup.floatMappings.remove(attribute);
				if (chartTransparencyGroup.floatMappings.get(attribute) instanceof DiscreteFloatMapping)
					chartTransparencyGroup.floatMappings.remove(attribute);
				if (chartRotationGroup.floatMappings.get(attribute) instanceof DiscreteFloatMapping)
					chartRotationGroup.floatMappings.remove(attribute);

				// For a numeric column the lines color group keeps only a numeric mapping.
				if (!(linesColorGroup.colorMappings.get(attribute) instanceof NumericColorMapping))
					linesColorGroup.colorMappings.remove(attribute);
			}
		}
	}

	/**
	 * Implements the provider lookup by delegating to the layer's attribute set, so every name is
	 * resolved against the layer's current attributes.
	 */
	@Override
	public XyAttribute getAttributeByName(final String attribute) {
		return layer.attributes().getAttributeByName(attribute);
	}

	/**
	 * Returns the cached set itself rather than a copy, so its contents change under callers on
	 * the next rebuild. On a version change the registered symbol options are reloaded and a newly
	 * built Voronoi option is appended, which leaves it last in the insertion-ordered set.
	 */
	Collection<Option<SymbolPainter>> getAllSymbolStyles() {
		// re-evaluate only on version change
		if (allSymbolsVersion != SymbolPainterOptions.getVersion()) {
			allSymbolsVersion = SymbolPainterOptions.getVersion();
			allSymbolStyles.clear();
			allSymbolStyles.addAll(SymbolPainterOptions.getAllAsOptions());

			final VoronoiPainter voronoi = new VoronoiPainter();
			final Option<SymbolPainter> voronoiOption = new Option<>(voronoi.getIcon(), voronoi.getName(), voronoi);
			allSymbolStyles.add(voronoiOption);
		}
		return allSymbolStyles;
	}



	/**
	 * Same version-checked cache as getAllSymbolStyles, holding only the registered chart options
	 * with no extra entry appended.
	 */
	Collection<Option<ChartPainter>> getAllChartStyles() {
		// re-evaluate only on version change
		if (allChartsVersion != ChartPainterOptions.getVersion()) {
			allChartsVersion = ChartPainterOptions.getVersion();
			allChartStyles.clear();
			allChartStyles.addAll(ChartPainterOptions.getAllAsOptions());
		}
		return allChartStyles;
	}

	Option<SymbolPainter> getDefaultDataPainter() {
		return defaultSymbolStyle;
	}

	/**
	 * Scans the cached styles in insertion order and returns the first whose painter identifier
	 * equals the argument; an identifier that no option has, or null, falls through to
	 * defaultSymbolStyle.
	 */
	Option<SymbolPainter> findSymbolPainter(final String identifier) {
		final Collection<Option<SymbolPainter>> allOptions = getAllSymbolStyles();
		for (final Option<SymbolPainter> o : allOptions) {
			if (o.get().getIdentifier().equals(identifier))
				return o;
		}
		return defaultSymbolStyle;
	}

	/**
	 * Asks the dataset returned by layer.getDataset() for the column index of the name.
	 */
	public int getAttributeIndex(final String attribute) {
		return layer.getDataset().getAttributeIndex(attribute);
	}

	@SuppressWarnings("unused")
	public String getStartTimeAttributeName() {
		return startTimeAttributeName;
	}

	@SuppressWarnings("unused")
	public String getEndTimeAttributeName() {
		return endTimeAttributeName;
	}

	@SuppressWarnings("unused")
	public String getDurationAttributeName() {
		return durationAttributeName;
	}

	@SuppressWarnings("unused")
	public boolean isTimeDependent() {
		return isTimeDependent;
	}

	@SuppressWarnings("unused")
	public boolean isUseDuration() {
		return useDuration;
	}

	@SuppressWarnings("unused")
	public float getFixedDuration() {
		return fixedDuration;
	}

	public String getGroupAttributeName() {
		return groupAttributeName;
	}

	public boolean isGrouping() {
		return isGrouping;
	}

	@SuppressWarnings("unused")
	public boolean isPaintFill() {
		return paintFill;
	}

	@SuppressWarnings("unused")
	public boolean isPaintLine() {
		return paintLine;
	}

	@SuppressWarnings("unused")
	public boolean isShowSymbol() {
		return showSymbol;
	}

	@SuppressWarnings("unused")
	public boolean isShowLabel() {
		return showLabel;
	}

	@SuppressWarnings("unused")
	public boolean isShowChart() {
		return showChart;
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

	public boolean isInterpolate() {
		return interpolate;
	}

	public void setShownCoordinate(final XyCoordinateInfo shownCoordinate) {
		this.shownCoordinate = shownCoordinate;
	}

	/**
	 * Starts null until setShownCoordinate assigns it.
	 */
	public XyCoordinateInfo getShownCoordinate() {
		return shownCoordinate;
	}

	public Preferences.KnownCrs getTargetCrs() {
		return targetCrs;
	}

	public ChartRange getChartRange() {
		return chartRange;
	}

	/**
	 * Replaces the range object; getChartRange then returns this same reference.
	 */
	public void setChartRange(final ChartRange chartRange) {
		this.chartRange = chartRange;
	}
}
