/*
 * Saves and restores a shape file layer's own data in two format versions, while the shapes
 * dataset itself is passed as a dependency under the key "shapes". Version 1 writes and reads no
 * bytes. Version 2 writes the count of removable attributes, then for each attribute its name,
 * UUID, factory key and the attribute's data, saved against the layer's shape ids sorted
 * ascending. The version 2 reader rebuilds the same sorted id list and reads the records back in
 * that order. Its loadData reads layer.shapes, so the shapes must be set before it runs.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.utils.data.Id;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.data.ShapeFileDataset;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class only contains static classes, that can be used to load and save shape file layer data.
 *
 */
public final class ShapeFileLayerIO {
	
	private ShapeFileLayerIO() {}
	
	static class ShapeDataWriter_V1 implements LayerDataWriter {

		private final ShapeFileLayer layer;
		
		ShapeDataWriter_V1(ShapeFileLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public long getVersion() {
			return 1;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			// we don't need to save anything
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			
			Map<String, Dataset> map = new HashMap<>();
			map.put("shapes", layer.shapesDataSet);
			
			return map;
		}

	}

	static class ShapeDataWriter_V2 implements LayerDataWriter {

		private final ShapeFileLayer layer;
		
		ShapeDataWriter_V2(ShapeFileLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public long getVersion() {
			return 2;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			
			// save additional attributes
			Collection<? extends Attribute> allAttributes = layer.attributes().getAttributes();
			int attributesCount = 0;
			for (Attribute attribute : allAttributes) {
				if (attribute.isRemovable()) attributesCount++;
			}
			
			// Uses two passes over the attributes: the first only sizes the array and the second
			// fills it. For example, 5 attributes of which 2 are removable give an array of length
			// 2, and the count written is 2.
			Attribute[] customAttributes = new Attribute[attributesCount];
			attributesCount = 0;
			for (Attribute attribute : allAttributes) {
				if (attribute.isRemovable()) {
					customAttributes[attributesCount] = attribute;
					attributesCount++;
				}
			}
			
			List<Id> sortedIds = new ArrayList<>();
			// Ids are sorted so that each attribute's values line up with the reader, which sorts
			// the same ids the same way. With no attributes the list is never used, so it is left
			// empty.
			if (attributesCount > 0) {
				for (Shape shp : layer.shapes.getAllShapes()) {
					sortedIds.add(shp.getId());
				}
				
				sortedIds.sort(Id::compareTo);
			}
			
			double progressCnt = 0;
			double progressMax = attributesCount;
			
			stream.writeInt(attributesCount);
			for (Attribute customAttribute : customAttributes) {
				
				if (progress != null) {
					// Reports the index before each attribute, so with 2 attributes the updates
					// are 0 of 2 and then 1 of 2.
					progress.statusUpdate(progressCnt++, progressMax);
				}
				
				// writeUTF stores a two-byte length followed by modified UTF-8. It throws
				// UTFDataFormatException for a string longer than 65535 encoded bytes.
				stream.writeUTF(customAttribute.getName());
				stream.writeUTF(customAttribute.getUUID());
				stream.writeUTF(customAttribute.getFactory().getKey());
				
				customAttribute.save(stream, sortedIds);
			}
			
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			
			Map<String, Dataset> map = new HashMap<>();
			map.put("shapes", layer.shapesDataSet);
			
			return map;
		}

	}
	
	static class ShapesDataReader_V1 implements LayerDataReader {

		private final ShapeFileLayer layer;
		
		ShapesDataReader_V1(ShapeFileLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			
			// load nothing
		}

		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
			
			// Replaces whatever dataset the layer was created with by the one stored under
			// "shapes", then hands that dataset's shapes to the layer.
			layer.shapesDataSet = (ShapeFileDataset) dependencies.get("shapes");	
			layer.setShapes(layer.shapesDataSet.getShapes());
		}
		
	}
	static class ShapesDataReader_V2 implements LayerDataReader {

		private final ShapeFileLayer layer;
		
		ShapesDataReader_V2(ShapeFileLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			
			int count = stream.readInt();
			// A zero count matches a writer that had no removable attributes and wrote nothing
			// after the count.
			if (count == 0) {
				return;
			}
			
			List<Id> sortedIds = new ArrayList<>();
			for (Shape shp : layer.shapes.getAllShapes()) {
				sortedIds.add(shp.getId());
			}
			
			sortedIds.sort(Id::compareTo);
			
			for (int i = 0; i < count; i++) {
				
				String name = stream.readUTF();
				String uuid = stream.readUTF();
				String factoryKey = stream.readUTF();
				
				if (progress != null) {
					progress.statusUpdate(i, count);
				}
				
				// An attribute whose factory key is not among the layer's factories is not added
				// to the layer.
				AttributeFactory factory = layer.getAttributeFactories().get(factoryKey);
				if (factory != null) {
					Attribute attribute = factory.load(stream, sortedIds, name, uuid);
					layer.attributes().addAttribute(attribute);
				}
			}
		}

		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
			layer.shapesDataSet = (ShapeFileDataset) dependencies.get("shapes");	
			layer.setShapes(layer.shapesDataSet.getShapes());
		}
		
	}
}
