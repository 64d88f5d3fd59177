/*
 * Holds the display settings of a transit schedule layer for stops, stop labels, stop areas and
 * charts, and serves as the attribute provider for its setting groups. The constructor builds
 * every group, bound to this object where the group takes one, and then writes their fixed
 * defaults. Stop areas are driven in two steps: setStopAreaGenerationMethod picks the method and
 * tolerance and refreshes the provider, and createStopAreas groups stop facilities into areas and
 * places each area at the mean of its stops. The list of chart styles is cached and rebuilt only
 * when the chart painter version changes.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartPainterOptions;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaGenerationMethod;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.mapping.option.Option;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

public abstract class AbstractDisplaySettingsData implements AttributeProviderByName {
	enum AngleType {RADIANS, DEGREE}
	enum ClockDirectionType {CLOCKWISE, COUNTERCLOCKWISE}
	enum OrientationType {TWELVE, THREE, SIX, NINE}

	/**
	 * Rotation defaults to degrees, counted clockwise from the twelve o'clock position.
	 */
	static class RotationSettings {
		AngleType angleType = AngleType.DEGREE;
		ClockDirectionType clockDirectionType = ClockDirectionType.CLOCKWISE;
		OrientationType orientationType = OrientationType.TWELVE;
	}

	@FunctionalInterface
	public static interface AttributeDoubleValueProviderFunction<S> {
		/**
		 * Returns the numeric value of the given attribute for one data object at time t.
		 */
		double apply(Attribute attribute, S dataObject, float t);
	}
	@FunctionalInterface
	public static interface AttributeStringValueProviderFunction<S> {
		/**
		 * Returns the text value of the given attribute for one data object at time t.
		 */
		String apply(Attribute attribute, S dataObject, float t);

	}

	// Attributes for drawing configuration
	private final int defaultStopColor = Color.BLUE.getRGB();
	private final float defaultStopTransparency = 0f;
	private final float defaultStopSize = 1;
	private final int defaultStopLabelColor = Color.GRAY.getRGB();
	private final float defaultStopLabelTransparency = 0f;
	private final int defaultStopLabelFontSize = 14;
	private final String defaultStopLabelFont = null;
	private static final float defaultChartTransparency = 0f;
	private static final float defaultChartSize = 1f;
	private static final float defaultChartRotation = 0f;

	// Stops
	float stopGlobalSize = 5;
	boolean stopAbsoluteSize = false;
	float stopSizeScaleFactor = 1;
	boolean showStops = true;
	final ColorGroup stopColorGroup;
	final FloatGroup stopTransparencyGroup;
	final FloatGroup stopSizeGroup;

	// Stop Labels
	boolean showStopLabels = false;
	final LabelGroup stopLabelTextGroup;
	final ColorGroup stopLabelColorGroup;
	final ColorGroup stopLabelBackgroundColorGroup;
	final FloatGroup stopLabelTransparencyGroup;
	final FontGroup stopLabelFontGroup;

	boolean labelScaleWithZoom = false;
	boolean labelScaleWithZoomUseLowerLimit = false;
	float labelScaleWithZoomLowerLimit = 5;

	// Stop Areas
	boolean useStopAreas = false;
	StopAreaGenerationMethod stopAreaGenerationMethod = StopAreaGenerationMethod.COORDINATE;
	double stopAreaCoordinateTolerance = 0.1;
	/**
	 * Stays null until createStopAreas runs, and is set back to null whenever the generation
	 * method or tolerance changes.
	 */
	Collection<StopArea> stopAreas = null;
	/**
	 * Maps a generation method to its provider; createStopAreas accepts a null result and then
	 * builds no areas.
	 */
	final Function<StopAreaGenerationMethod, StopAreaProvider> stopAreaProviderFunction;
	/**
	 * Null until setStopAreaGenerationMethod or createStopAreas assigns it.
	 */
	StopAreaProvider stopAreaProvider = null;

	// Charts
	RotationSettings chartRotationSettings = new RotationSettings();
	boolean showCharts = false;

	final AttributesGroup chartColorGroup;
	final OptionGroup<ChartPainter> chartOptionGroup;
	final FloatGroup chartTransparencyGroup;
	final FloatGroup chartSizeGroup;
	final FloatGroup chartRotationGroup;

	public AbstractDisplaySettingsData(Function<StopAreaGenerationMethod, StopAreaProvider> stopAreaProviderFunction) {
		this.stopAreaProviderFunction = stopAreaProviderFunction;

		ConfigUtils.OptionFinder<ChartPainter> chartOptionFinder = ChartPainterOptions.getOptionFinder();
		ConfigUtils.OptionIdentifier<ChartPainter> chartOptionIdentifier = ChartPainterOptions.getOptionIdentifier();

		stopColorGroup = new ColorGroup(this);
		stopTransparencyGroup = new FloatGroup(this);
		stopSizeGroup = new FloatGroup(this);
		stopLabelTextGroup = new LabelGroup();
		stopLabelColorGroup = new ColorGroup(this);
		stopLabelBackgroundColorGroup = new ColorGroup(this);
		stopLabelTransparencyGroup = new FloatGroup(this);
		stopLabelFontGroup = new FontGroup();
		// getDefaultChartStyle is called here, before the subclass constructor body runs, so
		// implementations must not depend on subclass fields.
		chartOptionGroup = new OptionGroup<>(this, chartOptionFinder, chartOptionIdentifier, getDefaultChartStyle());
		chartColorGroup = new AttributesGroup();
		chartTransparencyGroup = new FloatGroup(this);
		chartSizeGroup = new FloatGroup(this);
		chartRotationGroup = new FloatGroup(this);

		// Set defaults of config atributes
		stopColorGroup.colorFixed = defaultStopColor;
		stopTransparencyGroup.floatFixed = defaultStopTransparency;
		stopSizeGroup.floatFixed = defaultStopSize;
		stopLabelColorGroup.colorFixed = defaultStopLabelColor;
		stopLabelBackgroundColorGroup.colorFixed = Color.WHITE.getRGB();
		// The background selector starts at NONE, so white is only the stored fixed value and is
		// not in use at first.
		stopLabelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
		stopLabelTransparencyGroup.floatFixed = defaultStopLabelTransparency;
		stopLabelFontGroup.fontName = defaultStopLabelFont;
		stopLabelFontGroup.fontSize = defaultStopLabelFontSize;
		chartTransparencyGroup.floatFixed = defaultChartTransparency;
		chartSizeGroup.floatFixed = defaultChartSize;
		chartRotationGroup.floatFixed = defaultChartRotation;
	}


	private ChartRange chartRange = new ChartRange();
	public ChartRange getChartRange() {
		return chartRange;
	}

	public void setChartRange(ChartRange chartRange) {
		this.chartRange = chartRange;
	}

	public void setUseStopAreas(boolean useStopAreas) {
		this.useStopAreas = useStopAreas;
	}

	public boolean useStopAreas() {
		return useStopAreas;
	}

	public StopAreaGenerationMethod getStopAreaGenerationMethod() {
		return stopAreaGenerationMethod;
	}

	public StopAreaProvider getStopAreaProvider() {
		return stopAreaProvider;
	}

	public double getStopAreaCoordinateTolerance() {
		return stopAreaCoordinateTolerance;
	}

	public Collection<StopArea> getStopAreas() {
		return stopAreas;
	}

	/**
	 * Asks the function for a fresh provider instead of using the stored one, and stores that
	 * provider afterwards; if the provider is null the result is an empty set, not null.
	 */
	public void createStopAreas(Iterable<TransitStopFacility> stopFacilities) {
		Set<StopArea> stopAreas = new HashSet<>();

		StopAreaProvider provider = this.stopAreaProviderFunction.apply(this.stopAreaGenerationMethod);
		if (provider != null) {
			for (TransitStopFacility f: stopFacilities) {
				StopArea area = provider.getStopArea(f);
				// The set merges facilities whose provider returns equal areas, so each area
				// appears once.
				stopAreas.add(area);
			}
		}

		// calculate the average coordinate of the stops of each stop area
		for (StopArea area: stopAreas) {
			double x = 0;
			double y = 0;
			int cnt = 0;
			for (TransitStopFacility f: area.getStops()) {
				cnt++;
				x += f.getCoord().getX();
				y += f.getCoord().getY();
			}
			area.setX(x/cnt);
			area.setY(y/cnt);
			if (area.getId() == null) {
				// An area without an id takes the id of its first stop.
				area.setId(area.getStops().get(0).getId());
			}
		}

		// Both fields are assigned only after every area has its position, so readers never see
		// half-built areas.
		this.stopAreaProvider = provider;
		this.stopAreas = stopAreas;
	}

	public void setStopAreaGenerationMethod(StopAreaGenerationMethod method, double tolerance) {
		// The provider is refreshed if none exists yet, even when nothing changed.
		boolean updateProvider = stopAreaProvider == null;
		// Doubles are compared exactly, and any change also discards the built areas, so
		// createStopAreas must run again.
		if (stopAreaGenerationMethod != method || stopAreaCoordinateTolerance != tolerance) {
			stopAreaGenerationMethod = method;
			stopAreaCoordinateTolerance = tolerance;
			stopAreas = null;
			updateProvider = true;
		}
		if (updateProvider) {
			stopAreaProvider = stopAreaProviderFunction.apply(stopAreaGenerationMethod);
		}
	}

	/**
	 * A LinkedHashSet keeps the style order from ChartPainterOptions, and the same set is returned
	 * and refilled in place.
	 */
	private final Set<Option<ChartPainter>> allChartStyles = new LinkedHashSet<>();
	/**
	 * Starting at -1 forces a fill on the first call.
	 */
	private long allChartsVersion = -1;

	Collection<Option<ChartPainter>> getAllChartStyles() {
		if (allChartsVersion != ChartPainterOptions.getVersion()) {
			allChartsVersion = ChartPainterOptions.getVersion();
			allChartStyles.clear();
			allChartStyles.addAll(ChartPainterOptions.getAllAsOptions());
		}
		return allChartStyles;
	}
	
	/**
	 * Supplies the initial chart style; it is called during construction.
	 */
	abstract Option<ChartPainter> getDefaultChartStyle();
}
