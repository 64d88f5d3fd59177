package com.welrania.via.queries.facilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryUtils;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The identify query of a facilities layer made by its registered factory, dragged over several
 * facilities: its result, once shown, leaves the view's context menu working.
 */
class IdentifyFacilityQueryTest {

	/**
	 * The result comes from a drag over both facilities, since one facility alone gives a result
	 * of a single object.
	 */
	@Test
	void resultOfSeveralFacilitiesAllowsTheContextMenu(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		QueryResult result = bothFacilitiesIdentified(s, dir);
		assertEquals("Identified Facility", result.getName());
		// the result is listed and shown, and the view's popup asks the shown results for entries
		s.model.queryResults().addQueryResult(result);
		s.model.queryResults().setActiveStatus(result, true);
		// The call must run to its end for a shown result of several facilities, and is expected
		// to return false.
		assertFalse(QueryUtils.addActiveQueryResultMenuItems(s.model.queryResults(), s.model.getQueryManager(), new JMenu()));
	}

	@Test
	void draggingBelowTheRowsOfSeveralFacilitiesKeepsTheTablesHeaders(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		QueryResult result = bothFacilitiesIdentified(s, dir);

		// the mouse is dragged in the result's table from its first row to below its last row
		Object[] header = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			JTable table = TestDialogs.find(result.createSettingsPanel(), JTable.class, t -> true);
			// Two facilities give two rows, so y = 1 falls in the first row and ten row heights
			// fall below the last row.
			for (int y : new int[] { 1, 10 * table.getRowHeight() }) {
				for (MouseMotionListener l : table.getMouseMotionListeners()) {
					// The motion listeners are called directly on the event thread, as a drag with
					// the first button held; x = 5 lies in the first column.
					l.mouseDragged(new MouseEvent(table, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, y, 1, false));
				}
			}
			// Read after both drags: dragging below the rows must leave the first column's header
			// as it was.
			header[0] = table.getColumnModel().getColumn(0).getHeaderValue();
		});
		assertEquals("Facility", header[0]);
	}

	/**
	 * Facilities f1 (shop) and f2 (home) in a layer made by the registered factory, identified as
	 * the layer's identify button asks its query for a rectangle dragged over both.
	 */
	private static QueryResult bothFacilitiesIdentified(ViaTestSetup s, Path dir) throws Exception {
		FacilitiesDataset facilities = DataLoading.load(s.model, dir.resolve("facilities.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v1.dtd">
				<facilities>
				<facility id="f1" x="200" y="100"><activity type="shop"/></facility>
				<facility id="f2" x="800" y="900"><activity type="home"/></facility>
				</facilities>
				""", FacilitiesDataset.class);
		FacilitiesLayerImpl layer = (FacilitiesLayerImpl) DataLoading.layerFactory(s.model, "facilities")
				.createLayer(Map.of("Facilities", facilities));
		s.model.addLayer(layer);
		// The layer's background work must end before the query reads its facilities.
		ViaBackgroundWorker.waitUntilFinished();
		// From 0,0 to 1000,1000 in the positions' last two values: a rectangle holding f1 at
		// 200,100 and f2 at 800,900.
		return new IdentifyFacilityQuery(s.model, layer).doQuery(new Position(0, 0, 0, 0), new Position(0, 0, 1000, 1000));
	}
}
