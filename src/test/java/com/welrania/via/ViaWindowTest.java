package com.welrania.via;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.app.preferences.ColorsPreferencesPanel;
import com.welrania.via.app.preferences.GeneralPreferencesPanel;
import com.welrania.via.app.preferences.Preferences.KnownCrs;
import com.welrania.via.app.preferences.PreferencesDialog;
import com.welrania.via.app.preferences.SelectCrs;
import com.welrania.via.gui.LayersControl;
import com.welrania.via.io.config.Group;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;

/**
 * The main window as {@code Via.run} builds it, behind the licence check.
 */
class ViaWindowTest {

	/**
	 * Builds the window as the program does; the finally block disposes it even when an assertion
	 * fails, so no window outlives the test.
	 */
	@Test
	void mainWindowOpensWithItsMenusAndDrawsTheLoadedNetwork(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			// the window adds its Time and Window menus before the last one
			JMenuBar menuBar = window.getJMenuBar();
			List<String> menus = new ArrayList<>();
			for (int i = 0; i < menuBar.getMenuCount(); i++) {
				menus.add(menuBar.getMenu(i).getText());
			}
			// The exact list also checks order: Time and Window come before Help, which stays
			// last.
			assertEquals(List.of("File", "Time", "Window", "Help"), menus);
			assertTrue(showsLogo(s), "the Welrania logo is not drawn");

			TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));

			// the middle of link 23 shows the link, the empty inside of the L does not
			PApplet p = s.view.getPGraphics();
			boolean drawn = false;
			// Polls up to 100 times at 100 ms (about 10 s), because the view draws on its own
			// thread. Each round asks for a redraw, then reads the pixels again with loadPixels.
			for (int i = 0; i < 100 && !drawn; i++) {
				s.view.requestRedraw();
				Thread.sleep(100);
				p.loadPixels();
				drawn = TestWindow.showsLink(p.pixels, p.width, p.height, s.model.getView(), 1000, 500, 500, 500);
			}
			assertTrue(drawn, "the link is not drawn");
			// with a network shown, the combined logo takes its place
			assertTrue(showsLogo(s), "the MATSim logo is not drawn");
		} finally {
			TestWindow.dispose(window);
		}
	}

	/**
	 * Whether the view shows the logo overlay's image, 150 by 40 pixels 10 from the bottom-right
	 * corner, against the background above it.
	 */
	private static boolean showsLogo(ViaTestSetup s) throws InterruptedException {
		PApplet p = s.view.getPGraphics();
		for (int i = 0; i < 100; i++) {
			s.view.requestRedraw();
			Thread.sleep(100);
			p.loadPixels();
			// The logo is 150 wide and ends 10 from the right edge, so it spans width-160 to
			// width-10 and its middle column is width-85.
			int x = p.width - 85;
			// the size is set once the view has drawn its first frame
			if (p.width > 0 && p.pixels[(p.height - 30) * p.width + x] != p.pixels[(p.height - 70) * p.width + x]) {
				return true;
			}
		}
		return false;
	}

	@Test
	void optionsShowTheColorsTabAndKeepAnAddedColour() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		// Stays null if openOptions throws, so the finally block disposes only a frame that was
		// actually found.
		JFrame[] options = new JFrame[1];
		try {
			options[0] = openOptions(s, window);

			TestDialogs.click(options[0], "Colors");
			TestDialogs.click(options[0], "Add Color");
			// An empty task waits until the events queued by the clicks have run on the event
			// thread.
			SwingUtilities.invokeAndWait(() -> { });

			ColorsPreferencesPanel colors = TestDialogs.find(options[0], ColorsPreferencesPanel.class, c -> true);
			assertTrue(colors.isShowing(), "the Colors tab is not shown");
			// The fresh setup's colour list is expected to be empty, so the one row is the added
			// colour.
			assertEquals(1, TestDialogs.find(colors, JTable.class, t -> true).getRowCount());
			Group kept = s.model.getPreferences().getCustomData().get("customColors");
			// The first custom colour is kept under the key "0"; a newly added colour is gray.
			assertEquals(ColorUtils.color2int(Color.GRAY), kept.getIntParamValue("0"));
		} finally {
			if (options[0] != null) {
				SwingUtilities.invokeAndWait(options[0]::dispose);
			}
			TestWindow.dispose(window);
		}
	}

	@Test
	void optionsKeepTheEditOfAnAddedCrs() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		JFrame[] options = new JFrame[1];
		try {
			options[0] = openOptions(s, window);
			GeneralPreferencesPanel general = TestDialogs.find(options[0], GeneralPreferencesPanel.class, c -> true);
			JList<?> crsList = TestDialogs.find(general, JList.class, l -> true);
			// the General tab lists the known systems in the background
			ViaTestSteps.await(() -> crsList.getModel().getSize() == 3);

			TestDialogs.click(general, "Add\u2026");
			enterCrs("Swiss", "EPSG:2056");
			// Index 3 is the entry just added, after the three defaults.
			SwingUtilities.invokeAndWait(() -> crsList.setSelectedIndex(3));
			TestDialogs.click(general, "Edit\u2026");
			// A null code leaves the code area as the edit dialog filled it, so only the name
			// changes.
			enterCrs("LV95", null);

			// Four entries, not five: the edit renames the added system in place.
			assertEquals(List.of("WGS84", "CH1903 LV03", "DHDN GK4", "LV95"),
					s.model.getPreferences().getAllKnownCrs().stream().map(KnownCrs::getName).toList());
		} finally {
			if (options[0] != null) {
				SwingUtilities.invokeAndWait(options[0]::dispose);
			}
			TestWindow.dispose(window);
		}
	}

	/** File > Options, as Via.showPreferencePanel opens it */
	private static JFrame openOptions(ViaTestSetup s, ViaWindow window) throws Exception {
		// The dialog is a JFrame titled "Preferences", so it is looked up among all windows once
		// show has run on the event thread.
		SwingUtilities.invokeAndWait(() -> new PreferencesDialog(s.model.getPreferences(), s.model, window).show(null));
		for (Window w : Window.getWindows()) {
			if (w instanceof JFrame && "Preferences".equals(((JFrame) w).getTitle()) && w.isShowing()) {
				return (JFrame) w;
			}
		}
		throw new AssertionError("the Options window is not showing");
	}

	/** Fills in the showing CRS dialog and confirms it, and waits until the panel has taken the result. */
	private static void enterCrs(String name, String code) throws Exception {
		SelectCrs dialog = TestDialogs.showing(SelectCrs.class);
		SwingUtilities.invokeAndWait(() -> {
			TestDialogs.find(dialog, JTextField.class, f -> true).setText(name);
			if (code != null) {
				TestDialogs.find(dialog, JTextArea.class, a -> true).setText(code);
			}
		});
		TestDialogs.click(dialog, "OK");
		// The panel takes the result after the dialog closes. Two empty rounds also let run an
		// event queued by the first round.
		ViaTestSteps.await(() -> !dialog.isShowing());
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void zoomToLayerOfARotatedViewCentresTheLayer(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
			// the north arrow's rotation turns the view half round; then the view is moved away
			s.model.getView().setAngle((float) Math.PI);
			s.model.getView().center(5000, 5000);

			// "Zoom to Layer" from the network's menu in the layers panel (the top layer comes first)
			LayersControl layers = TestDialogs.find(window.getContentPane(), LayersControl.class, c -> true);
			ViaTestSteps.await(() -> TestDialogs.find(layers, JCheckBox.class, c -> "Network".equals(c.getText())) != null);
			JButton more = TestDialogs.find(layers, JButton.class, b -> "Show more options".equals(b.getToolTipText()));
			// The menu opens from a mouse listener on press, which doClick would not reach, so the
			// press goes to the listeners directly.
			SwingUtilities.invokeAndWait(() -> {
				for (MouseListener l : more.getMouseListeners()) {
					l.mousePressed(new MouseEvent(more, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
				}
			});
			// The popup may be in the main window or in a window of its own, so every showing
			// window is searched for the item.
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && TestDialogs.find(w, JMenuItem.class, i -> "Zoom to Layer".equals(i.getText())) != null) {
					TestDialogs.click(w, "Zoom to Layer");
				}
			}
			SwingUtilities.invokeAndWait(() -> { });

			// the middle of the network, (500, 500), is in the middle of the view
			assertEquals(500, s.model.getView().getDeltaX(), 1);
			assertEquals(500, s.model.getView().getDeltaY(), 1);
		} finally {
			TestWindow.dispose(window);
		}
	}
}
