/*
 * Recognises population XML files by their DTD system id and builds a population dataset bound to
 * the scenario held by the data manager's ScenarioDataset.
 */
package com.welrania.via.data.population;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;
import com.welrania.via.data.scenario.ScenarioDataset;

public class MatsimPopulationDatasetCreator extends DatasetCreator {

	private final ViaModel model;

	public MatsimPopulationDatasetCreator(ViaModel model) {
		this.model = model;
	}

	@Override
	public Dataset createDatasetFromFile(FileType info) {
		// Every accepted case needs isXml plus one of three system ids. A non-XML file or any
		// other id falls through to null, so another creator can claim it.
		if ((info.isXml && "plans_v4.dtd".equals(info.xmlSystemId))
				|| (info.isXml && "population_v5.dtd".equals(info.xmlSystemId))
				|| (info.isXml && "population_v6.dtd".equals(info.xmlSystemId))) {
			return new MatsimPopulationDataset(model, info.filename, model
					.getDataManager().getDataSet(ScenarioDataset.class)
					.getScenario());
		}
		return null;
	}

	@Override
	public Dataset getDatasetForReader(String classname, long readerVersion) {
		return null;
	}

}
