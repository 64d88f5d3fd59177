/*
 * Holds one road network read from a named file and hands out versioned reader and writer objects
 * for it. The network stays null until load succeeds or createEmptyNetwork is called. load reads
 * the file once with a progress reporter and then drops the reporter. A read failure is logged,
 * not thrown, so the network keeps its earlier value. getDataReader and getDataWriter map numeric
 * format versions 1 to 6 to the matching classes in NetworkDatasetIO.
 */
package com.welrania.via.data.network;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkDatasetImpl extends FileBasedDataset implements NetworkDataset {

	/*
	 * Data model
	 */
	private static final Logger log = LogManager.getLogger(NetworkDatasetImpl.class);

	/**
	 * Stays null until load succeeds or createEmptyNetwork runs; getNetwork returns it as is, so
	 * callers must handle null.
	 */
	Network network = null;
	/**
	 * Created with 500L in the constructor and set to null after the first successful load, so any
	 * later load passes null to the reader.
	 */
	FilePositionReporter reporter;

	/*
	 * Creation
	 */
	public NetworkDatasetImpl(String filename) {
		super(filename);
		this.reporter = new FilePositionReporter(500L);
	}

	/*
	 * Data access
	 */
	@Override
	public Network getNetwork() {
		return this.network;
	}

	public void createEmptyNetwork() {
		this.network = new NetworkImpl();
	}

	/*
	 * Serialization
	 */
	@Override
	public void load() {
		try {
			network = new MatsimNetworkReader().readFile(super.filename, this.reporter);
	        // Not reached when readFile throws, so after a failed load the reporter is still there
	        // for a retry.
	        this.reporter = null;
		}
		catch (UncheckedIOException e) {
			// The exception is swallowed; callers only see the failure through a network that is
			// still null or unchanged.
			log.error("Could not load network from " + super.filename, e);
		}
	}

	@Override
	public DataReader getDataReader(long writerVersion) {
		// Only versions 1 to 6 have a reader; any other value returns null rather than throwing,
		// so the caller must check the result.
		if (writerVersion == 6L) {
			return new NetworkDatasetIO.DataReader_V6(this);
		} else if (writerVersion == 5L) {
			return new NetworkDatasetIO.DataReader_V5(this);
		} else if (writerVersion == 4L) {
			return new NetworkDatasetIO.DataReader_V4(this);
		} else if (writerVersion == 3L) {
			return new NetworkDatasetIO.DataReader_V3(this);
		} else if (writerVersion == 2L) {
			return new NetworkDatasetIO.DataReader_V2(this);
		} else if (writerVersion == 1L) {
			return new NetworkDatasetIO.DataReader_V1(this);
		} else {
			return null;
		}
	}

	@Override
	public DataWriter getDataWriter() {
		// Always the newest writer, the same as getDataWriter(6).
		return new NetworkDatasetIO.DataWriter_V6(this);
	}

	public DataWriter getDataWriter(int version) {
		// Unlike getDataReader, a version outside 1 to 6 throws IllegalArgumentException here
		// instead of returning null.
		if (version == 1) {
			return new NetworkDatasetIO.DataWriter_V1(this);
		} else if (version == 2) {
			return new NetworkDatasetIO.DataWriter_V2(this);
		} else if (version == 3) {
			return new NetworkDatasetIO.DataWriter_V3(this);
		} else if (version == 4) {
			return new NetworkDatasetIO.DataWriter_V4(this);
		} else if (version == 5) {
			return new NetworkDatasetIO.DataWriter_V5(this);
		} else if (version == 6) {
			return new NetworkDatasetIO.DataWriter_V6(this);
		} else {
			// Unsupported file version
			throw new IllegalArgumentException();
		}
	}

	@Override
	public Class<? extends Dataset> getCharacteristicClass() {
		// Reports the NetworkDataset interface, not this implementation class, as the
		// characteristic type.
		return NetworkDataset.class;
	}

}
