/*
 * Holds the version-1 readers and writers for image layers and for their datasets. The layer
 * writer stores no bytes and only names the dataset under the key "image". On load, the matching
 * reader passes that dataset to the layer, which builds its pixel cache and starts processing. The
 * dataset itself is written as PNG through ImageIO and read back with ImageIO.
 */
package com.welrania.via.layers.image;

import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageLayerIO {

	/**
	 * V1: There is no layer data, only configuration.
	 */
	// Writer
	/**
	 * Implementation of version 1 of the data writer.
	 */
	public static class ImageLayerWriter_V1 implements LayerDataWriter {
		private final ImageLayer layer;
		
		public ImageLayerWriter_V1(ImageLayer layer) {
			this.layer = layer;
		}
		
		
		@Override
		public long getVersion() {
			return 1;
		}
	
		@Override
		public void writeData(DataOutputStream out, ProgressObserver progressObserver) throws IOException {
					
		}
	
		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> dependencies = new HashMap<String, Dataset>();
			
			
			// This key must match the one that ImageLayerReader_V1 looks up.
			dependencies.put("image", layer.getImageDataset());
			return dependencies;
		}
	}
	
	
	
	
	/**
	 * Implementation of version 1 of the data reader.
	 */
	// Reader
	public static class ImageLayerReader_V1 implements LayerDataReader {
		private final ImageLayer layer;
		
		public ImageLayerReader_V1(ImageLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void loadData(DataInputStream in, ProgressObserver progressObserver) throws IOException {
			
			// no data
			
		}
		
	
		public void setDataDependencies(Map<String, Dataset> dependencies) {
			Object t = dependencies.get("image");
					
			// A missing entry or one of a different type is ignored, leaving the layer without a
			// dataset.
			if(t instanceof ImageDataset){
				layer.setImageDataset((ImageDataset) t);
			}
			
		}
		
	}
	
	
	public static class ImageDatasetWriter_V1 implements DataWriter {
		private final ImageDataset dataset;
	
		public ImageDatasetWriter_V1(ImageDataset dataset) {
			this.dataset = dataset;
		}
		
		@Override
		public long getVersion() {
			return 1;
		}
	
		@Override
		public void writeData(DataOutputStream out, ProgressObserver progressObserver)
				throws IOException {
				
				// PNG is lossless and keeps the alpha channel, so the pixels read back match the
				// ones written.
				ImageIO.write(dataset.img,"png",out);
		}
	}
	
	
	
	
	/**
	 * Implementation of version 1 of the data reader.
	 */
	// Reader
	public static class ImageDatasetReader_V1 implements DataReader {
		private final ImageDataset dataset;
	
		public ImageDatasetReader_V1(ImageDataset dataset) {
			this.dataset = dataset;
		}
		
		@Override
		public void loadData(DataInputStream in, ProgressObserver progressObserver) throws IOException {
			// to read image from the stream, use the ImageIO class
		
			dataset.img = ImageIO.read(in);
		}
	}
	
}
