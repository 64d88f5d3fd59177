package com.welrania.via.extensions.xyPlotter.layer.actions.export;

import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;

import java.util.List;

/**
 * Writer for the XY data.
 *
 */
public interface XyDataExporter {

	/**
	 * A human-readable description of the file format.
	 * 
	 * @return A description appropriate for use as a {@link javax.swing.filechooser.FileFilter}, for example.
	 */
	String getFileFormatDescription();
	
	/**
	 * The file extensions as glob pattern ready for {@link javax.swing.filechooser.FileFilter}
	 * @return a list of extensions, at least {@code "*.ext"} for the single extension case.
	 */
	String[] getFileExtensions();
	
	/**
	 * Write the XY data.
	 * @param filename The filename to write the data to.
	 * @param dataset The actual XY data
	 * @param shownCoordinate The coordinate info for the XY data points
	 * @param selectedAttributes The list of selected attributes to be exported
	 * @param progress A progress listener to notify the UI
	 */
	void writeXyData(String filename, XyDataset dataset, XyCoordinateInfo shownCoordinate, List<String> selectedAttributes, ProgressListener progress);
}
