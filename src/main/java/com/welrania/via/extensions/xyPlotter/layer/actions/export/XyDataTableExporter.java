/*
 * Adapts a table file exporter to XY data. The factory supplies the format description, the single
 * file extension and a row writer sized to the number of selected attributes. The output is a
 * header row of attribute names, then one row per data point, with columns in selection order. No
 * x/y columns are written beyond the selected attributes.
 */
package com.welrania.via.extensions.xyPlotter.layer.actions.export;

import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.data.tableexporter.TableDataFileExporter;
import com.welrania.via.data.tableexporter.TableDataFileExporterFactory;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * The generic table exporter. This {@link XyDataExporter} merely wraps table exporters.
 *
 */
public class XyDataTableExporter implements XyDataExporter {

	private final TableDataFileExporterFactory tableExporterFactory;
	
	public XyDataTableExporter(TableDataFileExporterFactory factory) {
		this.tableExporterFactory = factory;
	}
	
	@Override
	public String getFileFormatDescription() {
		return tableExporterFactory.getFileFormatDescription();
	}
	
	@Override
	public String[] getFileExtensions() {
		return new String[] { tableExporterFactory.getFileExtension() };
	}

	@Override
	public void writeXyData(String filename, XyDataset dataset, XyCoordinateInfo shownCoordinate, List<String> selectedAttributes, ProgressListener progress) {
		// try-with-resources closes the exporter even when a row write throws.
		try(TableDataFileExporter exporter= tableExporterFactory.createTableExporter(filename, selectedAttributes.size())) {
			// The same array first holds the header names and is then overwritten with each
			// point's values, so every row has exactly selectedAttributes.size() cells.
			Object[] values = new Object[selectedAttributes.size()];
			int idx = 0;
			int[] attributeIndices = new int[selectedAttributes.size()];
			for (String attr : selectedAttributes) {
				values[idx] = attr;
				attributeIndices[idx] = dataset.getAttributeIndex(attr);
				++idx;
			}
			exporter.writeRow(values);
			// write XY dataset content
			int max = dataset.size();
			int counter = 0;
			// There is no separate write phase here, so progress counts against the plain point
			// count and the last point reports max/max.
			for (XyDataPoint pt : dataset.allPoints(shownCoordinate)) {
				for (int i=0; i<attributeIndices.length; i++) {
					values[i] = pt.getAttribute(attributeIndices[i]);
				}
				exporter.writeRow(values);
				counter++;
				progress.statusUpdate(counter, max);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e.getMessage(), e);
		}
	}
}
