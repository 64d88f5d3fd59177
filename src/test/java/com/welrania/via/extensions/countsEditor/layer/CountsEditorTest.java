package com.welrania.via.extensions.countsEditor.layer;

import static com.welrania.via.TestDialogs.find;
import static com.welrania.via.ViaTestSteps.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.carcounts.CarCountsPlugin;
import com.welrania.via.extensions.carcounts.data.CarCountsDataset;
import com.welrania.via.extensions.carcounts.data.Count;
import com.welrania.via.extensions.carcounts.data.CountsImpl;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.extensions.countsEditor.CountsEditorPlugin;
import com.welrania.via.extensions.countsEditor.data.MatsimCountsWriter;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The counts editor joined as {@code Via.loadPlugins} joins it, next to the car counts plug-in it
 * edits: stations of a counts layer are moved to other links in the editor's panel, and the edited
 * counts are written as the export action writes them and read back by the car counts reader;
 * counts of a network that no layer shows are moved as well, the last one too.
 */
class CountsEditorTest {

	/**
	 * The car counts and the network come from one network dataset here; the editor layer is added
	 * last and takes no datasets.
	 */
	@Test
	void editedCountsAreWrittenAndReadBack(@TempDir Path dir) throws Exception {
		ViaTestSetup s = setup();
		try {
			Path networkFile = Path.of(CarCountsLayer.class.getResource("network.xml").toURI());
			Path countsFile = Path.of(CarCountsLayer.class.getResource("counts.xml").toURI());
			Dataset network = ViaTestSteps.open(s.model, networkFile);
			NetworkLayerImpl networkLayer = (NetworkLayerImpl) ViaTestSteps.addLayer(s.model, "network", Map.of("Network", network));
			// The stations are moved onto links a and b, so the test waits until the network layer
			// has read link b.
			await(() -> networkLayer.getLink(Id.create("b")) != null);
			ViaTestSteps.addLayer(s.model, "counts_car", Map.of("Counts", ViaTestSteps.open(s.model, countsFile), "Network", network));
			CountsEditorLayer editor = (CountsEditorLayer) ViaTestSteps.addLayer(s.model, "editor_counts", Map.of());

			// the panel as the layer's getSettingsPanel makes it, on counts the test can write
			CountsImpl edited = new CountsImpl();
			// north (on b) goes to a, south (on a) to b; each is stored when moving to the other
			moveStations(s, edited, editor, ">", "<");

			// The description is set on the edited counts so that the read-back can show it went
			// through the writer.
			edited.setDescription("edited by hand");
			Path out = dir.resolve("edited.xml");
			new MatsimCountsWriter(edited).writeFile(out.toString());

			// The written file is opened the way the model opens any file, and must come back as a
			// car counts dataset.
			CarCountsDataset read = (CarCountsDataset) ViaTestSteps.open(s.model, out);
			Map<Id, Count> counts = read.getCounts().getCounts();
			assertEquals("edited by hand", read.getCounts().getDescription());
			assertEquals(2, counts.size());
			// Counts are keyed by link id, so north is found under a, the link it was moved to;
			// its coordinate and volumes come through the write and the read.
			Count north = counts.get(Id.create("a"));
			assertEquals("north", north.getCountingStationId());
			assertEquals(300, north.getCoord().getX(), 0);
			assertEquals(40, north.getVolumes().get(0).getValue(), 0);
			assertEquals(60, north.getVolumes().get(1).getValue(), 0);
			Count south = counts.get(Id.create("b"));
			assertEquals("south", south.getCountingStationId());
			assertEquals(1000, south.getVolumes().get(7).getValue(), 0);
		} finally {
			// Runs even when an assertion fails, so the view's painter is not left running for the
			// next test.
			s.view.getPainter().dispose();
		}
	}

	/**
	 * Here the counts layer is given a network dataset that no layer shows, and the stations must
	 * still be moved onto the shown network.
	 */
	@Test
	void countsOfANetworkNoLayerShowsAreMovedUpToTheLastStation(@TempDir Path dir) throws Exception {
		ViaTestSetup s = setup();
		try {
			// the counts belong to an old network that is loaded but not shown; they are moved onto
			// the network shown
			Path networkFile = Path.of(CarCountsLayer.class.getResource("network.xml").toURI());
			Path countsFile = Path.of(CarCountsLayer.class.getResource("counts.xml").toURI());
			// The same network text is loaded under another file name, so it becomes a second
			// dataset apart from the one the network layer shows.
			NetworkDataset old = DataLoading.load(s.model, dir.resolve("old.xml"), Files.readString(networkFile), NetworkDataset.class);
			Dataset network = ViaTestSteps.open(s.model, networkFile);
			NetworkLayerImpl networkLayer = (NetworkLayerImpl) ViaTestSteps.addLayer(s.model, "network", Map.of("Network", network));
			await(() -> networkLayer.getLink(Id.create("b")) != null);
			ViaTestSteps.addLayer(s.model, "counts_car", Map.of("Counts", ViaTestSteps.open(s.model, countsFile), "Network", old));
			CountsEditorLayer editor = (CountsEditorLayer) ViaTestSteps.addLayer(s.model, "editor_counts", Map.of());

			// The panel fills these counts in place; nothing is written to a file in this test.
			CountsImpl edited = new CountsImpl();
			// north goes to a, south to b; the last station is stored by '>' at the end
			moveStations(s, edited, editor, ">", ">");

			Map<Id, Count> counts = edited.getCounts();
			assertEquals(2, counts.size());
			assertEquals("north", counts.get(Id.create("a")).getCountingStationId());
			assertEquals("south", counts.get(Id.create("b")).getCountingStationId());
		} finally {
			s.view.getPainter().dispose();
		}
	}

	/**
	 * Both plug-ins' extensions are started on the model, so the layer types "counts_car" and
	 * "editor_counts" the tests add are known to it.
	 */
	private static ViaTestSetup setup() {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension extension : new CarCountsPlugin().getExtensions()) {
			extension.init(s.model);
		}
		for (ViaExtension extension : new CountsEditorPlugin().getExtensions()) {
			extension.init(s.model);
		}
		return s;
	}

	/** Starts the editor's panel on the counts and moves each station, north to link a and south to b, with the buttons given in turn. */
	private static void moveStations(ViaTestSetup s, CountsImpl edited, CountsEditorLayer editor, String... moves) throws Exception {
		// Everything runs on the event dispatch thread, and invokeAndWait returns only after the
		// last move, so the caller can check the counts right away.
		SwingUtilities.invokeAndWait(() -> {
			SettingsPanel panel = new SettingsPanel(s.model, edited, editor);
			// The first text field found is taken as the link field.
			JTextField link = find(panel, JTextField.class, c -> true);
			find(panel, AbstractButton.class, b -> "Start".equals(b.getText())).doClick();
			for (String move : moves) {
				// The order of the stations is not assumed: the label naming the current station
				// is read before every move.
				boolean north = find(panel, JLabel.class, l -> "north".equals(l.getText()) || "south".equals(l.getText())).getText().equals("north");
				link.setText(north ? "a" : "b");
				// The buttons are pressed in the order given; a move that stores the last station
				// has to be among them.
				find(panel, AbstractButton.class, b -> move.equals(b.getText())).doClick();
			}
		});
	}
}
