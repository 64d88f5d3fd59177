package com.welrania.via.extensions.transit.queries.transitLine.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.utils.data.Id;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.extensions.transit.queries.transitLine.TransitRouteAnalysisAction;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.DiscreteTransitStopOrAreaAttribute;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Path;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The route flow analysis of the route analysis window counts the passengers between each pair of
 * stops of the route and hands the flows to its chart and data table.
 */
class RouteFlowAnalysisTest {

	@AfterAll
	static void close() {
		// The route analysis windows are disposed once, after all tests of the class.
		TransitTestScenario.disposeWindows();
	}

	@Test
	void countsPassengerFlowsBetweenTheStopsOfTheRoute(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		TransitRouteChartsQueryResult result = (TransitRouteChartsQueryResult) s.doAction(s.routeObject("1", "1e"),
				TransitRouteAnalysisAction.class);
		TransitRouteCharts charts = result.charts;
		charts.showAnalysis(RouteFlowAnalysis.class);
		// The range covers the whole day, so row 2 names it as 00:00:00 to 24:00:00.
		charts.setRange(0, 24 * 3600);

		JTable table = null;
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && "Transit Routes Info".equals(frame.getTitle())) {
				// The window is found by its title and the table by its "from" header cell.
				table = flowTable(frame);
			}
		}
		assertNotNull(table, "route flow table in the route analysis window");
		// header rows: line, route, subtitle, empty, stop names, stop ids; then one row per boarding stop
		assertEquals("1", table.getValueAt(0, 0));
		assertEquals("1e", table.getValueAt(1, 0));
		assertEquals("1 departure between 00:00:00 and 24:00:00", table.getValueAt(2, 0));
		assertEquals("Alpha", table.getValueAt(4, 2));
		assertEquals("Transfer", table.getValueAt(4, 4));
		// bus1 carried p1 from A to T and p2 from B to T
		assertEquals(0.0, table.getValueAt(6, 3));
		// Rows 6 and 7 are boardings at A and B, and columns 2, 3 and 4 are A, B and T. A cell
		// after its row's stop with no passengers reads 0.0. A cell at or before it is null.
		assertEquals(1.0, table.getValueAt(6, 4));
		assertEquals(1.0, table.getValueAt(7, 4));
		assertNull(table.getValueAt(7, 2));
	}

	@Test
	void opensForARouteWithAnUnnamedStop(@TempDir Path dir) throws Exception {
		// stop names are optional in a schedule
		TransitTestScenario s = TransitTestScenario.loadSchedule(dir,
				TransitTestScenario.SCHEDULE.replace(" name=\"Alpha\"", ""));
		TransitRouteChartsQueryResult result = (TransitRouteChartsQueryResult) s.doAction(s.routeObject("1", "1e"),
				TransitRouteAnalysisAction.class);
		// the stops' "Name" attribute of the analysis names the stop by its id
		DiscreteTransitStopOrAreaAttribute name = (DiscreteTransitStopOrAreaAttribute) result.charts.getStopAttributes()
				.getAttributeByName("Name");
		// A stop without a name is named by its id, while a named stop keeps its name.
		assertEquals("A", name.getValue(Id.create("A^1"), 0f));
		assertEquals("Bravo", name.getValue(Id.create("B^1"), 0f));
	}

	/** The flow table writes "from" beside the stop ids of its header. */
	private static JTable flowTable(Container container) {
		for (Component c : container.getComponents()) {
			// The size checks keep getValueAt(5, 0) from being read on a smaller table.
			if (c instanceof JTable t && t.getRowCount() > 5 && t.getColumnCount() > 1 && "from".equals(t.getValueAt(5, 0))) {
				return t;
			}
			if (c instanceof Container) {
				JTable t = flowTable((Container) c);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
