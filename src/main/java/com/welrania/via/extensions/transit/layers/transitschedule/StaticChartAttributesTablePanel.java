/*
 * A chart attribute table for the transit schedule layer whose rows come from the stop attributes
 * manager passed to the constructor. addNewAttributes appends one visible row with a new colour
 * for each attribute UUID that has no row yet. fetchCurrentAttributes returns the manager's
 * current UUIDs, and the chart colour group is read from the inherited layer's display settings.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitStopOrAreaAttribute;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.panels.chart.AbstractChartAttributesTablePanel;

import java.util.Set;
import java.util.stream.Collectors;

public class StaticChartAttributesTablePanel extends AbstractChartAttributesTablePanel<TransitScheduleLayer> {

	private static final long serialVersionUID = 1L;

	private final AttributesManager<NumericTransitStopOrAreaAttribute> stopAttributes;

	public StaticChartAttributesTablePanel(final AttributesManager<NumericTransitStopOrAreaAttribute> stopAttributes) {
		// The superclass is given null here; getChartColorGroup reads the inherited layer field.
		super(null);
		this.stopAttributes = stopAttributes;
	}

	@Override
	protected void addNewAttributes() {
		// find existing attributes
		Set<String> set = this.attributeSettings.stream().map(s -> s.uuid).collect(Collectors.toSet());

		this.stopAttributes.getAttributes().stream() //
					.filter(a -> !set.contains(a.getUUID())) //
					.forEach(a -> {
						AttributesGroup.ChartAttributeData data = new AttributesGroup.ChartAttributeData(a.getUUID(),
								a.getName(), true, super.getNewColor());
						// Adding the new UUID to the set means an attribute that appears twice in
						// the manager's list produces only one row.
						set.add(data.uuid);
						this.attributeSettings.add(data);
					});
	}

	@Override
	protected Set<String> fetchCurrentAttributes() {
		Set<String> currentAttributes = this.stopAttributes.getAttributes().stream()
                .map(a -> a.getUUID())
                .collect(Collectors.toSet());
		return currentAttributes;
	}

	@Override
	protected AttributesGroup getChartColorGroup() {
        return layer.getDisplaySettingsData().chartColorGroup;
    }

}
