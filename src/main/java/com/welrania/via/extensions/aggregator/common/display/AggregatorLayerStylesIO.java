/*
 * Saves an aggregator layer's display settings into a config group and loads them back.
 * storeConfiguration and loadConfiguration wrap saveStyle and loadStyle under a group named style.
 * Those methods write the plain flags and values first, then one subgroup per display group,
 * paired by index from groupNames and groups. Last comes one subgroup per data source, with its
 * filters. The parts of a data source that depend on the layer type go through the
 * LayerStylesHandler, which on load also creates each data source object and adds it to the
 * layer's settings.
 */
package com.welrania.via.extensions.aggregator.common.display;

import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.common.AbstractDataSettings;
import com.welrania.via.extensions.aggregator.common.Filter;
import com.welrania.via.extensions.aggregator.common.Method;
import com.welrania.via.extensions.aggregator.common.NumericOperation;
import com.welrania.via.extensions.aggregator.common.TextualOperation;
import com.welrania.via.gui.setupdialog.group.SetupDialogGroup;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

import java.util.UUID;

/**
 * Reads and writes the style of an aggregator layer: zone style, data sources and the display
 * groups. What differs between the layer types is handed to a LayerStylesHandler.
 */
public class AggregatorLayerStylesIO {

	/**
	 * The layer type specific part of the data sources.
	 */
	public interface LayerStylesHandler {
		/**
		 * Sets the provider named in the data group.
		 */
		void loadProvider(Group data, AbstractDataSettings<?> dataSettings);

		void addOrUpdateDataSettings(AbstractDataSettings<?> dataSettings);

		/**
		 * Called once for each data group in loadStyle, to get the object that is then filled and
		 * passed to the other handler methods.
		 */
		AbstractDataSettings<?> createDataSettings();

		void loadDataSettings(Group data, AbstractDataSettings<?> dataSettings);

		void saveDataSettings(Group data, AbstractDataSettings<?> dataSettings);
	}

	/**
	 * Writes into a new group named style, which is the group loadConfiguration reads back.
	 */
	public static void storeConfiguration(Group config, AbstractAggregatorLayer<?> layer, LayerStylesHandler stylesHandler) {
		saveStyle(config.addGroup("style"), layer, stylesHandler);
	}

	public static void loadConfiguration(Group config, AbstractAggregatorLayer<?> layer, LayerStylesHandler stylesHandler) {
		// A missing style element, or one that isn't a group, leaves the layer's settings
		// untouched.
		Element style = config.get("style");
		if (style instanceof Group) {
			loadStyle((Group) style, layer, stylesHandler);
		}
	}

	public static void saveStyle(Group style, AbstractAggregatorLayer<?> layer, LayerStylesHandler stylesHandler) {
		AbstractAggregatorDisplaySettingsData<?> d = layer.getDisplaySettingsData();
		// zoneStyleName is left out when null; on load, the current value is then kept.
		if (d.zoneStyleName != null) {
			style.addParam("zoneStyleName", d.zoneStyleName);
		}
		style.addParam("zoneGridSize", d.zoneGridSize);
		style.addParam("includeEmptyZones", d.includeEmptyZones);
		style.addParam("valueForEmptyZones", d.valueForEmptyZones);
		style.addParam("showZone", d.showZone);
		style.addParam("showSymbol", d.showSymbol);
		style.addParam("showChart", d.showChart);
		style.addParam("showLabel", d.showLabel);
		style.addParam("labelScaleWithZoom", d.labelScaleWithZoom);
		style.addParam("labelScaleWithZoomUseLowerLimit", d.labelScaleWithZoomUseLowerLimit);
		style.addParam("labelScaleWithZoomLowerLimit", d.labelScaleWithZoomLowerLimit);
		// Angle types are stored by their enum name.
		style.addParam("symbolAngleType", d.symbolRotationSettings.angleType.name());
		style.addParam("chartAngleType", d.chartRotationSettings.angleType.name());

		// groupNames and groups must list the same groups in the same order, because index i pairs
		// a subgroup name with the settings group stored under it, both here and in loadStyle.
		String[] names = groupNames();
		SetupDialogGroup[] groups = groups(d);
		for (int i = 0; i < names.length; i++) {
			groups[i].saveStyle(style.addGroup(names[i]));
		}

		// Data sources are stored as data0, data1 and so on; the common fields are written first,
		// then the handler adds its own.
		Group dataGroup = style.addGroup("data");
		int i = 0;
		for (AbstractDataSettings<?> dataSettings : d.getDataSettings()) {
			Group data = dataGroup.addGroup("data" + i++);
			saveDataSettings(data, dataSettings);
			stylesHandler.saveDataSettings(data, dataSettings);
		}
	}

