package com.welrania.via.extensions.roadpricing.data;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import java.io.IOException;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * A container for a road pricing scheme
 *
 */
public class RoadPricingDataset extends FileBasedDataset {
	private static final Logger log = Logger.getLogger(RoadPricingDataset.class);

	private RoadPricingScheme scheme = null;

	public RoadPricingDataset(final String filename) {
		super(filename);
	}

	@Override
	public String getDescription() {
		// The file name serves as the user-visible description.
		return super.filename;
	}

	@Override
	public Class<? extends Dataset> getCharacteristicClass() {
		return RoadPricingDataset.class;
	}

	/**
	 * Reads the road pricing scheme from the dataset's file; on failure the
	 * scheme stays null
	 */
	@Override
	public void load() {
		try {
			// On failure the previous scheme, null unless loaded before, is kept, and the error is
			// only logged, not thrown.
			this.scheme = new MatsimRoadPricingReader().readFile(super.filename);
		} catch (IOException e) {
			log.error("Could not load road pricing scheme from " + super.filename, e);
		}
	}

	/**
	 * @return Always null, this dataset has no settings panel
	 */
	@Override
	public JPanel getSettingsPanel() {
		return null;
	}

	/**
	 * @return The data writer for this dataset, may be null if the dataset is not
	 *         to be written to a file
	 */
	@Override
	public DataWriter getDataWriter() {
		// No writer or reader is provided, so this dataset is only ever loaded from its source
		// file.
		return null;
	}

	/**
	 * @param writerVersion
	 *            The version number at which the data was written to the file
	 * @return The data reader for this dataset, may be null if the dataset is not
	 *         to be read from a file
	 */
	@Override
	public DataReader getDataReader(long writerVersion) {
		return null;
	}

	/**
	 * May be null before load or after a failed first load; callers must check.
	 */
	public RoadPricingScheme getRoadPricingScheme() {
		return this.scheme;
	}
}
