/*
 * Supplies the zone aggregator's data source table with new entries and editing copies, and
 * removes the layer attribute of a deleted source.
 */
package com.welrania.via.extensions.aggregator.layer.dataSettings;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.extensions.aggregator.common.Method;
import com.welrania.via.extensions.aggregator.common.datasettings.AbstractAttributesTablePanel;
import com.welrania.via.extensions.aggregator.layer.AggregatorLayer;

import java.util.UUID;

/**
 * The data sources of the zone aggregator layer in its setup dialog.
 */
public class AttributesTablePanel extends AbstractAttributesTablePanel<DataSettings> {
	private static final long serialVersionUID = 1L;

	public AttributesTablePanel(AggregatorLayer layer) {
		super(layer);
	}

	@Override
	protected DataSettings createDataSettings() {
		// A new source counts points under a fresh UUID, using the provider the model's registry
		// finds for PointDataProvider.
		DataSettings settings = new DataSettings();
		settings.uuid = UUID.randomUUID();
		settings.name = newName("Count");
		settings.method = Method.COUNT;
		settings.provider = layer.getModel().registry().find(PointDataProvider.class);
		return settings;
	}

	@Override
	protected DataSettings copy(DataSettings dataSettings) {
		return new DataSettings(dataSettings);
	}

	@Override
	protected void removeAggregatorAttribute(DataSettings dataSettings) {
		// The attribute is looked up by the source's UUID string, so a source whose attribute was
		// never created is skipped.
		Attribute attribute = layer.getAttributesManager().getAttributeByUUID(dataSettings.uuid.toString());
		if (attribute != null) {
			layer.getAttributesManager().removeAttribute(attribute);
		}
	}
}
