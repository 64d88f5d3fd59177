/*
 * Recognises transit schedule files and rebuilds transit schedule datasets from saved state. An
 * XML file whose system id names version 1 or 2 of the schedule DTD gets an unloaded, file-backed
 * dataset wrapped in a PlaceholderDataset. Any other file yields null. For saved state, a known
 * class name with an accepted reader version yields a dataset backed by a new empty schedule.
 */
package com.welrania.via.extensions.transit.data;

import com.welrania.mistam.pt.transitSchedule.TransitScheduleImpl;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;
import com.welrania.via.data.PlaceholderDataset;

public class TransitScheduleDatasetCreator extends DatasetCreator {

	final ViaModel model;

	public TransitScheduleDatasetCreator(ViaModel model) {
		this.model = model;
	}


	@Override
	public Dataset createDatasetFromFile(FileType info) {
	   	// Both DTD versions produce the same dataset. Its reporter is shared with the placeholder,
	   	// so the file position of a later load can be followed.
	   	if (info.isXml && "transitSchedule_v2.dtd".equals(info.xmlSystemId)) {

    		TransitScheduleDataset ds = new TransitScheduleDataset(info.filename);
            return new PlaceholderDataset(ds, ds.reporter);
		}
	    if (info.isXml && "transitSchedule_v1.dtd".equals(info.xmlSystemId)) {

    		TransitScheduleDataset ds = new TransitScheduleDataset(info.filename);
            return new PlaceholderDataset(ds, ds.reporter);
		}
		// Null means the file is not XML or names neither schedule DTD.
		return null;
	}

	@Override
	public Dataset getDatasetForReader(String characteristicClass, long readerVersion) {

		// The current class name accepts reader versions 1 and 2, the same versions
		// TransitScheduleDataset.getDataReader handles itself.
		if ("com.welrania.via.extensions.transit.data.TransitScheduleDataset".equals(characteristicClass) && (readerVersion == 1 || readerVersion == 2)) {
			// The schedule constructor marks the dataset as loaded, so load() never tries to read
			// its null filename.
			return new TransitScheduleDataset(new TransitScheduleImpl());

		} else if ("com.senozon.via.extensions.transit.data.TransitScheduleDataSet".equals(characteristicClass) && readerVersion == 1) {
			// The remaining class names are accepted only with reader version 1. Any other version
			// falls through to null.
			return new TransitScheduleDataset(new TransitScheduleImpl());

		} else if ("com.senozon.via.extensions.transit.data.TransitScheduleDataset".equals(characteristicClass) && readerVersion == 1) {
			return new TransitScheduleDataset(new TransitScheduleImpl());

		} else if ("com.senozon.pvis.extensions.transit.data.TransitScheduleDataSet".equals(characteristicClass) && readerVersion == 1) {
			return new TransitScheduleDataset(new TransitScheduleImpl());

		} else if ("com.senozon.pvis.data.transit.TransitScheduleDataSet".equals(characteristicClass) && readerVersion == 1) {
			return new TransitScheduleDataset(new TransitScheduleImpl());
		}

		return null;
	}

}
