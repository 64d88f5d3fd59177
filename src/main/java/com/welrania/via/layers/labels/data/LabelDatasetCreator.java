/*
 * Returns a fresh, empty LabelDataset only when the stream names LabelDataset's canonical class
 * name at version 1; any other name or version, and any request to build from a file, yields null.
 */
package com.welrania.via.layers.labels.data;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;

public class LabelDatasetCreator extends DatasetCreator {

    @Override
    public Dataset createDatasetFromFile(FileType info) {
        // we are not created from a file
        return null;
    }

    @Override
    public Dataset getDatasetForReader(String datasetClassName, long version) {
        if (LabelDataset.class.getCanonicalName().equals(datasetClassName) && version == 1L) {
            return new LabelDataset();
        }
        else {
            return null;
        }
    }

}
