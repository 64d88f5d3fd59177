package com.welrania.via.extensions.rasterimage.georeference;

import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.image.ImageDataset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reading and writing of a geo-reference layer. V1: there is no layer data, only the image
 * dataset the layer depends on, stored under the key "image"; the transformation and the mapped
 * positions are part of the layer's configuration.
 */
public class GeoReferenceLayerIO {

	/**
	 * Writes nothing to the stream. The layer's only content is its image dataset, which is handed
	 * over as a dependency.
	 */
	public static class GeoReferenceLayerWriter_V1 implements LayerDataWriter {
		private final GeoReferenceLayer layer;

		public GeoReferenceLayerWriter_V1(GeoReferenceLayer layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			// Must stay 1, because the factory builds a layer for writer version 1 only.
			return 1;
		}

		@Override
		public void writeData(DataOutputStream out, ProgressObserver progressObserver) {
			// no data
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> dependencies = new HashMap<>();
			// The key "image" must match the one setDataDependencies reads back. The value is
			// whatever the layer holds, including null.
			dependencies.put("image", layer.getImageDataset());
			return dependencies;
		}
	}

	/**
	 * Counterpart of the V1 writer; it reads no bytes.
	 */
	public static class ImageLayerReader_V1 implements LayerDataReader {
		private final GeoReferenceLayer layer;

		public ImageLayerReader_V1(GeoReferenceLayer layer) {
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
			Object dataset = dependencies == null ? null : dependencies.get("image");
			if (dataset instanceof ImageDataset) {
				layer.setImageDataset((ImageDataset) dataset);
			}
		}
	}
}
