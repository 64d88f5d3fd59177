/*
 * Builds the activity statistics chart over one agent with an untyped activity and a "work"
 * activity, and checks the series of the plot's dataset and their order.
 */
package com.welrania.via.layers.activities.actions.actstats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.AgentImpl;

import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;

class ActStatisticsChartTest {

	/** An activity without a type is counted and shown as the series "null" beside the typed ones. */
	@Test
	void activityWithoutTypeIsShown() {
		ViaTestSetup s = new ViaTestSetup();
		AgentImpl agent = s.scenario.agents().getOrCreate(Id.create("p1"));
		// A null type, where the other activity carries "work".
		agent.addActivity(new Activity(agent, Float.NaN, 28800, null, 0, 0));
		agent.addActivity(new Activity(agent, 30600, Float.NaN, "work", 0, 0));

		XYDataset dataset = new ActStatisticsChart(s.scenario).getChart().getXYPlot().getDataset();
		// One series for each type, the null type included, with the null one expected ahead of
		// "work".
		assertEquals(2, dataset.getSeriesCount());
		assertEquals("null", dataset.getSeriesKey(0));
		assertEquals("work", dataset.getSeriesKey(1));
	}
}
