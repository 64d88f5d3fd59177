package com.welrania.via.extensions.rasterimage;

import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reading and writing of a raster image layer. V1: there is no layer data, only the raster image
 * dataset the layer depends on, stored under the key "raster"; the display settings are part of
 * the layer's configuration.
 */
public class RasterImageIO {

	public static class RasterImageLayerWriter_V1 implements LayerDataWriter {
		private final RasterImageLayer layer;

		public RasterImageLayerWriter_V1(RasterImageLayer layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			// Must stay 1, because RasterImageLayerFactory only recreates a layer for writer
			// version 1.
			return 1;
		}

		@Override
		public void writeData(DataOutputStream out, ProgressObserver progressObserver) {
			// no data
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> dependencies = new HashMap<>();
			// The key must match the one the reader looks up. A layer without a dataset stores
			// null here, which the reader then ignores.
			dependencies.put("raster", layer.getRasterImageDataset());
			return dependencies;
		}
	}

	public static class RasterImageLayerReader_V1 implements LayerDataReader {
		private final RasterImageLayer layer;

		public RasterImageLayerReader_V1(RasterImageLayer layer) {
			this.layer = layer;
		}

		@Override
		public void loadData(DataInputStream in, ProgressObserver progressObserver) {
			// no data
		}

		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
			// A missing or wrong-typed entry is ignored, so the layer keeps its null dataset and
			// draws nothing.
			Object dataset = dependencies == null ? null : dependencies.get("raster");
			if (dataset instanceof RasterImageDataset) {
				layer.setRasterImageDataset((RasterImageDataset) dataset);
			}
		}
	}
}
