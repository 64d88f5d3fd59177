package com.welrania.via.extensions.netEditor.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.netEditor.EditorPlugin;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.layers.LayerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The network editor plug-in started as {@code Via.loadPlugins} starts it: on the editor layer
 * from the registered factory, dragging a node onto another with the editor's mouse handler merges
 * them, the panel's Undo button restores the network, and 'Load EditLog…' replays a logged merge;
 * dragging a link onto a node of a chain of links replaces the link by the chain, and the search
 * for a chain of rail links gives up on a loop of track.
 */
class EditorPluginTest {

	/**
	 * Merges node 4 into node 3 with the mouse, undoes the merge with the panel's button, then
	 * replays the same merge from an edit log through the layer's action.
	 */
	@Test
	void draggingNodeOntoAnotherMergesThemUndoRestoresAndTheEditLogReplaysIt(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// The extensions are started before any data or layer exists, so that the layer factory
		// and the edit tool are registered when they are looked up below.
		for (ViaExtension e : new EditorPlugin().getExtensions()) {
			e.init(s.model);
		}
		// node 4 is merged into node 3: link c (2->4) duplicates b (2->3) and goes, d (4->1) then
		// starts at 3
		Path file = dir.resolve("network.xml");
		// The coordinates are the ones the mouse events use: node 4 sits at (500, 1000) where the
		// press happens, node 3 at (1000, 1000) where the drag ends.
		Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE network SYSTEM \"network_v1.dtd\">\n<network>\n<nodes>\n"
				+ "<node id=\"1\" x=\"0\" y=\"0\"/>\n<node id=\"2\" x=\"1000\" y=\"0\"/>\n"
				+ "<node id=\"3\" x=\"1000\" y=\"1000\"/>\n<node id=\"4\" x=\"500\" y=\"1000\"/>\n</nodes>\n"
				+ "<links capperiod=\"01:00:00\">\n"
				+ "<link id=\"a\" from=\"1\" to=\"2\" length=\"1000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "<link id=\"b\" from=\"2\" to=\"3\" length=\"1000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "<link id=\"c\" from=\"2\" to=\"4\" length=\"1100\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "<link id=\"d\" from=\"4\" to=\"1\" length=\"1100\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "</links>\n</network>\n");
		// Loading runs on the background worker; the network is looked up only after
		// waitUntilFinished has returned.
		Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(s.model, file.toString());
		s.model.addDataSource(ds, true);
		ds.load();
		ViaBackgroundWorker.waitUntilFinished();
		NetworkDataset network = s.model.getDataManager().getDataSet(NetworkDataset.class);
		assertNotNull(network);

		EditorLayer layer = null;
		// The layer is made the way the program makes it: through the registered factory with the
		// key "editor_network", given the network under the name "Network".
		for (LayerFactory factory : s.model.registry().findAll(LayerFactory.class)) {
			if ("editor_network".equals(factory.getKey())) {
				layer = (EditorLayer) factory.createLayer(Map.of("Network", network));
			}
		}
		assertNotNull(layer, "the extension registers the editor layer factory");
		s.model.addLayer(layer);
		QueryMouseListener mouse = null;
		for (QueryMouseButton tool : s.model.registry().findAll(QueryMouseButton.class)) {
			if (tool.getMouseListener() instanceof EditorMouseHandler) {
				mouse = tool.getMouseListener();
			}
		}
		assertNotNull(mouse, "the layer registers its edit tool");
		// edits only; the view's animation thread is stopped so no frame draws the layer meanwhile
		s.view.getPainter().noLoop();
		s.view.getPainter().getSurface().stopThread();
		// The view covers the network with 200 units to spare on each side, so every node maps to
		// a point inside the view.
		s.model.getView().zoomTo(-200f, -200f, 1200f, 1200f);

		// References are taken before the edit so that the assertSame checks after undo prove the
		// same objects came back, not equal copies.
		ENode n1 = layer.getNode(Id.create("1"));
		ENode n3 = layer.getNode(Id.create("3"));
		ENode n4 = layer.getNode(Id.create("4"));
		ELink c = layer.getLink(Id.create("c"));
		ELink d = layer.getLink(Id.create("d"));

		// press on node 4, drag onto node 3, release
		mouse.mousePressed(event(s, MouseEvent.MOUSE_PRESSED, 500, 1000));
		mouse.mouseDragged(event(s, MouseEvent.MOUSE_DRAGGED, 1000, 1000));
		mouse.mouseReleased(event(s, MouseEvent.MOUSE_RELEASED, 1000, 1000));

		assertNull(layer.getNode(Id.create("4")), "node 4 is merged away");
		assertNull(layer.getLink(Id.create("c")), "the duplicate of b is dropped");
		assertSame(d, layer.getLink(Id.create("d")));
		assertSame(n3, d.getFromNode());
		assertTrue(n3.outLinks.contains(d));

		// The button is looked up by its text among the direct children of the settings panel.
		JButton undo = button(layer.settingsPanel, "Undo");
		assertTrue(undo.isEnabled(), "an edit can be undone");
		undo.doClick();

		assertSame(n4, layer.getNode(Id.create("4")));
		assertSame(c, layer.getLink(Id.create("c")));
		assertSame(n4, c.getToNode());
		assertSame(n4, d.getFromNode());
		assertSame(n1, d.getToNode());
		assertFalse(n3.outLinks.contains(d));
		// Only b (2->3) enters node 3 again, because c went back to ending at node 4.
		assertEquals(1, n3.inLinks.size());
		assertFalse(undo.isEnabled(), "nothing is left to undo");
		assertTrue(button(layer.settingsPanel, "Redo").isEnabled());

		// the merge logged in a file, loaded with the layer's action: the file is opened, not
		// saved over, so no replace question comes
		Path log = dir.resolve("edits.log");
		// The fields are separated by tabs. After undo the network is unmerged again, so the
		// logged merge has something to replay.
		Files.writeString(log, "MERGE_NODE\t4\tINTO\t3\n");
		// A final copy of layer, so the lambdas below can use it; layer itself is assigned inside
		// a loop.
		EditorLayer editor = layer;
		Action load = Arrays.stream(layer.getLayerActions())
				.filter(a -> "Load EditLog\u2026".equals(a.getValue(Action.NAME))).findFirst().orElseThrow();
		// invokeLater instead of invokeAndWait leaves the test thread free to find and answer the
		// file dialog that the action opens.
		SwingUtilities.invokeLater(() -> load.actionPerformed(null));
		// A one-element array lets the polling lambda hand the dialog it finds back to the test.
		JFileChooser[] chooser = new JFileChooser[1];
		ViaTestSteps.await(() -> (chooser[0] = showing(JFileChooser.class)) != null);
		SwingUtilities.invokeLater(() -> {
			chooser[0].setSelectedFile(log.toFile());
			chooser[0].approveSelection();
		});
		// The wait ends either when the replay has removed node 4 or when a question dialog shows,
		// whichever comes first.
		ViaTestSteps.await(() -> editor.getNode(Id.create("4")) == null || showing(JOptionPane.class) != null);
		JOptionPane question = showing(JOptionPane.class);
		if (question != null) {
			// answered, so that no dialog stays open
			TestDialogs.click(question, "Yes");
		}
		assertNull(question, "no question before loading the log");
		// The replayed merge leaves d starting at node 3 again.
		assertSame(n3, d.getFromNode());
	}

