/*
 * Builds one agent whose home activity, car leg and work activity make a single trip, then walks
 * the iterable of each of the four trip and leg start and end point providers twice, expecting one
 * point on each pass.
 */
package com.welrania.via.layers.activities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.AgentImpl;
import com.welrania.via.data.scenario.Leg;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RelationPointProvidersTest {

	/** Each pass over the start and end points of trips and legs gives every point again. */
	@Test
	void pointsCanBeIteratedMoreThanOnce() {
		ViaTestSetup s = new ViaTestSetup();
		AgentImpl agent = s.scenario.agents().getOrCreate(Id.create("p1"));
		// The home activity has no start (NaN) and ends at 28800, the leg runs from 28800 to
		// 30600, and the work activity starts at 30600 with no end, so there is exactly one trip
		// and one leg.
		agent.addActivity(new Activity(agent, Float.NaN, 28800, "home", 0, 0));
		agent.addLeg(new Leg(28800, 30600, "car"));
		agent.addActivity(new Activity(agent, 30600, Float.NaN, "work", 100, 200));

		TripsRelationProvider trips = new TripsRelationProvider(s.scenario.agents());
		LegsRelationProvider legs = new LegsRelationProvider(s.scenario.agents());
		for (PointDataProvider provider : List.of(new TripStartPointProvider(trips), new TripEndPointProvider(trips),
				new LegStartPointProvider(legs), new LegEndPointProvider(legs))) {
			// The iterable is fetched once and walked twice, so an iterable that can only be
			// walked once gives an empty list on pass 1.
			Iterable<? extends DataPoint> points = provider.getDataPoints();
			for (int pass = 0; pass < 2; pass++) {
				List<DataPoint> list = new ArrayList<>();
				points.forEach(list::add);
				// The message names the provider class and the pass, so a failure shows which
				// provider and which walk lost its point.
				assertEquals(1, list.size(), provider.getClass().getSimpleName() + " pass " + pass);
			}
		}
	}
}
