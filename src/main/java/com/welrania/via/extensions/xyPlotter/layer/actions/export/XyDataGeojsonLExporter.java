/*
 * Writes the dataset as GeoJSON Lines, one Point feature per data point. Each feature sits at the
 * point's x/y under the shown coordinate info and carries the selected attributes as properties
 * keyed by name. Indices are resolved first, then features go to the writer one by one, and the
 * writer's write() call finishes the output.
 */
package com.welrania.via.extensions.xyPlotter.layer.actions.export;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.geojson.GeoJsonLWriter;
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

public class XyDataGeojsonLExporter implements XyDataExporter {

	@Override
	public String getFileFormatDescription() {
		return "GeoJSON Lines (*.geojsonl)";
	}
	
	@Override
	public String[] getFileExtensions() {
		return new String[] { "*.geojsonl" };
	}

	@Override
	public void writeXyData(String filename, XyDataset dataset, XyCoordinateInfo shownCoordinate, List<String> selectedAttributes, ProgressListener progress) {
		int numAttrs = selectedAttributes.size();
		int[] attrIndices = new int[numAttrs];
		for (int i=0;i<numAttrs; i++) {
			String attrName = selectedAttributes.get(i);
			int attrIndex = dataset.getAttributeIndex(attrName);
			attrIndices[i] = attrIndex;
		}
		
		try(BufferedOutputStream stream = IOUtils.getBufferedOutputStream(filename)) {
			GeoJsonLWriter writer = new GeoJsonLWriter(stream);
			// A single property map is cleared and refilled for each point and passed to each
			// feature in turn.
			Map<String, Object> values = new HashMap<>();
			
			// The same 120% progress scale as the other exporters applies: 500 points give a max
			// of 600. The loop reaches 500/600, and the step after write() reports 600/600.
			int max = (int) (dataset.size() * 1.2);
			int id = 0;
			for (XyDataPoint pt : dataset.allPoints(shownCoordinate)) {
				values.clear();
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
			// The IOException's message and cause are kept in the unchecked wrapper.
			throw new UncheckedIOException(e.getMessage(), e);
		}
	}
}
