/*
 * Tests the network layer's query in three ways: searching a link by id, selecting links with a
 * rectangle in a rotated view, and selecting nodes in a rotated view drawn over a web map. The id
 * search goes through the query's settings panel, and the listener on the recent query results
 * captures the result it posts. The rectangle queries call doQuery directly with two corner
 * positions and read the selected links or nodes from the returned result.
 */
package com.welrania.via.queries.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultsModelImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

public class NetworkQueryTest {

	@Test
	void linkFoundByIdShowsItsNodesAndAttributes(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayer layer = (NetworkLayer) TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		List<QueryResult> added = new ArrayList<>();
		((QueryResultsModelImpl) s.model.queryResults()).addRecentQueryResultChangeListener(e -> added.add(e.queryResult));

		// as the network layer's query button: the link id entered in its search field
		JPanel search = new NetworkQuery(s.model, layer).getSettingsPanel();
		List<String> rows = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JTextField field = TestDialogs.find(search, JTextField.class, f -> true);
			field.setText("23");
			// postActionEvent fires the field's action listeners as if Enter were pressed. The
			// next line reads added.get(0) in the same EDT task, so the result must be posted
			// before this call returns.
			field.postActionEvent();
			JTable table = TestDialogs.find(added.get(0).createSettingsPanel(), JTable.class, t -> true);
			for (int row = 0; row < table.getRowCount(); row++) {
				rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 1));
			}
		});
		assertEquals("Link 23", added.get(0).getName());
		// Rows 1 and 2 must be the link's from-node and to-node; row 0 is not checked.
		assertEquals(List.of("From Node Id 2", "To Node Id 3"), rows.subList(1, 3));
		// The length and free speed rows are checked by presence only, so their order in the table
		// does not matter.
		assertTrue(rows.contains("Length 1000.0") && rows.contains("Free Speed 10.0"), rows.toString());
	}

	@Test
	void rectangleOfARotatedViewFindsALinkByItsToNode(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayer layer = (NetworkLayer) TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		// The view is rotated by a quarter turn, so the query has to handle screen and model axes
		// that no longer line up.
		s.model.getView().setAngle((float) (Math.PI / 2));

		// a rectangle around node 3 only, which ends link 23
		QueryResult result = new NetworkQuery(s.model, layer).doQuery(new Position(0, 0, 900, 900), new Position(0, 0, 1100, 1100));
		assertEquals("[23]", ((LinkQueryResult) result).selectedLinks.stream().map(l -> l.getId().toString()).toList().toString());
	}

	@Test
	void nodeRectangleOfARotatedViewOverAWebMapFindsTheNode(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaTestSteps.webMapIn2056(s, dir);
		NetworkLayer layer = (NetworkLayer) TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		s.model.getView().setAngle((float) (Math.PI / 2));

		// node 3 in the web map's CRS, in which the network layer keeps its data once drawn over the map
		Coordinate t = CoordinateTransformationFactory.getTransformation("EPSG:2056", "EPSG:3857").transform(1000, 1000);
		List<String> near = new ArrayList<>();
		// The loop takes up to 20 screenshots and stops as soon as the layer reports a node within
		// ±100 of the converted point, because the layer's data only moves into the map CRS once
		// it is drawn.
		for (int i = 0; i < 20 && near.isEmpty(); i++) {
			ViaTestSteps.screenshot(s.model, dir.resolve("frame" + i + ".png"));
			layer.forEachNodeInRegion(t.x - 100, t.y - 100, t.x + 100, t.y + 100, n -> near.add(n.getId().toString()));
		}
		assertEquals(List.of("3"), near);

		// a dragged rectangle around node 3: target coordinates and the model coordinates they map back to
		Coordinate m1 = CoordinateTransformationFactory.getTransformation("EPSG:3857", "EPSG:2056").transform(t.x - 100, t.y - 100);
		Coordinate m2 = CoordinateTransformationFactory.getTransformation("EPSG:3857", "EPSG:2056").transform(t.x + 100, t.y + 100);
		NetworkQuery query = new NetworkQuery(s.model, layer);
		query.setFindNodes(true);
		QueryResult result = query.doQuery(
				new Position(0, 0, 0, 0, (float) (t.x - 100), (float) (t.y - 100), (float) m1.x, (float) m1.y),
				new Position(0, 0, 0, 0, (float) (t.x + 100), (float) (t.y + 100), (float) m2.x, (float) m2.y));
		// Only node 3 falls inside the ±100 box.
		assertEquals("[3]", ((NodeQueryResult) result).selectedNodes.stream().map(n -> n.getId().toString()).toList().toString());
		// The painter is disposed because the web map makes this test's drawing setup different
		// from the others.
		s.view.getPainter().dispose();
	}
}