	/**
	 * Values missing from the style keep their current setting; data sources are added, or
	 * replace the one with the same uuid.
	 */
	public static void loadStyle(Group style, AbstractAggregatorLayer<?> layer, LayerStylesHandler stylesHandler) {
		AbstractAggregatorDisplaySettingsData<?> d = layer.getDisplaySettingsData();
		d.zoneStyleName = style.getParamValue("zoneStyleName", d.zoneStyleName);
		d.zoneGridSize = style.getDoubleParamValue("zoneGridSize", d.zoneGridSize);
		d.includeEmptyZones = style.getBooleanParamValue("includeEmptyZones", d.includeEmptyZones);
		d.valueForEmptyZones = style.getDoubleParamValue("valueForEmptyZones", d.valueForEmptyZones);
		d.showZone = style.getBooleanParamValue("showZone", d.showZone);
		d.showSymbol = style.getBooleanParamValue("showSymbol", d.showSymbol);
		d.showChart = style.getBooleanParamValue("showChart", d.showChart);
		d.showLabel = style.getBooleanParamValue("showLabel", d.showLabel);
		d.labelScaleWithZoom = style.getBooleanParamValue("labelScaleWithZoom", d.labelScaleWithZoom);
		d.labelScaleWithZoomUseLowerLimit = style.getBooleanParamValue("labelScaleWithZoomUseLowerLimit", d.labelScaleWithZoomUseLowerLimit);
		d.labelScaleWithZoomLowerLimit = style.getFloatParamValue("labelScaleWithZoomLowerLimit", d.labelScaleWithZoomLowerLimit);
		// A missing key keeps the current angle type; a stored name that isn't an AngleType makes
		// valueOf throw IllegalArgumentException.
		d.symbolRotationSettings.angleType = AbstractAggregatorDisplaySettingsData.AngleType.valueOf(
				style.getParamValue("symbolAngleType", d.symbolRotationSettings.angleType.name()));
		d.chartRotationSettings.angleType = AbstractAggregatorDisplaySettingsData.AngleType.valueOf(
				style.getParamValue("chartAngleType", d.chartRotationSettings.angleType.name()));

		String[] names = groupNames();
		SetupDialogGroup[] groups = groups(d);
		for (int i = 0; i < names.length; i++) {
			Element e = style.get(names[i]);
			// A missing subgroup leaves that display group as it is.
			if (e instanceof Group) {
				groups[i].loadStyle((Group) e);
			}
		}

		Element dataGroup = style.get("data");
		if (dataGroup instanceof Group) {
			// Every group inside data is read, whatever its name; elements that aren't groups are
			// skipped.
			for (Element e : ((Group) dataGroup).getAllElements()) {
				if (!(e instanceof Group)) {
					continue;
				}
				Group data = (Group) e;
				// The order matters: a new settings object gets the common fields, then its
				// provider, then the handler's fields, and only then is it added or used to update
				// an existing source.
				AbstractDataSettings<?> dataSettings = stylesHandler.createDataSettings();
				loadDataSettings(data, dataSettings);
				stylesHandler.loadProvider(data, dataSettings);
				stylesHandler.loadDataSettings(data, dataSettings);
				stylesHandler.addOrUpdateDataSettings(dataSettings);
			}
		}
		// Bumped once per load, even when no data group was present.
		d.incDataVersionOffset(1);
	}

	private static String[] groupNames() {
		return new String[] {"zoneColorGroup", "zoneTransparencyGroup", "zoneLineColorGroup", "zoneLineWidthGroup",
				"symbolOptionGroup", "symbolColorGroup", "symbolTransparencyGroup", "symbolSizeGroup", "symbolRotationGroup",
				"chartOptionGroup", "chartColorGroup", "chartTransparencyGroup", "chartSizeGroup", "chartRotationGroup",
				"labelTextGroup", "labelColorGroup", "labelBackgroundColorGroup", "labelTransparencyGroup", "labelFontGroup",
				"labelSizeGroup", "labelPositionGroup"};
	}

	private static SetupDialogGroup[] groups(AbstractAggregatorDisplaySettingsData<?> d) {
		return new SetupDialogGroup[] {d.zoneColorGroup, d.zoneTransparencyGroup, d.zoneLineColorGroup, d.zoneLineWidthGroup,
				d.symbolOptionGroup, d.symbolColorGroup, d.symbolTransparencyGroup, d.symbolSizeGroup, d.symbolRotationGroup,
				d.chartOptionGroup, d.chartColorGroup, d.chartTransparencyGroup, d.chartSizeGroup, d.chartRotationGroup,
				d.labelTextGroup, d.labelColorGroup, d.labelBackgroundColorGroup, d.labelTransparencyGroup, d.labelFontGroup,
				d.labelSizeGroup, d.labelPositionGroup};
	}

