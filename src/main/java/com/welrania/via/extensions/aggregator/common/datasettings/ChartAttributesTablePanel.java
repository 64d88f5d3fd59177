/*
 * Fills the chart attribute table from the layer's numeric zone attributes, keyed by uuid, and
 * keeps the chosen colours in the chart colour group of the layer's display settings.
 */
package com.welrania.via.extensions.aggregator.common.datasettings;

import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.panels.chart.AbstractChartAttributesTablePanel;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Chooses the numeric zone attributes shown in the charts of an aggregator layer and their
 * colours.
 */
public class ChartAttributesTablePanel extends AbstractChartAttributesTablePanel<AbstractAggregatorLayer<?>> {
	private static final long serialVersionUID = 1L;

	public ChartAttributesTablePanel(AbstractAggregatorLayer<?> layer) {
		super(layer);
	}

	@Override
	protected void addNewAttributes() {
		// Uuids already listed are collected first. Each new numeric attribute is appended with
		// false and a colour from getNewColor, and its uuid goes into the set so that a repeated
		// uuid is listed only once.
		Set<String> set = attributeSettings.stream().map(s -> s.uuid).collect(Collectors.toSet());
		layer.getAggregationZoneAttributes().stream()
				.filter(NumericAggregationZoneAttribute.class::isInstance)
				.filter(a -> !set.contains(a.getUUID()))
				.forEach(a -> {
					AttributesGroup.ChartAttributeData data = new AttributesGroup.ChartAttributeData(a.getUUID(), a.getName(), false, getNewColor());
					set.add(data.uuid);
					attributeSettings.add(data);
				});
	}

	@Override
	protected Set<String> fetchCurrentAttributes() {
		// Only numeric attributes count as current, which matches the filter used when adding.
		return layer.getAggregationZoneAttributes().stream()
				.filter(NumericAggregationZoneAttribute.class::isInstance)
				.map(a -> a.getUUID())
				.collect(Collectors.toSet());
	}

	@Override
	protected AttributesGroup getChartColorGroup() {
		return layer.getDisplaySettingsData().chartColorGroup;
	}
}
