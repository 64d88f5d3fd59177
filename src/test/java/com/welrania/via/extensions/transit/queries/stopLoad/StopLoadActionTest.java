package com.welrania.via.extensions.transit.queries.stopLoad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrania.via.extensions.transit.TransitTestScenario;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Path;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stop load, picked from the query menu of a stop, charts the passengers waiting at the stop
 * from the events: each waits from the start of the leg until boarding.
 */
class StopLoadActionTest {

	@AfterAll
	static void close() {
		// The windows opened by the action stay open between tests and are disposed once, after
		// the class.
		TransitTestScenario.disposeWindows();
	}

	@Test
	void chartsPassengersWaitingUntilTheyBoard(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		s.doAction(s.stopObject("T"), StopLoadAction.class);

		ChartPanel panel = null;
		// If several visible frames carry the title, the last one in Frame.getFrames() wins.
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && "Transit Stop Load".equals(frame.getTitle())) {
				panel = find(frame);
			}
		}
		assertNotNull(panel, "stop load window with its chart");
		XYDataset data = ((XYPlot) panel.getChart().getPlot()).getDataset();

		// p1 waits at T from 25805 (alighting from line 1) until boarding line 2 at 26100
		assertEquals(1, data.getSeriesCount());
		// There are three steps: none waiting, p1 waiting, and none again after boarding.
		assertEquals(3, data.getItemCount(0));
		assertEquals(0, data.getYValue(0, 0));
		assertEquals(1, data.getYValue(0, 1));
		assertEquals(0, data.getYValue(0, 2));
		// X values are in milliseconds and taken relative to the first point, so 25805 s becomes
		// 25805_000.
		assertEquals(25805_000, data.getXValue(0, 1) - data.getXValue(0, 0));
		assertEquals(26100_000, data.getXValue(0, 2) - data.getXValue(0, 0));
	}

	/**
	 * This is a depth-first search that returns the first ChartPanel in component order, or null
	 * if there is none.
	 */
	private static ChartPanel find(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof ChartPanel) {
				return (ChartPanel) c;
			}
			if (c instanceof Container) {
				ChartPanel p = find((Container) c);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}
}