	@Test
	void draggingLinkOntoANodeOfAChainReachedBackwardReplacesItByTheChain(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new EditorPlugin().getExtensions()) {
			e.init(s.model);
		}
		// link d (1->3) runs beside the chain 1->4->2->3; only the chain's last link starts at the
		// node 2 it is dropped on, so the chain is found walking back from 3 along in-links
		Path file = dir.resolve("network.xml");
		// d runs along y = 0, so the press at (500, 0) hits its middle, and node 2 lies at (700,
		// 300). e makes 4 and 2 reachable from each other, and f and g are extra in-links of node
		// 1, so the walk meets branches and a cycle besides the chain.
		Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE network SYSTEM \"network_v1.dtd\">\n<network>\n<nodes>\n"
				+ "<node id=\"1\" x=\"0\" y=\"0\"/>\n<node id=\"2\" x=\"700\" y=\"300\"/>\n<node id=\"3\" x=\"1000\" y=\"0\"/>\n"
				+ "<node id=\"4\" x=\"300\" y=\"300\"/>\n<node id=\"5\" x=\"0\" y=\"-300\"/>\n<node id=\"6\" x=\"-300\" y=\"0\"/>\n</nodes>\n"
				+ "<links capperiod=\"01:00:00\">\n" + link("d", 1, 3) + link("a", 1, 4) + link("b", 4, 2) + link("c", 2, 3)
				+ link("e", 2, 4) + link("f", 5, 1) + link("g", 6, 1) + "</links>\n</network>\n");
		EditorLayer layer = addEditorLayer(s, file);
		QueryMouseListener mouse = null;
		for (QueryMouseButton tool : s.model.registry().findAll(QueryMouseButton.class)) {
			if (tool.getMouseListener() instanceof EditorMouseHandler) {
				mouse = tool.getMouseListener();
			}
		}
		s.view.getPainter().noLoop();
		s.view.getPainter().getSurface().stopThread();
		// The view reaches down to -400, so nodes 5 and 6 at -300 lie inside it too.
		s.model.getView().zoomTo(-400f, -400f, 1200f, 1200f);

		// press on link d, drag onto node 2, release
		mouse.mousePressed(event(s, MouseEvent.MOUSE_PRESSED, 500, 0));
		mouse.mouseDragged(event(s, MouseEvent.MOUSE_DRAGGED, 700, 300));
		mouse.mouseReleased(event(s, MouseEvent.MOUSE_RELEASED, 700, 300));

		assertNull(layer.getLink(Id.create("d")));
		assertNull(layer.getLink(Id.create("da")), "the chain replaces d, no new link is made");
	}

	@Test
	void railChainSearchGivesUpOnALoopOfTrack(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new EditorPlugin().getExtensions()) {
			e.init(s.model);
		}
		// link d (1->3) runs beside two loops of track: 4, 5, 6 is reached from 1, and 7, 8, 9
		// leads to 3; neither loop comes back to the other end of d
		StringBuilder links = new StringBuilder(railLink("d", 1, 3) + railLink("a", 1, 4) + railLink("g", 7, 3));
		// Each ordered pair of distinct nodes in a loop gets its own link, six per loop, named "l"
		// + from + to (for example l45 and l54).
		for (int[] loop : new int[][] {{4, 5, 6}, {7, 8, 9}}) {
			for (int from : loop) {
				for (int to : loop) {
					if (from != to) {
						links.append(railLink("l" + from + to, from, to));
					}
				}
			}
		}
		StringBuilder nodes = new StringBuilder();
		// Example: node 4 sits at (400, 100) and node 9 at (900, 0).
		for (int n = 1; n <= 9; n++) {
			nodes.append("<node id=\"" + n + "\" x=\"" + (n * 100) + "\" y=\"" + (n % 3 * 100) + "\"/>\n");
		}
		Path file = dir.resolve("network.xml");
		Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE network SYSTEM \"network_v1.dtd\">\n<network>\n<nodes>\n"
				+ nodes + "</nodes>\n<links capperiod=\"01:00:00\">\n" + links + "</links>\n</network>\n");
		EditorLayer editor = addEditorLayer(s, file);
		s.view.getPainter().noLoop();
		s.view.getPainter().getSurface().stopThread();
		ELink d = editor.getLink(Id.create("d"));

		// walked forward from 1 into the first loop, and backward from 3 into the second
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertTrue(ENetworkUtils.findRailReplacementLinks(editor, d, editor.getNode(Id.create("4"))).isEmpty()));
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertTrue(ENetworkUtils.findRailReplacementLinks(editor, d, editor.getNode(Id.create("7"))).isEmpty()));
		s.view.getPainter().dispose();
	}

	/** The network in the file, opened and shown on an editor layer from the registered factory. */
	private static EditorLayer addEditorLayer(ViaTestSetup s, Path file) throws InterruptedException {
		NetworkDataset network = (NetworkDataset) ViaTestSteps.open(s.model, file);
		EditorLayer layer = null;
		for (LayerFactory factory : s.model.registry().findAll(LayerFactory.class)) {
			if ("editor_network".equals(factory.getKey())) {
				layer = (EditorLayer) factory.createLayer(Map.of("Network", network));
			}
		}
		s.model.addLayer(layer);
		return layer;
	}

	/**
	 * Differs from link only in modes="train".
	 */
	private static String railLink(String id, int from, int to) {
		return "<link id=\"" + id + "\" from=\"" + from + "\" to=\"" + to
				+ "\" length=\"500\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"train\"/>\n";
	}

	private static String link(String id, int from, int to) {
		return "<link id=\"" + id + "\" from=\"" + from + "\" to=\"" + to
				+ "\" length=\"500\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n";
	}

	/** the component of the type in a showing dialog, or null */
	private static <T extends Component> T showing(Class<T> type) {
		// Only showing JDialogs are searched, and the first match wins.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				T c = TestDialogs.find((JDialog) w, type, x -> true);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/** A left button mouse event at the screen position of the model point. */
	private static MouseEvent event(ViaTestSetup s, int id, double x, double y) {
		// Uses the view's current zoom, so it must be called after zoomTo. The result is rounded
		// to the nearest screen pixel.
		int sx = (int) Math.round(s.model.getView().modelToScreenX(x, y));
		int sy = (int) Math.round(s.model.getView().modelToScreenY(x, y));
		// Pressed, dragged and released events all carry button 1 and its down mask, with a click
		// count of 1 and no popup trigger.
		return new MouseEvent(s.view, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, sx, sy, 1, false, MouseEvent.BUTTON1);
	}

	private static JButton button(Container panel, String text) {
		for (Component c : panel.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				return (JButton) c;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
