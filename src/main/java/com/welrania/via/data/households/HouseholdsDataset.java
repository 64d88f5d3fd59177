/*
 * Holds a households collection that is either parsed from an XML file by load() or filled from a
 * saved project through the version-1 reader, and hands that collection to the matching writer.
 */
package com.welrania.via.data.households;

import com.welrania.mistam.households.Households;
import com.welrania.mistam.households.MatsimHouseholdsReader;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HouseholdsDataset extends FileBasedDataset {
    private static final Logger log = LogManager.getLogger(HouseholdsDataset.class);

    /**
     * Shared with the placeholder that the creator builds, so progress while reading the file can
     * be reported; load() drops it once reading has finished.
     */
    FilePositionReporter reporter = new FilePositionReporter(500L);

    private Households households = null;

    public HouseholdsDataset(final String filename) {
        super(filename);
    }

    @Override
    public Class<? extends Dataset> getCharacteristicClass() {
        return HouseholdsDataset.class;
    }

    public Households getHouseholds() {
        return this.households;
    }

    @Override
    public void load() {
        try {
            this.households = (new MatsimHouseholdsReader()).readFile(super.filename, this.reporter);
            this.reporter = null;
        } catch (UncheckedIOException e) {
            log.error("Could not load households from " + super.filename, e);
            // Passed on, so the loader reports the failure instead of offering the empty dataset.
            throw e;
        }
    }

    @Override
    public DataReader getDataReader(final long writerVersion) {
        // Version 1 is the only stream format; any other version gets null.
        if (writerVersion == 1L) {
            // The reader fills the households saved with a project; none are loaded yet then.
            if (this.households == null) {
                this.households = new Households();
            }
            return new HouseholdsDatasetIO.HouseholdsReader_v1(this.households);
        } else {
            return null;
        }
    }

    @Override
    public DataWriter getDataWriter() {
        // The writer takes the collection as it is at this moment, so it sees households added
        // either by load() or by the version-1 reader.
        return new HouseholdsDatasetIO.HouseholdsWriter_v1(this.households);
    }
}
