/*
 * Creates passenger-flow layers from exactly two datasets, keyed by role name: a transit schedule
 * and an events set. Each dataset's type is checked before both are wired into a new layer,
 * schedule first. The required-dataset map tells callers which keys and types to supply.
 */
package com.welrania.via.extensions.transit.layers.passengerflow;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.extensions.transit.data.TransitScheduleDataset;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PassengerFlowLayerFactory implements LayerFactory {


	private final ViaModel model;
	private static final Map<String, Class<? extends Dataset>> requiredDataSets;
	private static final String DATASET_TRANSITSCHEDULE = "Transit Schedule";
	private static final String DATASET_EVENTS = "Events";

	static {
		// Built once and wrapped as unmodifiable, so callers of getRequiredDataSets share one map
		// they cannot change.
		Map<String, Class<? extends Dataset>> required = new HashMap<String, Class<? extends Dataset>>(
				5);
		required.put(DATASET_TRANSITSCHEDULE, TransitScheduleDataset.class);
		required.put(DATASET_EVENTS, EventsDataset.class);
		requiredDataSets = Collections.unmodifiableMap(required);
	}

	public PassengerFlowLayerFactory(ViaModel model) {
		this.model = model;
	}

	public PassengerFlowLayer createLayer(Map<String, Dataset> datasets) {
		// Only the count is checked here; each key and its type are checked below.
		if (datasets.size() != 2) {
			throw new IllegalArgumentException("Expected 2 datasets, got "
					+ datasets.size());
		}

		TransitScheduleDataset tDs = null;
		Dataset ds = datasets.get(DATASET_TRANSITSCHEDULE);
		if (ds instanceof TransitScheduleDataset) {
			tDs = (TransitScheduleDataset) ds;
		} else {
			throw new IllegalArgumentException("Expected dataset of type "
					+ TransitScheduleDataset.class.getName() + ", but got "
					+ ds.getClass().getName());
		}

		EventsDataset eDs = null;
		ds = datasets.get(DATASET_EVENTS);
		if (ds instanceof EventsDataset) {
			eDs = (EventsDataset) ds;
		} else {
			throw new IllegalArgumentException("Expected dataset of type "
					+ EventsDataset.class.getName() + ", but got "
					+ ds.getClass().getName());
		}

		PassengerFlowLayer layer = new PassengerFlowLayer(model);
		// The schedule is set before the events dataset, which registers the handlers and shows
		// the loading panel.
		layer.setTransitScheduleDataSet(tDs);
		layer.setEventsDataSet(eDs);
		return layer;
	}
	
	
	

	/**
	 * Returns no layer for any class name and writer version.
	 */
	public PassengerFlowLayer createLayer(String classname, long writerVersion) {
		return null;
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

	public String getName() {
		return "Passenger Flows at Stops";
	}

	public String getCategoryName() {
		return "Transit";
	}

	public String getKey() {
		return null;
	}

	public String getDescription() {
		return "Calculates and visualizes the number of passengers that enter or leave a transit vehicle for each stop location.";
	}

}
