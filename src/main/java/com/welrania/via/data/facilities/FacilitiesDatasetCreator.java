/*
 * Recognises facilities inputs. An XML file that declares either facilities DTD becomes a
 * placeholder around a dataset that is not yet loaded, and a stored class name with a supported
 * reader version gets an empty dataset to read into.
 */
package com.welrania.via.data.facilities;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;
import com.welrania.via.data.PlaceholderDataset;

public class FacilitiesDatasetCreator extends DatasetCreator {

	@Override
	public Dataset createDatasetFromFile(FileType info) {
		if(info.isXml && ("facilities_v1.dtd".equals(info.xmlSystemId) || "facilities_v2.dtd".equals(info.xmlSystemId))) {
			FacilitiesDataset ds= new FacilitiesDataset(info.filename);
			return new PlaceholderDataset(ds, ds.reporter);
		}
		// Null tells the caller that this creator does not handle the file.
		return null;
	}

	@Override
	public FacilitiesDataset getDatasetForReader(String classname, long readerVersion) {
		if("com.welrania.via.data.facilities.FacilitiesDataset".equals(classname) && (readerVersion == 2 || readerVersion == 3)) {
			// The filename is left empty because the content comes from the reader stream, not
			// from a file.
			return new FacilitiesDataset("");
		}else if("com.senozon.via.data.facilities.FacilitiesDataSet".equals(classname) && readerVersion == 1) {
			return new FacilitiesDataset("");
		}else if("com.senozon.via.data.facilities.FacilitiesDataset".equals(classname) && (readerVersion == 1 || readerVersion == 2)) {
			return new FacilitiesDataset("");
		}
		return null;
	}
	
}
