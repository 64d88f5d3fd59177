package com.welrania.via.data.scenario;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;

/**
 * Maps stored dataset class names and versions onto the single existing scenario dataset.
 */
public class ScenarioDatasetCreator extends DatasetCreator {
	
	private final ScenarioDataset scenario;

	public ScenarioDatasetCreator(ScenarioDataset scenario) {
		this.scenario = scenario;
	}
	
	@Override
	public Dataset createDatasetFromFile(FileType info) {
		return null; // this is no dataset type you can load by selecting a file
	}

	@Override
	public Dataset getDatasetForReader(String classname, long readerVersion) {
		// Both current and older class names resolve to the same instance, so files written under
		// any of them load into this scenario.
		if ("com.welrania.via.data.scenario.ScenarioDataset".equals(classname) && readerVersion == 2) {
			return scenario;
		} else if ("com.senozon.via.data.scenario.ScenarioDataset".equals(classname) && readerVersion == 2) {
			// backwards compatibility: treat older file writers as our current file writer
			return scenario;
		} else if ("com.senozon.via.data.agents.AgentsDataset".equals(classname)
				&& (readerVersion == 1 || readerVersion == 2)) {
			// backwards compatibility: older dataset class name
			return scenario;
		} else if ("com.senozon.via.data.agents.AgentsDataSet".equals(classname)
				&& readerVersion == 1) {
			// backwards compatibility: older dataset class name
			return scenario;
		}
		return null;
	}
	
}
