package com.welrania.via.layers;

import com.welrania.via.data.Dataset;
import com.welrania.via.io.DataReader;

import java.util.Map;

/**
 * Reads what a LayerDataWriter wrote, in the same order, and receives the datasets that writer
 * listed as dependencies.
 */
public interface LayerDataReader extends DataReader {

	/**
	 * Sets all datasets (possibly empty set) the layer data depends on.
	 * @param dependencies mapping from id to dataset
	 */
	public void setDataDependencies(Map<String, Dataset> dependencies);
}
