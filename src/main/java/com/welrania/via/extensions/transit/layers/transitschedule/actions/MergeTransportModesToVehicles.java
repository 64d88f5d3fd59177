package com.welrania.via.extensions.transit.layers.transitschedule.actions;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class MergeTransportModesToVehicles extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final ViaModel model;
	private final TransitScheduleLayer layer;

	public MergeTransportModesToVehicles(final ViaModel model, final TransitScheduleLayer layer) {
		super("Merge TransportModes to Vehicles");

		this.model = model;
		this.layer = layer;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The merge runs on its own thread so the event thread is not blocked while every
		// departure of every route is scanned.
		new Thread(this::doMerge, "TransportModeMerger").start();
	}

	private void doMerge() {
		// Busyness is raised before any lookup and lowered in the finally block, so an exception
		// in the loop still leaves the counter balanced.
		layer.getGuiDelegate().incBusyness();
		try {
			final Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
			final Transit transit = scenario.transit();

			final TransitSchedule schedule = layer.getSchedule();

			// go over every line
			for (TransitLine line : schedule.getTransitLines()) {
				// for every route
				for (TransitRoute route : line.getRoutes()) {
					// attempt to identify the transport mode
					final String mode = route.getTransportMode();

					// then, for every departure, check if the vehicle has a transit-assignment at the
					// given departure time (+1). if yes, merge the transport mode to the vehicle-track.
					for (Departure dep : route.getDepartures()) {
						// A departure with no assignment at its time plus one second is skipped,
						// and a vehicle id with no track leaves nothing to change.
						final Id vehicleId = dep.getVehicleId();

						// fetch the assignment
						final TransitAssignment ta = transit.getTransitAssignmentForVehicle(vehicleId, dep.getDepartureTime() + 1.0);
						if (ta == null) {
							continue;
						}

						// the assignment was found, the vehicle has a t-a at this time. fetch the vehicle.
						final VehicleTrack vehicle = scenario.vehicleTracks().get(vehicleId);
						if (vehicle != null) {
							// and check all vehicle trips.
							// if the trip started later than the departure, merge the transport mode
							for (VehicleTrack.Trip trip : vehicle.getTrips()) {
								// Every trip of the vehicle starting at or after this departure
								// gets the mode, so a later departure processed afterwards
								// overwrites the mode of those later trips.
								if (trip.getStartTime() >= dep.getDepartureTime()) {
									trip.setMode(mode);
								}
							}
						}
					}
				}
			}
		} finally {
			layer.getGuiDelegate().decBusyness();
		}
	}

}
