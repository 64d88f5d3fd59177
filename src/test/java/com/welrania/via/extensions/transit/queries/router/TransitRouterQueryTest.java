package com.welrania.via.extensions.transit.queries.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.mistam.pt.analysis.raptor.RaptorRoute;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResultsModelImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transit router of the schedule layer's tool bar, given a line dragged on the map from A to
 * D, finds the trip with line 1 to T and line 2 on to D.
 */
class TransitRouterQueryTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void findsATripWithATransfer(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		QueryHandler router = null;
		// If several buttons hold a router, the last one found is used.
		for (QueryMouseButton button : s.model.registry().findAll(QueryMouseButton.class)) {
			if (button.getMouseListener() instanceof DefaultQueryMouseHandler handler
					&& handler.getQueryHandler() instanceof TransitRouterQuery) {
				router = handler.getQueryHandler();
			}
		}
		assertNotNull(router, "router button of the transit schedule layer");

		// The first router result added completes the future, and later completions are ignored.
		// The 5-second get below fails the test with a TimeoutException if no result arrives.
		CompletableFuture<TransitRouterQueryResult> added = new CompletableFuture<>();
		((QueryResultsModelImpl) s.model.queryResults()).addRecentQueryResultChangeListener(event -> {
			if (event.resultAdded && event.queryResult instanceof TransitRouterQueryResult r) {
				added.complete(r);
			}
		});
		// the trip starts at 06:54, before the time range of the events
		s.model.timeModel().setCustomTimeRange(0, 24 * 3600);
		// 6.9 * 3600 = 24840 s.
		s.model.timeModel().jumpToTime(6.9f * 3600);
		// the first query builds the router in the background and adds its result when done
		assertNull(router.doQuery(new Position(0, 0, 0, 0), new Position(0, 0, 6000, 6000)));
		TransitRouterQueryResult result = added.get(5, TimeUnit.SECONDS);

		List<RaptorRoute.RoutePart> rides = new ArrayList<>();
		// The table is reached by casting the panel's first component to a scroll pane, so a
		// change in the panel's layout breaks this line.
		JTable table = (JTable) ((javax.swing.JScrollPane) result.createSettingsPanel().getComponent(0)).getViewport().getView();
		for (int row = 0; row < table.getRowCount(); row++) {
			RaptorRoute.RoutePart part = (RaptorRoute.RoutePart) table.getValueAt(row, 0);
			// Rows whose part has no route are skipped, so only the transit rides are counted.
			if (part.route != null) {
				rides.add(part);
			}
		}
		assertEquals(2, rides.size());
		assertEquals("1", rides.get(0).line.getId().toString());
		assertEquals(s.stop("A"), rides.get(0).fromStop);
		assertEquals(s.stop("T"), rides.get(0).toStop);
		assertEquals(7 * 3600, rides.get(0).ptDepartureTime);
		assertEquals("2", rides.get(1).line.getId().toString());
		assertEquals(s.stop("T"), rides.get(1).fromStop);
		assertEquals(s.stop("D"), rides.get(1).toStop);
		// 7.25 * 3600 + 600 = 26100 + 600 = 26700 s, the arrival at D.
		assertEquals(7.25 * 3600 + 600, rides.get(1).arrivalTime);
	}
}
