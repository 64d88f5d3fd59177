package com.welrania.via;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;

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
		} finally {
			TestWindow.dispose(window);
		}
	}
}
