package com.welrania.via.queries.spider;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.QueryResultSettingsPanel;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FacilitySpiderDrawer extends SpiderDrawer {

	private final Facility nearestFacility;

	FacilitySpiderDrawer(ViaModel model, Facility nearestFacility, NetworkLayer networkLayer) {
		super(model, networkLayer);
		this.nearestFacility = nearestFacility;
	}

	@Override
	Id getAnalyzedObjectId() {
		return nearestFacility.getId();
	}

	@Override
	Map<Id, Integer> getSpiderLinks(float time) {
		Object2IntOpenHashMap<Id> links = new Object2IntOpenHashMap<>();

		// Count how often each link is used by the vehicles of the selected legs

		float startTime = time;
		// A bin size of 0 takes the instant of time alone, so the half-open checks below match
		// what starts or ends at that time.
		float endTime = Math.nextUp(time);
		if (timebinSize > 0) {
			// Snaps time to the start of its bin, e.g. time 3725 with bin 900 gives 3600 to 4500.
			startTime = (int) (time / timebinSize) * timebinSize;
			endTime = startTime + timebinSize;
		} else if (timebinSize < 0) {
			// No limit
			startTime = Float.NEGATIVE_INFINITY;
			endTime = Float.POSITIVE_INFINITY;
		}

		Id facilityId = nearestFacility.getId();

		Scenario scenario = networkLayer.getScenario();

		// Find all legs with vehicle-usage that is near the selected
		// facility in the selected timebin
		if (getSpiderSettings().type.equals(SpiderSettings.CountType.VEHICLES_ALL_LEGS)) {
			// Find all agents which arrive or depart within the timebin at the facility.
			// Add all vehicle usages from all legs of the selected agent into selected ids.

			for (Agent agent : scenario.agents().values()) {
				// An agent is taken as soon as any activity at the facility starts or ends in the
				// bin; then every leg of that agent counts, not just those touching the facility.
				boolean useAgent = false;
				// Add the agent's vehicle usages from all legs if the agent is interesting
				for (PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof Activity) {
						Activity activity = (Activity) pe;
						if (facilityId.equals(activity.getFacilityId())) {
							boolean arrivedDuringBin = activity.getStartTime() >= startTime
									&& activity.getStartTime() < endTime;
							boolean departedDuringBin = activity.getEndTime() >= startTime
									&& activity.getEndTime() < endTime;
							if (arrivedDuringBin || departedDuringBin) {
								useAgent = true;
							}
						}
					}
				}

				if (useAgent) {
					for (PlanElement pe : agent.getPlanElements()) {
						if (pe instanceof Leg) {
							Leg leg = (Leg) pe;
							addVehicleUses(leg, links);
						}
					}
				}
			}

		} else {
			// Find legs between two activities with the given location.
			// Use arriving legs for arriving and departing legs for departing if the user so chooses.

			// We need to keep track of agents, departing and arriving legs,
			// so we only count the departing leg after the matching arriving leg.
			for (Agent agent : scenario.agents().values()) {
				// A set so a leg reached both as arriving and departing is counted once per agent.
				Set<Leg> legs = new HashSet<>();
				List<Leg> previousLegs = new ArrayList<>();
				boolean departedDuringTimebin = false;
				for (PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof Activity) {
						Activity activity = (Activity) pe;

						if (facilityId.equals(activity.getFacilityId())) {
							boolean arrivedDuringBin = showArriving && activity.getStartTime() >= startTime
									&& activity.getStartTime() < endTime;
							// Overwritten at every activity at the facility, so legs are added
							// directly only until the next such activity; a later visit that
							// departs outside the bin stops collection.
							departedDuringTimebin = showDeparting && activity.getEndTime() >= startTime
									&& activity.getEndTime() < endTime;

							// Legs gathered since the previous visit are the trip that led here,
							// so they count as arriving legs.
							if (arrivedDuringBin) {
								// Add all previous legs
								legs.addAll(previousLegs);
							}
							// Reset legs so we only get the most recent which is after the last arrival at the facility
							previousLegs.clear();
						}
					}
					if (pe instanceof Leg) {
						Leg leg = (Leg) pe;
						if (departedDuringTimebin) {
							legs.add(leg);
						} else {
							// Held back because it is only known to be an arriving leg once a
							// later activity at the facility is seen to start in the bin.
							previousLegs.add(leg);
						}
					}
				}
				// Find the vehicle usages for all selected legs
				for (Leg leg : legs) {
					addVehicleUses(leg, links);
				}
			}
		}

		return links;
	}

	private void addVehicleUses(Leg leg, Object2IntOpenHashMap<Id> links) {
		for (Leg.VehicleUsage vu : leg.getVehicleUsages()) {
			// Iterate over the trips of the used vehicle and count the links entered during the usage

			VehicleTrack veh = networkLayer.getScenario().vehicleTracks().get(vu.getVehicleId());
			// Vehicle usages whose vehicle has no track are skipped silently.
			if (veh != null) {
				for (VehicleTrack.Trip trip : veh.getTrips()) {
					VehicleTrack.LinkIterator li = trip.getLinksIterator();
					while (li.hasNext()) {
						li.next();
						Link link = li.link();
						if (link != null) {
							float enterTime = li.linkEnterTime();
							// Only count links entered while the vehicle was used on this leg.
							if (enterTime >= vu.getStartTime() && enterTime < vu.getEndTime()) {
								// Count which links were visited.
								links.addTo(link.getId(), 1);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public String getName() {
		return "Select Facility Analysis, " + nearestFacility.getId();
	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		return new FacilitySpiderSettings(this, model);
	}

	@Override
	public void saveStyle(Group style) {
		super.saveStyle(style);
		style.addParam("showArriving", showArriving);
		style.addParam("showDeparting", showDeparting);
	}

	@Override
	public void loadStyle(Group style) {
		super.loadStyle(style);
		// Both default to true when the style lacks the parameter, matching the checked state of a
		// new panel.
		showArriving = style.getBooleanParamValue("showArriving", true);
		showDeparting = style.getBooleanParamValue("showDeparting", true);
	}
}
