/*
 * Loads layer data stored as a row count followed by float x and y pairs into a new XyDataset with
 * double attributes x and y, then hands that dataset to the layer.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.xyt.XytDoubleAttribute;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.layers.LayerDataReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class XyLayerIO_v1 {

	public static class XyLayerReader implements LayerDataReader {

		private final XyLayer layer;

		public XyLayerReader(XyLayer layer) {
			this.layer = layer;
		}

		/**
		 * Dependencies are ignored because everything is read from the stream.
		 */
		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			XyDataset ds = new XyDataset("", null, layer.getModel());
			XytDoubleAttribute xAttribute = ds.dataContainer.createDoubleAttribute("x");
			XytDoubleAttribute yAttribute = ds.dataContainer.createDoubleAttribute("y");
			final int size = stream.readInt();
			for (int i = 0; i < size; i++) {
				float x = stream.readFloat();
				float y = stream.readFloat();
				// Each pair becomes one row, with the floats widened into the double attributes.
				ds.dataContainer.addItem().with(xAttribute, x).with(yAttribute, y);
			}
			layer.setXyDataset(ds);
		}

	}

}
