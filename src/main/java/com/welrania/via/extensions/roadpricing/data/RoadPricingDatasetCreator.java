package com.welrania.via.extensions.roadpricing.data;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;

/**
 * Class to determine VIA dataset needed to read certain files or datasets
 *
 */
public class RoadPricingDatasetCreator extends DatasetCreator {

	/**
	 * Determines the dataset for a particular file based on extension or other
	 * characteristics
	 * 
	 * @param info
	 *            Structure comprising information about the file
	 * @return A dataset defining this file
	 */
	@Override
	public Dataset createDatasetFromFile(FileType info) {
		// Only XML files that declare this exact system id are claimed; null tells the caller
		// another creator must handle the file.
		if (info.isXml && "roadpricing_v1.dtd".equals(info.xmlSystemId)) {
			return new RoadPricingDataset(info.filename);
		}
		return null;
	}

	@Override
	public Dataset getDatasetForReader(String classname, long readerVersion) {
		// This creator never restores datasets from saved reader data.
		return null;
	}

}
