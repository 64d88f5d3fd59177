/*
 * Decides which files and saved datasets are handled as networks, returning null for anything it
 * does not recognise. An XML file is accepted when its system id is one of the two network DTDs,
 * and it is wrapped in a PlaceholderDataset. Saved data is matched by class name and reader
 * version, and a NetworkDatasetImpl is created for it.
 */
package com.welrania.via.data.network;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;
import com.welrania.via.data.PlaceholderDataset;

public class NetworkDatasetCreator extends DatasetCreator {
    @Override
    public Dataset createDatasetFromFile(FileType info) {
        // Both DTD versions are accepted here. Which reader handles the file is decided later,
        // from the doctype seen while parsing.
        if (info.isXml 
        		&& ("network_v1.dtd".equals(info.xmlSystemId) || "network_v2.dtd".equals(info.xmlSystemId))) {
            // The placeholder receives the new dataset together with that dataset's own reporter.
            NetworkDatasetImpl ds = new NetworkDatasetImpl(info.filename);
            return new PlaceholderDataset(ds, ds.reporter);
        }
        return null;
    }

    @Override
    public Dataset getDatasetForReader(String classname, long readerVersion) {
        // The current class name is accepted for reader versions 4 to 6. For example, version 3
        // under this name falls through to the later checks and returns null.
        if ("com.welrania.via.data.network.NetworkDatasetImpl".equals(classname) &&
                (readerVersion == 6 || readerVersion == 5 || readerVersion == 4))
            return new NetworkDatasetImpl("");
        // Data written by the legacy class names is read by the current implementation.
        else if ("com.senozon.via.data.network.NetworkDatasetImpl".equals(classname) &&
                readerVersion == 4)
            return new NetworkDatasetImpl("");
        else if (("com.senozon.pvis.data.network.NetworkDataSetImpl".equals(classname) ||
                "com.senozon.via.data.network.NetworkDataSetImpl".equals(classname)) &&
                (readerVersion == 1 || readerVersion == 2 || readerVersion == 3 || readerVersion == 4))
            return new NetworkDatasetImpl("");
        // An unknown class name, or a known one with a version not listed for it, gives null.
        return null;
    }
}
