/*
 * Decides from file extensions which files become image datasets, and which class name and reader
 * version yield an empty ImageDataset for reading.
 */
package com.welrania.via.layers.image;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;

import java.util.Locale;

public class ImageDatasetCreator extends DatasetCreator {

	@Override
	public Dataset createDatasetFromFile(FileType info) {
		// Locale.ROOT keeps the lowercasing independent of the default locale, so ".PNG" matches
		// ".png".
		String lcFilename = info.filename.toLowerCase(Locale.ROOT);
		if(
			lcFilename.endsWith(".gif") ||
			lcFilename.endsWith(".png") ||
			lcFilename.endsWith(".jpg") ||
			lcFilename.endsWith(".jpeg") ||
			lcFilename.endsWith(".bmp") ||
			lcFilename.endsWith(".wbmp")
		) {
			return new ImageDataset(info.filename);
		}
		// Null means this creator does not handle the file.
		return null;
	}

	@Override
	public Dataset getDatasetForReader(String classname, long readerVersion) {
		// Accepts either of two fully qualified class names, and only with reader version 1;
		// anything else gives null.
		if("com.welrania.via.layers.image.ImageDataset".equals(classname) && readerVersion==1l) {
			return new ImageDataset("dummy");
		} else if("com.senozon.via.layers.image.ImageDataset".equals(classname) && readerVersion==1l) {
			return new ImageDataset("dummy");
		}
		return null;
	}

}
