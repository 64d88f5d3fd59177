package com.welrania.via.queries.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultsModelImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
			field.postActionEvent();
			JTable table = TestDialogs.find(added.get(0).createSettingsPanel(), JTable.class, t -> true);
			for (int row = 0; row < table.getRowCount(); row++) {
				rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 1));
			}
		});
		assertEquals("Link 23", added.get(0).getName());
		assertEquals(List.of("From Node Id 2", "To Node Id 3"), rows.subList(1, 3));
		assertTrue(rows.contains("Length 1000.0") && rows.contains("Free Speed 10.0"), rows.toString());
	}

	@Test
	void rectangleOfARotatedViewFindsALinkByItsToNode(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayer layer = (NetworkLayer) TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		s.model.getView().setAngle((float) (Math.PI / 2));

		// a rectangle around node 3 only, which ends link 23
		QueryResult result = new NetworkQuery(s.model, layer).doQuery(new Position(0, 0, 900, 900), new Position(0, 0, 1100, 1100));
		assertEquals("[23]", ((LinkQueryResult) result).selectedLinks.stream().map(l -> l.getId().toString()).toList().toString());
	}
}
