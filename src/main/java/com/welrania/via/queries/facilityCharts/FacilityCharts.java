/*
 * Owns one Facilities Analysis window for its lifetime: the constructor builds, sizes and places
 * it once, and the show and hide methods only change its visibility or content, so repeated calls
 * reuse the same frame and its selections.
 */
package com.welrania.via.queries.facilityCharts;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.queries.facilities.FacilityObject;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class FacilityCharts {

	private final FacilityChartsWindow window;

	public FacilityCharts(ViaModel model, JFrame parent) {
		window = new FacilityChartsWindow(model);
		window.pack();
		SwingUtils.centerFrameOnParent(window, parent);
		// Loaded after centering so that a saved position overrides the centered default; the
		// state is saved again when the window is closed.
		WindowPosition.loadWindowState("facilityCharts", window);
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				super.windowClosed(e);
				WindowPosition.saveWindowState("facilityCharts", window);
			}
		});
	}

	public void show() {
		if (window.isVisible()) {
			window.toFront();
		} else {
			window.setVisible(true);
		}
	}

	public void show(FacilityObject object) {
		window.setFacility(object);
		show();
	}


	public void hide() {
		window.setVisible(false);
	}

}
