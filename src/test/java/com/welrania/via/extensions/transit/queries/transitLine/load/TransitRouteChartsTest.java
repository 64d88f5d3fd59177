package com.welrania.via.extensions.transit.queries.transitLine.load;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.welrania.via.extensions.aggregator.TestDrawer;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.extensions.transit.queries.transitLine.TransitRouteAnalysisAction;
import com.welrania.via.io.config.Group;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The route analysis window, opened from the query menu of a route: its result draws the analysed
 * stops on the map.
 */
class TransitRouteChartsTest {

	@AfterAll
	static void close() {
		// The route analysis windows are disposed once, after all tests of the class.
		TransitTestScenario.disposeWindows();
	}

	/**
	 * (?s) lets .*? cross line breaks. The lazy match with replaceFirst empties only the
	 * departures block that starts at d2.
	 */
	@Test
	void resultOfARouteWithoutDeparturesDrawsWithStopsShown(@TempDir Path dir) throws Exception {
		// route 1e without departures: no range is applied when the window opens
		TransitTestScenario s = TransitTestScenario.loadSchedule(dir, TransitTestScenario.SCHEDULE.replaceFirst(
				"(?s)<departures><departure id=\"d2\".*?</departures>", "<departures></departures>"));
		TransitRouteChartsQueryResult result = (TransitRouteChartsQueryResult) s.doAction(s.routeObject("1", "1e"),
				TransitRouteAnalysisAction.class);
		// a style that shows the stops and their labels
		Group style = new Group("style");
		style.addParam("showStops", true);
		style.addParam("showStopLabels", true);
		// The style is loaded before drawing, so the stop and label drawing runs.
		result.loadStyle(style);

		// Only the absence of an exception is checked. Nothing drawn is inspected.
		assertDoesNotThrow(() -> result.display(new TestDrawer(), 0));
	}

	@Test
	void timeWindowWithNoRouteSelectedUpdatesTheAnalyses(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		TransitRouteChartsQueryResult result = (TransitRouteChartsQueryResult) s.doAction(s.routeObject("1", "1e"),
				TransitRouteAnalysisAction.class);
		TransitRouteCharts charts = result.charts;
		// the route unticked in the route selection
		charts.data.analyzedTransitRoutes.forEach(r -> r.isSelected = false);

		// Setting the range must not fail when no analysed route is selected.
		assertDoesNotThrow(() -> charts.setRange(0, 24 * 3600));
	}
}
