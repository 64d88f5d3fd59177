/*
 * Wraps a Facilities collection that is filled either by parsing the XML file named at
 * construction or by a versioned binary reader chosen in getDataReader; getDataWriter always
 * writes version 3.
 */
package com.welrania.via.data.facilities;

import com.welrania.utils.data.FilePositionReporter;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FacilitiesDataset extends FileBasedDataset {

	private static final Logger log= LogManager.getLogger(FacilitiesDataset.class);

	Facilities facilities= new Facilities();
	/**
	 * The creator hands this to the placeholder before loading, so the XML parse can report
	 * progress; it is cleared once load finishes.
	 */
	FilePositionReporter reporter = new FilePositionReporter(500);

	
	public FacilitiesDataset(String filename) {
		super(filename);
	}
	
	public Facilities getFacilities() {
		return facilities;
	}

	@Override
	public Class<?extends Dataset> getCharacteristicClass() {
		return FacilitiesDataset.class;
	}

	@Override
	public void load() {
		facilities= new MatsimFacilitiesReader().readFile(filename, reporter);
		reporter = null;
	}
	
	@Override
	public void remove() {
		super.remove();
	}
	
	@Override
	public DataWriter getDataWriter() {
		return new FacilitiesIO.FacilitiesWriter_V3(facilities);
	}
	
	@Override
	public DataReader getDataReader(long writerVersion) {
		// Each known version starts from a fresh Facilities because the readers add into
		// getFacilities() and would otherwise merge with earlier contents. Any other version is
		// passed to the superclass.
		if (writerVersion == 3) {
			facilities= new Facilities();
			return new FacilitiesIO.FacilitiesReader_V3(this);
		} else if (writerVersion == 2) {
			facilities= new Facilities();
			return new FacilitiesIO.FacilitiesReader_V2(this);
		} else if (writerVersion == 1) {
			facilities= new Facilities();
			return new FacilitiesIO.FacilitiesReader_V1(this);
		} else {
			return super.getDataReader(writerVersion);
		}
	}
}
