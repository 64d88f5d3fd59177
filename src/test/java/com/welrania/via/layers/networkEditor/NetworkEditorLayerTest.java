package com.welrania.via.layers.networkEditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaWindow;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryUtils;
import com.welrania.via.queries.networkEditor.move.MoveLinkMouseHandler;
import com.welrania.via.queries.networkEditor.remove.RemoveNodesAndLinksQueryHandler;
import com.welrania.via.queries.networkEditor.select.NetworkEditorQueryHandler;
import com.welrania.via.queries.networkEditor.split.SplitLinkMouseHandler;

import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The network editor layer over {@link TestNetwork}, from the factory {@code Via.loadLayerFactories}
 * registers with the editor licence, edited with the tools of its settings panel.
 */
class NetworkEditorLayerTest {

	@Test
	void removingLinkAndNodeLeavesNetworkThatRecalculatesItsExtentAndDraws(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			NetworkLayerImpl layer = editorLayer(s, dir);
			DefaultQueryMouseHandler remove = tool(s, RemoveNodesAndLinksQueryHandler.class);

			// the remove tool picks link 23 by its middle, then node 3 (the first link and node the
			// editor's data numbered, so their numbers leave gaps); the result's menu removes them
			SwingUtilities.invokeAndWait(() -> {
				// Link 23 runs from node 2 at (1000, 0) to node 3 at (1000, 1000), so (1000, 500)
				// is its middle. Each menu is built from the result of the click just before it.
				click(s, remove, 1000, 500);
				menuItem(s, "Remove link").doClick();
				click(s, remove, 1000, 1000);
				menuItem(s, "Remove node").doClick();
			});

			assertNull(layer.getLink(Id.create("23")));
			assertNull(layer.getNode(Id.create("3")));
			// nodes 1 and 2 are left; the extent's zero height is widened by 1/200 of its width
			AbstractLayer.Extent extent = layer.getExtent();
			// Width 1000, height 0: 1000 / 200 = 5 on each side gives y from -5 to 5.
			assertEquals(List.of(0f, -5f, 1000f, 5f), List.of(extent.minX, extent.minY, extent.maxX, extent.maxY));
			List<String> links = new ArrayList<>();
			for (NetworkLayer.LinkIterator it = layer.linkIterator(); it.hasNext();) {
				links.add(it.next().getId().toString());
			}
			assertEquals(List.of("12"), links);

			// the view still draws link 12, and no more link 23
			s.view.getPainter().loop();
			boolean drawn = false;
			// Drawing is asynchronous, so up to 20 frames are taken, stopping at the first that
			// shows 12 and not 23.
			for (int i = 0; i < 20 && !drawn; i++) {
				BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("shot.png"));
				int w = image.getWidth();
				int h = image.getHeight();
				int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
				drawn = TestWindow.showsLink(pixels, w, h, s.model.getView(), 500, 0, 500, 500)
						&& !TestWindow.showsLink(pixels, w, h, s.model.getView(), 1000, 500, 500, 500);
			}
			assertTrue(drawn, "link 12 is not drawn, or link 23 still is");
		} finally {
			TestWindow.dispose(window);
		}
	}

	@Test
	void findToolWildcardSearchFindsTheMatchingNodes(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			editorLayer(s, dir);
			Container panel = tool(s, NetworkEditorQueryHandler.class).getQueryHandler().getSettingsPanel();

			// "Find Nodes", then "*" entered in the search field
			List<String> ids = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				TestDialogs.find(panel, JToggleButton.class, b -> "Find Nodes".equals(b.getToolTipText())).doClick();
				JTextField field = TestDialogs.find(panel, JTextField.class, f -> true);
				field.setText("*");
				// Fires the field's action listeners, as Enter would.
				field.postActionEvent();

				QueryResult found = s.model.queryResults().getActiveQueryResults().iterator().next();
				JTable table = TestDialogs.find(found.createSettingsPanel(), JTable.class, t -> true);
				for (int row = 0; row < table.getRowCount(); row++) {
					ids.add(table.getValueAt(row, 0).toString());
				}
			});
			// "*" matches every node, listed in id order.
			assertEquals(List.of("1", "2", "3"), ids);
		} finally {
			TestWindow.dispose(window);
		}
	}

	@Test
	void selectAndRemoveToolRectanglesOfARotatedViewFindALinkByItsToNode(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			editorLayer(s, dir);
			// A quarter turn, so the screen rectangle no longer lines up with the model's axes.
			s.model.getView().setAngle((float) (Math.PI / 2));
			DefaultQueryMouseHandler select = tool(s, NetworkEditorQueryHandler.class);

			// a rectangle dragged around node 3 only, which ends link 23
			assertEquals(List.of("23"), linksInDraggedRectangle(s, select, 900, 1100));
			// the remove tool dragged the same way
			assertEquals(List.of("23"), linksInDraggedRectangle(s, tool(s, RemoveNodesAndLinksQueryHandler.class), 900, 1100));
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** The ids in the "Link" table of the result of the tool dragged from (from, from) to (to, to). */
	private static List<String> linksInDraggedRectangle(ViaTestSetup s, DefaultQueryMouseHandler tool, double from, double to)
			throws Exception {
		List<String> ids = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			tool.mousePressed(event(s, MouseEvent.MOUSE_PRESSED, from, from));
			tool.mouseDragged(event(s, MouseEvent.MOUSE_DRAGGED, to, to));
			tool.mouseReleased(event(s, MouseEvent.MOUSE_RELEASED, to, to));

			QueryResult found = s.model.queryResults().getActiveQueryResults().iterator().next();
			// The result may hold more than one table; the links are the one headed "Link".
			JTable table = TestDialogs.find(found.createSettingsPanel(), JTable.class,
					t -> "Link".equals(t.getColumnModel().getColumn(0).getHeaderValue()));
			for (int row = 0; row < table.getRowCount(); row++) {
				ids.add(table.getValueAt(row, 0).toString());
			}
		});
		return ids;
	}

	@Test
	void linkWhoseEndWasMovedOntoAnotherNodeCanStillBeRemoved(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			NetworkLayerImpl layer = editorLayer(s, dir);
			QueryMouseListener move = listener(s, MoveLinkMouseHandler.class);
			DefaultQueryMouseHandler remove = tool(s, RemoveNodesAndLinksQueryHandler.class);

			// the move tool grabs link 12 near its end at node 2 and drops that end on node 3; the
			// remove tool then picks the link by the middle of its new course
			SwingUtilities.invokeAndWait(() -> {
				// (900, 0) is on link 12, 100 from node 2 at (1000, 0); the drop is on node 3 at
				// (1000, 1000).
				move.mousePressed(event(s, MouseEvent.MOUSE_PRESSED, 900, 0));
				move.mouseDragged(event(s, MouseEvent.MOUSE_DRAGGED, 1000, 1000));
				move.mouseReleased(event(s, MouseEvent.MOUSE_RELEASED, 1000, 1000));
			});
			assertEquals("3", layer.getLink(Id.create("12")).getToNodeId().toString());
			SwingUtilities.invokeAndWait(() -> {
				// Link 12 now runs from node 1 at (0, 0) to (1000, 1000), so (500, 500) is its
				// middle.
				click(s, remove, 500, 500);
				menuItem(s, "Remove link").doClick();
			});
			assertNull(layer.getLink(Id.create("12")));
		} finally {
			TestWindow.dispose(window);
		}
	}

	@Test
	void splittingLinkProportionallyToThePickedPointSharesItsLength(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			NetworkLayerImpl layer = editorLayer(s, dir);
			QueryMouseListener split = listener(s, SplitLinkMouseHandler.class);

			// a click on link 12 a quarter along it picks the split point; the lengths are then
			// shared in proportion to it
			SwingUtilities.invokeAndWait(() -> {
				// Link 12 runs from (0, 0) to (1000, 0), so (250, 0) is a quarter along it.
				split.mousePressed(event(s, MouseEvent.MOUSE_PRESSED, 250, 0));
				split.mouseReleased(event(s, MouseEvent.MOUSE_RELEASED, 250, 0));
				Container panel = split.getQueryHandler().getSettingsPanel();
				TestDialogs.find(panel, JComboBox.class, c -> true).setSelectedItem("proportional based on selected split point");
				TestDialogs.find(panel, JButton.class, b -> "split link".equals(b.getText())).doClick();
			});
			assertNull(layer.getLink(Id.create("12")));
			double first = layer.getLink(Id.create("1_1_2")).getLength();
			double second = layer.getLink(Id.create("1_2_2")).getLength();
			// The picked point passes through whole screen pixels, so the first part is only near
			// 250; the two parts still add up to the full 1000.
			assertEquals(250, first, 10);
			assertEquals(1000, first + second, 1e-6);
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** The editor layer over the test network, loaded, with the animation thread stopped while it is edited. */
	private static NetworkLayerImpl editorLayer(ViaTestSetup s, Path dir) throws Exception {
		// Registered before addLayer looks the factory up by "networkEditor".
		s.model.registry().register(new NetworkEditorLayerFactory(s.model));
		NetworkLayerImpl layer = (NetworkLayerImpl) ViaTestSteps.addLayer(s.model, "networkEditor",
				Map.of("Network", TestNetwork.load(s.model, dir)));
		ViaBackgroundWorker.waitUntilFinished();
		s.view.getPainter().noLoop();
		// The network spans 0 to 1000 both ways; the margin keeps every node and link middle on
		// screen.
		s.model.getView().zoomTo(-200f, -200f, 1200f, 1200f);
		return layer;
	}

	/** The mouse handler of the editor tool, with a query handler of the type, that the layer registered. */
	private static DefaultQueryMouseHandler tool(ViaTestSetup s, Class<? extends QueryHandler> type) {
		for (QueryMouseButton button : s.model.registry().findAll(QueryMouseButton.class)) {
			if (button.getMouseListener() instanceof DefaultQueryMouseHandler
					&& type.isInstance(((DefaultQueryMouseHandler) button.getMouseListener()).getQueryHandler())) {
				return (DefaultQueryMouseHandler) button.getMouseListener();
			}
		}
		// Fails at once rather than returning null to the caller.
		throw new AssertionError("no tool " + type.getSimpleName());
	}

	/** The mouse handler of the type that the layer registered as an editor tool. */
	private static QueryMouseListener listener(ViaTestSetup s, Class<? extends QueryMouseListener> type) {
		for (QueryMouseButton button : s.model.registry().findAll(QueryMouseButton.class)) {
			if (type.isInstance(button.getMouseListener())) {
				return button.getMouseListener();
			}
		}
		throw new AssertionError("no tool " + type.getSimpleName());
	}

	/** A left click of the tool at the screen position of the model point. */
	private static void click(ViaTestSetup s, DefaultQueryMouseHandler tool, double x, double y) {
		tool.mouseClicked(event(s, MouseEvent.MOUSE_CLICKED, x, y));
	}

	/** A left button mouse event at the screen position of the model point. */
	private static MouseEvent event(ViaTestSetup s, int id, double x, double y) {
		// Both model coordinates are passed for each screen coordinate, since a rotated view mixes
		// them.
		int sx = (int) Math.round(s.model.getView().modelToScreenX(x, y));
		int sy = (int) Math.round(s.model.getView().modelToScreenY(x, y));
		return new MouseEvent(s.view, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, sx, sy, 1, false,
				MouseEvent.BUTTON1);
	}

	/** The entry of the view's right-click menu, made from the active query results. */
	private static AbstractButton menuItem(ViaTestSetup s, String text) {
		// A fresh menu filled from the active query results, so an entry can be clicked without
		// opening a popup.
		JMenu menu = new JMenu();
		QueryUtils.addActiveQueryResultMenuItems(s.model.queryResults(), s.model.getQueryManager(), menu);
		AbstractButton item = TestDialogs.find(menu.getPopupMenu(), JMenuItem.class, i -> text.equals(i.getText()));
		// Fails with the entry's text here rather than with a null pointer at the click.
		assertNotNull(item, "no menu entry " + text);
		return item;
	}
}
