/*
 * Writes the dataset as one GeoJSON FeatureCollection. Each point becomes a Point feature at its
 * x/y under the given coordinate info, with the selected attributes as properties keyed by name.
 * Features are added to the writer one by one, and the collection is emitted by the final write()
 * call.
 */
package com.welrania.via.extensions.xyPlotter.layer.actions.export;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.geojson.GeoJsonFeatureCollectionWriter;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geojson.Feature;
import org.geojson.Point;

/**
 * An exporter for a GeoJSON feature collection.
 */
public class XyDataGeojsonFCExporter implements XyDataExporter {

	@Override
	public String getFileFormatDescription() {
		return "GeoJSON Feature Collection (*.geojson)";
	}
	
	@Override
	public String[] getFileExtensions() {
		return new String[] { "*.geojson" };
	}
	
	@Override
	public void writeXyData(String filename, XyDataset dataset, XyCoordinateInfo shownCoordinate, List<String> selectedAttributes, ProgressListener progress) {
		// Attribute names are resolved to dataset indices once, so the per-point loop only does
		// indexed lookups.
		int numAttrs = selectedAttributes.size();
		int[] attrIndices = new int[numAttrs];
		for (int i=0;i<numAttrs; i++) {
			String attrName = selectedAttributes.get(i);
			int attrIndex = dataset.getAttributeIndex(attrName);
			attrIndices[i] = attrIndex;
		}
		
		try(BufferedOutputStream stream = IOUtils.getBufferedOutputStream(filename)) {
			GeoJsonFeatureCollectionWriter writer = new GeoJsonFeatureCollectionWriter(stream);
			
			// Progress is scaled to 120% of the point count so the final write() still has room to
			// report. With 1000 points the loop reaches 1000/1200, and 1200/1200 follows the
			// write.
			int max = (int) (dataset.size() * 1.2);
			int id = 0;
			for (XyDataPoint pt : dataset.allPoints(shownCoordinate)) {
				// Each feature gets its own property map.
				Map<String, Object> values = new HashMap<>();
				for (int i=0;i<numAttrs; i++) {
					String attrName = selectedAttributes.get(i);
					values.put(attrName, pt.getAttribute(attrIndices[i]));
				}
				Feature feature = new Feature();
				feature.setGeometry(new Point(pt.getX(), pt.getY()));
				feature.setProperties(values);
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
