/*
 * Maps household sources to datasets: an XML file declaring households_v1.0.xsd becomes a
 * HouseholdsDataset wrapped in a placeholder, and a saved version-1 entry becomes an empty dataset
 * that the stream reader then fills.
 */
package com.welrania.via.data.households;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;
import com.welrania.via.data.PlaceholderDataset;

public class HouseholdsDatasetCreator extends DatasetCreator {
    private final ViaModel model;

    public HouseholdsDatasetCreator(final ViaModel model) {
        this.model = model;
    }

    @Override
    public Dataset createDatasetFromFile(final FileType info) {
        if (info.isXml && "households_v1.0.xsd".equals(info.xmlSystemId)) {
            HouseholdsDataset ds = new HouseholdsDataset(info.filename);
            // The placeholder gets the dataset's own progress reporter, so it can show the
            // progress that reading the file reports.
            return new PlaceholderDataset(ds, ds.reporter);
        } else {
            return null;
        }
    }

    @Override
    public Dataset getDatasetForReader(final String classname, final long readerVersion) {
        if (HouseholdsDataset.class.getName().equals(classname) && (readerVersion == 1L)) {
            return new HouseholdsDataset("");
        } else {
            return null;
        }
    }
}
