package com.welrania.via.extensions.aggregator.layer.dataSettings;

import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.extensions.aggregator.common.AbstractDataSettings;

/**
 * A point data source of the zone aggregator layer.
 */
public class DataSettings extends AbstractDataSettings<PointDataProvider> {

	/**
	 * Empty settings; createDataSettings fills in the UUID, name, method and provider.
	 */
	public DataSettings() {
	}

	/**
	 * A copy to edit; the filter list is copied, the filters are shared as they do not change.
	 */
	public DataSettings(DataSettings other) {
		super(other);
	}
}
