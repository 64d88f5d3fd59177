package com.welrania.via.layers;

import com.welrania.via.data.Dataset;
import com.welrania.via.io.DataWriter;

import java.util.Map;

/**
 * The keys of the returned map are the dataset ids that are handed back to the reader when the
 * data is loaded.
 */
public interface LayerDataWriter extends DataWriter {

	/**
	 * Returns a map of id to dataset the written data depends on.
	 * On reading, dependencies are provided via {@link LayerDataReader#setDataDependencies(Map)}.
	 */
	public Map<String, Dataset> getDataDependencies();

}
