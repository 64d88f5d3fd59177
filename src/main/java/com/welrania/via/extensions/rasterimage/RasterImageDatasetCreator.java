package com.welrania.via.extensions.rasterimage;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;

import java.util.Locale;

/**
 * Recognises TIFF images (GeoTIFF, or TIFF with a world file) as raster image datasets.
 */
public class RasterImageDatasetCreator extends DatasetCreator {

	@Override
	public Dataset createDatasetFromFile(FileType info) {
		// Locale.ROOT keeps the suffix test independent of the default locale, for example a
		// Turkish one.
		String lcFilename = info.filename.toLowerCase(Locale.ROOT);
		// Only the name is checked here; the contents are read in load.
		if (lcFilename.endsWith(".tif") || lcFilename.endsWith(".tiff")) {
			return new RasterImageDataset(info.filename);
		}
		// Null tells the caller that this creator does not handle the file.
		return null;
	}

	@Override
	public Dataset getDatasetForReader(String classname, long readerVersion) {
		// The dataset stores no data of its own, so there is nothing to read back.
		return null;
	}
}
