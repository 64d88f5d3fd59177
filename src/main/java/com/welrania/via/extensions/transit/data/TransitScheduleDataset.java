package com.welrania.via.extensions.transit.data;

import com.welrania.mistam.pt.transitSchedule.MatsimTransitScheduleReader;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A dataset whose schedule is read lazily from a file, or supplied already in memory.
 */
public class TransitScheduleDataset extends FileBasedDataset {

	private static final Logger log = LogManager.getLogger(TransitScheduleDataset.class);

	private boolean isLoaded = false;
	private TransitSchedule schedule = null;
	/**
	 * Progress reporter for the file read, shared with PlaceholderDataset through the creator.
	 */
	FilePositionReporter reporter = new FilePositionReporter(500);

	/**
	 * Create Data Set with the given filename. No attempt will be made to
	 * validate the file, it will only be loaded later when the
	 * {@code load}-method is called, which is usually done once the data set is
	 * used somewhere.
	 *
	 * @param filename
	 *            A filename that can be opened for reading.
	 */
	public TransitScheduleDataset(String filename) {
		super(filename);
	}

	/**
	 * Creates Data Set with the given Transit Schedule.
	 *
	 * @param schedule
	 *            A Transit Schedule.
	 */
	public TransitScheduleDataset(TransitSchedule schedule) {
		// There is no file behind this dataset, so it counts as loaded at once and load() never
		// reads anything.
		super(null);
		isLoaded = true;
		this.schedule = schedule;
	}

	@Override
	public void load() {
		// A successful read sets isLoaded, after which load() does nothing. After an IOException
		// the flag stays false, so a later call tries the file again.
		if (!isLoaded) {
			try {
				schedule = new MatsimTransitScheduleReader().readFile(filename, reporter);
				isLoaded = true;
			} catch (IOException e) {
				log.error("Error loading transit schedule from " + filename, e);
				schedule = null;
			}
		}
	}

	/**
	 * Returns the transit schedule this dataset has loaded.
	 *
	 * @return Either a {@link TransitSchedule} from a loaded dataset, or
	 *         {@code null} if the dataset has not been loaded yet.
	 */
	public TransitSchedule getTransitSchedule() {
		if (isLoaded) {
			return schedule;
		} else {
			return null;
		}
	}

	/**
	 * Returns the characteristic class of the Transit Schedule Dataset. Required to
	 * persist class information in save files.
	 */
	@Override
	public Class<? extends Dataset> getCharacteristicClass() {
		return TransitScheduleDataset.class;
	}

	@Override
	public DataWriter getDataWriter() {
		// Always writes in format version 2, even when the data was read with the version 1
		// reader.
		return new TransitScheduleDatasetIO.DataWriter_V2(this);
	}
	
	@Override
	public DataReader getDataReader(long version) {
		// Versions 1 and 2 have dedicated readers. Any other version falls back to the superclass.
		if (version == 2) {
			return new TransitScheduleDatasetIO.DataReader_V2(this);
		} else if (version == 1) {
			return new TransitScheduleDatasetIO.DataReader_V1(this);	
		} else {
			return super.getDataReader(version);
		}
	}
	
	
}
