/*
 * Dataset holding a vehicle container, which is filled in one of two ways. load reads a vehicle
 * XML file using the XML format version given at construction; otherwise the container comes from
 * binary data through the reader that getDataReader returns. getDataWriter always writes binary
 * version 2.
 */
package com.welrania.via.data.vehicles;

import com.welrania.utils.data.FilePositionReporter;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VehiclesDataset extends FileBasedDataset {

	private static final Logger log = LogManager.getLogger(VehiclesDataset.class);

	private VehiclesImpl vehicles = null;

	private final long version;
	
	/**
	 * Package-visible so that the creator can give this same reporter to the placeholder wrapping
	 * this dataset.
	 */
	FilePositionReporter reporter = new FilePositionReporter(500L);

	public VehiclesDataset(final String filename) {
		super(filename);
		// -1 selects neither XML handler; datasets built this way get their content through
		// getDataReader.
		this.version = -1;
	}

	public VehiclesDataset(final String filename, final long version) {
		super(filename);
		this.version = version;
	}

	public void load() {
		try {
			this.vehicles = new MatsimVehiclesReader().readFile(this.filename, reporter, this.version);
		} catch (IOException e) {
		    // On failure the error is only logged, and vehicles keeps its previous value, which is
		    // null if nothing has been loaded yet.
		    log.error("Could not load vehicles from " + this.filename, e);
		}
	}

	public Vehicles getVehicles() {
		return this.vehicles;
	}

	@Override
	public Class<? extends Dataset> getCharacteristicClass() {
		return VehiclesDataset.class;
	}

	@Override
	public DataWriter getDataWriter() {
		return new VehiclesIO.VehiclesWriter_V2(this.vehicles);
	}

	@Override
	public DataReader getDataReader(long version) {
	    // Each accepted version replaces the container with an empty one that the returned reader
	    // fills; any other version returns null and keeps the current container.
	    if (version == 2) {
	            this.vehicles = new VehiclesImpl();
	            return new VehiclesIO.VehiclesReader_V2(this.vehicles);
	        }
	        if (version == 1) {
	            this.vehicles = new VehiclesImpl();
	            return new VehiclesIO.VehiclesReader_V1(this.vehicles);
	        }
	        return null;
	}
}
