/*
 * Creates vehicle datasets in two ways: from an XML file, where the schema system id decides the
 * XML format version, and as datasets for the binary reader, matched by a stored class name and
 * version.
 */
package com.welrania.via.data.vehicles;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;
import com.welrania.via.data.PlaceholderDataset;

public class VehiclesDatasetCreator extends DatasetCreator {
	@Override
	public Dataset createDatasetFromFile(final FileType info) {
		// Only these two schemas are accepted; any other schema or a non-XML file returns null.
		if (info.isXml && "vehicleDefinitions_v2.0.xsd".equals(info.xmlSystemId)) {
			final VehiclesDataset ds = new VehiclesDataset(info.filename, 2);
			// The placeholder gets the dataset's own reporter, which is the one load later passes
			// to the XML parser.
			return new PlaceholderDataset(ds, ds.reporter);
		} else if (info.isXml && "vehicleDefinitions_v1.0.xsd".equals(info.xmlSystemId)) {
			final VehiclesDataset ds = new VehiclesDataset(info.filename, 1);
			return new PlaceholderDataset(ds, ds.reporter);
		}
		return null;
	}

	@Override
	public VehiclesDataset getDatasetForReader(final String classname, final long version) {
		// older class names are still accepted for backward compatibility
		if ("com.welrania.via.data.vehicles.VehiclesDataset".equals(classname)
				&& version == 2) {
			// These datasets have no real file and version -1, so their content comes only through
			// getDataReader with the version stored alongside the class name.
			return new VehiclesDataset("dummy");
		} else if ("com.senozon.via.data.vehicles.VehiclesDataset".equals(classname)
		        && version == 2) {
			return new VehiclesDataset("dummy");
		} else if ("com.senozon.via.data.vehicles.VehiclesDataset".equals(classname)
				&& version == 1) {
			return new VehiclesDataset("dummy");
		} else if ("com.senozon.via.data.vehicles.VehiclesDataSet".equals(classname)
				&& version == 1) {
			return new VehiclesDataset("dummy");
		}
		return null;
	}
}