	/**
	 * The provider is stored by its name only; on load, loadProvider is given the group to resolve
	 * it from.
	 */
	private static void saveDataSettings(Group data, AbstractDataSettings<?> s) {
		if (s.provider != null) {
			data.addParam("provider", s.provider.getName());
		}
		addIfSet(data, "name", s.name);
		addIfSet(data, "uuid", s.uuid == null ? null : s.uuid.toString());
		// The method is always written, under its enum name.
		data.addParam("method", s.method.name());
		addIfSet(data, "minField", s.minField);
		addIfSet(data, "avgField", s.avgField);
		addIfSet(data, "maxField", s.maxField);
		addIfSet(data, "sumField", s.sumField);
		data.addParam("matchAllFilter", s.matchAllFilter);
		data.addParam("useTimedependentFiltering", s.useTimedependentFiltering);
		addIfSet(data, "timedependentAttributeName", s.timedependentAttributeName);
		data.addParam("timedependentTimeWindowSizeMinutes", s.timedependentTimeWindowSizeMinutes);
		// The share filter is written only when set. The filters group is always written, possibly
		// empty, with children filter0, filter1 and so on.
		if (s.shareFilter != null) {
			saveFilter(data.addGroup("shareFilter"), s.shareFilter);
		}
		Group filters = data.addGroup("filters");
		int i = 0;
		for (Filter filter : s.filters) {
			saveFilter(filters.addGroup("filter" + i++), filter);
		}
	}

	private static void loadDataSettings(Group data, AbstractDataSettings<?> s) {
		s.name = data.getParamValue("name");
		String uuid = data.getParamValue("uuid");
		// A missing uuid gets a new random one, so that source can't match an existing one and is
		// added rather than replacing one.
		s.uuid = uuid == null ? UUID.randomUUID() : UUID.fromString(uuid);
		// A missing method defaults to COUNT; an unknown name makes valueOf throw
		// IllegalArgumentException.
		s.method = Method.valueOf(data.getParamValue("method", Method.COUNT.name()));
		s.minField = data.getParamValue("minField");
		s.avgField = data.getParamValue("avgField");
		s.maxField = data.getParamValue("maxField");
		s.sumField = data.getParamValue("sumField");
		s.matchAllFilter = data.getBooleanParamValue("matchAllFilter", false);
		s.useTimedependentFiltering = data.getBooleanParamValue("useTimedependentFiltering", false);
		s.timedependentAttributeName = data.getParamValue("timedependentAttributeName");
		// A missing window size keeps the value the new settings object was created with.
		s.timedependentTimeWindowSizeMinutes = data.getIntParamValue("timedependentTimeWindowSizeMinutes", s.timedependentTimeWindowSizeMinutes);
		Element share = data.get("shareFilter");
		if (share instanceof Group) {
			s.shareFilter = loadFilter((Group) share);
		}
		Element filters = data.get("filters");
		if (filters instanceof Group) {
			for (Element e : ((Group) filters).getAllElements()) {
				if (e instanceof Group) {
					// Filters are appended to the list the settings object already holds.
					s.filters.add(loadFilter((Group) e));
				}
			}
		}
	}

	private static void saveFilter(Group g, Filter filter) {
		addIfSet(g, "field", filter.fieldName);
		// The operation is stored under a key that names its type; any other kind of operation
		// writes no key and loads back as null.
		if (filter.operation instanceof NumericOperation) {
			g.addParam("numericOperation", ((NumericOperation) filter.operation).name());
		} else if (filter.operation instanceof TextualOperation) {
			g.addParam("textualOperation", ((TextualOperation) filter.operation).name());
		}
		addIfSet(g, "value", filter.value);
		// Both limits are always written; loadFilter defaults a missing one to NaN.
		g.addParam("lowerLimit", filter.lowerLimit);
		g.addParam("upperLimit", filter.upperLimit);
	}

	private static Filter loadFilter(Group g) {
		Object operation = null;
		String numeric = g.getParamValue("numericOperation");
		String textual = g.getParamValue("textualOperation");
		// When both keys are present, the numeric operation wins.
		if (numeric != null) {
			operation = NumericOperation.valueOf(numeric);
		} else if (textual != null) {
			operation = TextualOperation.valueOf(textual);
		}
		return new Filter(g.getParamValue("field"), operation, g.getParamValue("value"),
				g.getDoubleParamValue("lowerLimit", Double.NaN), g.getDoubleParamValue("upperLimit", Double.NaN));
	}

	/**
	 * Null values are left out instead of being written.
	 */
	private static void addIfSet(Group g, String name, String value) {
		if (value != null) {
			g.addParam(name, value);
		}
	}
}
