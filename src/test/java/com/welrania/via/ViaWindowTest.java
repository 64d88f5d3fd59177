package com.welrania.via;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.app.preferences.ColorsPreferencesPanel;
import com.welrania.via.app.preferences.PreferencesDialog;
import com.welrania.via.io.config.Group;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;

/**
 * The main window as {@code Via.run} builds it, behind the licence check.
 */
class ViaWindowTest {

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
			assertEquals(List.of("File", "Time", "Window", "Help"), menus);
			assertTrue(showsLogo(s), "the Welrania logo is not drawn");

			TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));

			// the middle of link 23 shows the link, the empty inside of the L does not
			PApplet p = s.view.getPGraphics();
			boolean drawn = false;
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
		JFrame[] options = new JFrame[1];
		try {
			// File > Options, as Via.showPreferencePanel opens it
			SwingUtilities.invokeAndWait(() -> new PreferencesDialog(s.model.getPreferences(), s.model, window).show(null));
			for (Window w : Window.getWindows()) {
				if (w instanceof JFrame && "Preferences".equals(((JFrame) w).getTitle()) && w.isShowing()) {
					options[0] = (JFrame) w;
				}
			}
			assertNotNull(options[0], "the Options window is not showing");

			TestDialogs.click(options[0], "Colors");
			TestDialogs.click(options[0], "Add Color");
			SwingUtilities.invokeAndWait(() -> { });

			ColorsPreferencesPanel colors = TestDialogs.find(options[0], ColorsPreferencesPanel.class, c -> true);
			assertTrue(colors.isShowing(), "the Colors tab is not shown");
			assertEquals(1, TestDialogs.find(colors, JTable.class, t -> true).getRowCount());
			Group kept = s.model.getPreferences().getCustomData().get("customColors");
			assertEquals(ColorUtils.color2int(Color.GRAY), kept.getIntParamValue("0"));
		} finally {
			if (options[0] != null) {
				SwingUtilities.invokeAndWait(options[0]::dispose);
			}
			TestWindow.dispose(window);
		}
	}
}
