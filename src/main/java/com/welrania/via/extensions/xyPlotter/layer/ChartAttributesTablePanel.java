/*
 * Keeps the chart attribute table of an XyLayer in step with the layer's attributes, listing only
 * those of type NumericXyAttribute, each keyed by its UUID. Row colors are held in the chart color
 * group of the layer's display settings.
 */
package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.via.extensions.xyPlotter.layer.attributes.NumericXyAttribute;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.panels.chart.AbstractChartAttributesTablePanel;

import java.util.Set;
import java.util.stream.Collectors;

public class ChartAttributesTablePanel extends AbstractChartAttributesTablePanel<XyLayer> {

	private static final long serialVersionUID = 1L;
	
	public ChartAttributesTablePanel(XyLayer layer) {
		super(layer);
	}
	
	@Override
	protected void addNewAttributes() {
		// UUIDs that already have a row; only attributes missing from this set get a new row,
		// which starts enabled with a fresh color from getNewColor.
		Set<String> set = attributeSettings.stream().map(s -> s.uuid).collect(Collectors.toSet());
		layer.attributes().getAttributes().stream()
			.filter(NumericXyAttribute.class::isInstance)
			.filter(a -> !set.contains(a.getUUID()))
			.forEach(a -> {
				AttributesGroup.ChartAttributeData data = new AttributesGroup.ChartAttributeData(a.getUUID(), a.getName(), true, super.getNewColor());
				// The stream runs one element at a time, so recording the UUID here makes the
				// filter above skip a later attribute with the same UUID, giving one row per UUID.
				set.add(data.uuid);
				attributeSettings.add(data);
			});
	}

	@Override
	protected Set<String> fetchCurrentAttributes() {
		Set<String> currentAttributes = layer.attributes().getAttributes().stream()
				.filter(NumericXyAttribute.class::isInstance)
				.map(a -> a.getUUID())
				.collect(Collectors.toSet());
		return currentAttributes;
	}

	@Override
	protected AttributesGroup getChartColorGroup() {
		return layer.getDisplaySettingsData().chartColorGroup;
	}
	


}
