/*
 * Writes the dataset as a point shapefile. It first builds a feature schema from the selected
 * attributes and their dataset types. It then creates one point feature per data point at the x/y
 * of the shown coordinate info, passes each to a shapefile writer and finishes with write().
 */
package com.welrania.via.extensions.xyPlotter.layer.actions.export;

import com.welrania.utils.geotools.PointFeatureCreator;
import com.welrania.utils.geotools.ShapeFileWriter;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.locationtech.jts.geom.Coordinate;

public class XyDataShapeExporter implements XyDataExporter {

	@Override
	public String getFileFormatDescription() {
		return "ESRI Shape file (*.shp)";
	}
	
	@Override
	public String[] getFileExtensions() {
		return new String[] { "*.shp" };
	}

	@Override
	public void writeXyData(String filename, XyDataset dataset, XyCoordinateInfo shownCoordinate, List<String> selectedAttributes, ProgressListener progress) {
		int numAttrs = selectedAttributes.size();
		// LinkedHashMap keeps the schema's attribute order equal to the selection order. Each
		// attribute's type is looked up by its dataset index.
		Map<String,Class<?>> attrs = new LinkedHashMap<>();
		int[] attrIndices = new int[numAttrs];
		for (int i=0;i<numAttrs; i++) {
			String attrName = selectedAttributes.get(i);
			int attrIndex = dataset.getAttributeIndex(attrName);
			attrIndices[i] = attrIndex;
			Class<?> attrType = dataset.getAttributeTypes().get(attrIndex);
			attrs.put(attrName, attrType);
		}
		
		PointFeatureCreator creator = new PointFeatureCreator.Builder()
				.setAttributes(attrs)
				.create();
		
		try {
			ShapeFileWriter writer = new ShapeFileWriter(filename, creator.getFeatureType());
			// The value map is cleared and refilled for every point.
			Map<String,Object> values = new HashMap<>();
			
			// With 120% scaling, 2000 points report up to 2000/2400 while features are added, then
			// 2400/2400 after write().
			int max = (int) (dataset.size() * 1.2);
			int id = 0;
			for (XyDataPoint pt : dataset.allPoints(shownCoordinate)) {
				values.clear();
				for (int i=0; i<attrIndices.length; i++) {
					String attrName = selectedAttributes.get(i);
					values.put(attrName, pt.getAttribute(attrIndices[i]));
				}
				// Feature IDs are the running counter as text: the first point is "0", the next
				// "1", and so on.
				SimpleFeature feature = creator.createPoint(new Coordinate(pt.getX(), pt.getY()), values, Integer.toString(id));
				writer.addFeature(feature);
				id++;
				progress.statusUpdate(id, max);
			}
			writer.write();
			progress.statusUpdate(max, max);
		} catch (IOException e) {
			throw new UncheckedIOException(e.getMessage(), e);
		}
	}
}
