/*
 * Supplies the chart setup table with the layer's numeric stop attributes. In stop-area mode area
 * attributes are used, and stop attributes otherwise. addNewAttributes appends an entry with a new
 * color for each matching attribute whose UUID is not yet listed, and fetchCurrentAttributes
 * reports the UUIDs that currently match.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitStopAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.TransitStopAttribute;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.panels.chart.AbstractChartAttributesTablePanel;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ChartAttributesTablePanel extends AbstractChartAttributesTablePanel<TransitScheduleLayer> {
    private static final long serialVersionUID = 1L;

    public ChartAttributesTablePanel(TransitScheduleLayer layer) {
        super(layer);
    }

    @Override
    protected void addNewAttributes() {
        // UUIDs already listed, so existing entries keep their settings and are not added again.
        Set<String> set = attributeSettings.stream().map(s -> s.uuid).collect(Collectors.toSet());
        layer.stopAttributes()
                .getAttributes()
                .stream()
                .filter(filterNumericAttributes())
                .filter(a -> !set.contains(a.getUUID()))
                .forEach(a -> {
                    // Each new attribute starts enabled and takes the next color from the base
                    // class.
                    AttributesGroup.ChartAttributeData data = new AttributesGroup.ChartAttributeData(a.getUUID(), a.getName(), true, super.getNewColor());
                    // Adding the UUID here also stops a second attribute with the same UUID in
                    // this pass from being added twice.
                    set.add(data.uuid);
                    attributeSettings.add(data);
                });
    }

    @Override
    protected Set<String> fetchCurrentAttributes() {
        Set<String> currentAttributes = layer.stopAttributes()
                .getAttributes()
                .stream()
                .filter(filterNumericAttributes())
                .map(a -> a.getUUID())
                .collect(Collectors.toSet());
        return currentAttributes;
    }

    @Override
    protected AttributesGroup getChartColorGroup() {
        return layer.getDisplaySettingsData().chartColorGroup;
    }

    private Predicate<TransitStopAttribute> filterNumericAttributes() {
        // The filter is chosen on each call, so switching useStopAreas changes which attributes
        // count as numeric chart attributes.
        if (layer.displaySettingsData.useStopAreas) {
            return attribute -> attribute instanceof NumericTransitAreaAttribute;
        }
        return attribute -> attribute instanceof NumericTransitStopAttribute;
    }
}
