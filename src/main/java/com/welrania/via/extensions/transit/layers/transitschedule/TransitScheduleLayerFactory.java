package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.vehicles.VehiclesDataset;
import com.welrania.via.extensions.transit.data.TransitScheduleDataset;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates transit schedule layers from a transit schedule, with events and transit vehicles as
 * optional datasets, or empty by type name when a saved layer is read.
 */
public class TransitScheduleLayerFactory implements LayerFactory {

	/**
	 * These keys must match the names looked up in createLayer. Both maps are unmodifiable, shared
	 * by every instance and returned directly, so callers cannot change them.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets;
	private static final Map<String, Class<? extends Dataset>> optionalDataSets;
	private static final String DATASET_TRANSITSCHEDULE = "Transit Schedule";
	private static final String DATASET_EVENTS = "Events";
	private static final String DATASET_VEHICLES = "Vehicles";

	static {
		Map<String, Class<? extends Dataset>> required = new HashMap<String, Class<? extends Dataset>>(3);
		required.put(DATASET_TRANSITSCHEDULE, TransitScheduleDataset.class);
		requiredDataSets = Collections.unmodifiableMap(required);

		Map<String, Class<? extends Dataset>> optional = new HashMap<String, Class<? extends Dataset>>(3);
		optional.put(DATASET_EVENTS, EventsDataset.class);
		optional.put(DATASET_VEHICLES, VehiclesDataset.class);
		optionalDataSets = Collections.unmodifiableMap(optional);
	}

	private final ViaModel model;
	private final Scenario scenario;

	/**
	 * Every layer of this factory works on the given scenario, which collects the transit data
	 * from the events.
	 */
	public TransitScheduleLayerFactory(final ViaModel model, final Scenario scenario) {
		this.model = model;
		this.scenario = scenario;
	}

	/**
	 * Requires the transit schedule; events and vehicles are set only when given. A dataset of the
	 * wrong type under a known name throws IllegalArgumentException.
	 */
	@Override
	public TransitScheduleLayer createLayer(final Map<String, Dataset> datasets) {
		// The count includes entries under any name, so unknown names are ignored but still count
		// toward the limit of 3. A map holding only unknown names passes here and fails at the
		// schedule check.
		if (datasets.size() < 1 || datasets.size() > 3) {
			throw new IllegalArgumentException("Expected 1 to 3 datasets, got " + datasets.size());
		}

		Dataset ds = datasets.get(DATASET_TRANSITSCHEDULE);
		// instanceof is false for null, so a missing schedule also throws, reporting "null".
		if (!(ds instanceof TransitScheduleDataset)) {
			throw new IllegalArgumentException("Expected dataset of type " + TransitScheduleDataset.class.getName() + ", but got " + (ds == null ? "null" : ds.getClass().getName()));
		}
		// The layer is built before the optional datasets are checked. A wrong type under "Events"
		// or "Vehicles" throws afterwards, and this layer is never returned.
		TransitScheduleLayer layer = new TransitScheduleLayer(this.model, (TransitScheduleDataset) ds, this.scenario);

		ds = datasets.get(DATASET_EVENTS);
		if (ds instanceof EventsDataset) {
			layer.setEventsDataset((EventsDataset) ds);
		} else if (ds != null) {
			throw new IllegalArgumentException("Expected dataset of type " + EventsDataset.class.getName() + ", but got " + ds.getClass().getName());
		}

		ds = datasets.get(DATASET_VEHICLES);
		if (ds instanceof VehiclesDataset) {
			layer.setVehiclesDataset((VehiclesDataset) ds);
		} else if (ds != null) {
			throw new IllegalArgumentException("Expected dataset of type " + VehiclesDataset.class.getName() + ", but got " + ds.getClass().getName());
		}

		return layer;
	}

	/**
	 * A saved layer is created without a schedule; its data reader sets the schedule afterwards.
	 * Any other type name returns null so other factories can be tried.
	 */
	@Override
	public TransitScheduleLayer createLayer(final String typeName, final long writerVersion) {
		if (TransitScheduleLayer.LAYER_TYPE_NAME.equals(typeName)) {
			// The schedule stays null until it is set later. Until then, the layer must not assume
			// it has one.
			return new TransitScheduleLayer(this.model, null, this.scenario);
		}
		return null;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return optionalDataSets;
	}

	@Override
	public String getName() {
		return TransitScheduleLayer.LAYER_TYPE_NAME;
	}

	@Override
	public String getCategoryName() {
		return "Transit";
	}

	@Override
	public String getKey() {
		return "transitSchedule";
	}

	@Override
	public String getDescription() {
		return "Displays the stops, lines and routes of a transit schedule and analyses the transit passengers and vehicles from events.";
	}

}
