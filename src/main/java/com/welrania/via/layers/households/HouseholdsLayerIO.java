/*
 * Provides version 1 of the households layer's save and load pair, used through the
 * LayerDataWriter and LayerDataReader interfaces. The writer reports the layer's households
 * dataset as its one data dependency under the key "households". The reader takes the dependency
 * map and hands the dataset found under that same key back to the layer. Both share the key, so it
 * must stay identical on both sides.
 */
package com.welrania.via.layers.households;

import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.households.HouseholdsDataset;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class HouseholdsLayerIO {
	private HouseholdsLayerIO() {
		// static class
	}

	/**
	 * Save the households layer data.
	 */
	public static class HouseholdsLayerWriter_V1 implements LayerDataWriter {
		private final HouseholdsLayer layer;

		public HouseholdsLayerWriter_V1(HouseholdsLayer layer) {
			this.layer = layer;
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> dependencies = new HashMap<>();
			// The reader looks up this exact key, so renaming it on one side alone leaves a loaded
			// layer without its dataset.
			dependencies.put("households", this.layer.getHouseholdsDataset());
			return dependencies;
		}

		@Override
		public long getVersion() {
			// Current version.
			return 1L;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progressObserver) throws IOException {

		}
	}

	/**
	 * Load the households layer data.
	 */
	public static class HouseholdsLayerReader_V1 implements LayerDataReader {
		private final HouseholdsLayer layer;

		public HouseholdsLayerReader_V1(HouseholdsLayer layer) {
			this.layer = layer;
		}

		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
			Dataset dataset = dependencies.get("households");
			// The test is false for a missing key, which gives null, and for a dataset of another
			// type, so in those cases the layer keeps whatever dataset it already had.
			if (dataset instanceof HouseholdsDataset) {
				this.layer.setHouseholdsDataset((HouseholdsDataset) dataset);
			}
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progressObserver) throws IOException {

		}
	}

}
