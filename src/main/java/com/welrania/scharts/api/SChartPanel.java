/*
 * Shows an SChart inside a Swing panel, repaints it whenever the chart reports a change, and
 * passes the panel's mouse events on to the listeners the chart exposes. Each paint first asks the
 * chart for its own size, then paints either at that size or at the panel's current bounds.
 */
package com.welrania.scharts.api;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

public class SChartPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private SChart schart;

	/**
	 * One listener instance is kept so that setChart and finalize remove exactly the object that
	 * was added.
	 */
	private final ChangeListener changeListener = new ChangeListener();

	public SChartPanel(SChart chart) {
		setChart(chart);

		SChartMouseHandler handler = new SChartMouseHandler();
		addMouseListener(handler);
		addMouseMotionListener(handler);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (schart != null) {
			SChart.ChartSize chartSize = schart.getPaintedSize((Graphics2D) g);
			// Only width is checked: a zero width means the chart has no fixed size, so its height
			// is ignored and the panel's own size is used.
			if (chartSize.width > 0) {
				this.setPreferredSize(new Dimension(chartSize.width, chartSize.height));
				this.revalidate();
				schart.paint((Graphics2D) g, chartSize.width, chartSize.height);
			} else {
				schart.paint((Graphics2D) g, getWidth(), getHeight());
			}
		}
	}

	public SChart getChart() {
		return schart;
	}

	/**
	 * Detaches from the old chart before attaching to the new one, so the old chart no longer
	 * repaints this panel; null leaves the panel blank.
	 */
	public void setChart(SChart schart) {
		if (this.schart != null)
			this.schart.removeChangeListener(changeListener);
		this.schart = schart;
		if (this.schart != null)
			this.schart.addChangeListener(changeListener);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(schart != null)
			schart.removeChangeListener(changeListener);
	}

	private class ChangeListener implements SChartChangeListener {

		public void schartChanged(SChartChangeEvent event) {
			SChartPanel.this.repaint();

		}

	}

	/**
	 * The chart's listener lists are read anew on each event, so later additions and a replaced
	 * chart take effect at once.
	 */
	private class SChartMouseHandler implements MouseListener, MouseMotionListener {

		public void mouseDragged(MouseEvent e) {
			for (MouseMotionListener ml : schart.getMouseMotionListeners()) {
				ml.mouseDragged(e);
			}

		}

		public void mouseMoved(MouseEvent e) {
			for (MouseMotionListener ml : schart.getMouseMotionListeners()) {
				ml.mouseMoved(e);
			}
		}

		public void mouseClicked(MouseEvent e) {
			for (MouseListener ml : schart.getMouseListeners()) {
				ml.mouseClicked(e);
			}
		}

		public void mousePressed(MouseEvent e) {
			for (MouseListener ml : schart.getMouseListeners()) {
				ml.mousePressed(e);
			}
		}

		public void mouseReleased(MouseEvent e) {
			for (MouseListener ml : schart.getMouseListeners()) {
				ml.mouseReleased(e);
			}
		}

		public void mouseEntered(MouseEvent e) {
			for (MouseListener ml : schart.getMouseListeners()) {
				ml.mouseEntered(e);
			}
		}

		public void mouseExited(MouseEvent e) {
			for (MouseListener ml : schart.getMouseListeners()) {
				ml.mouseExited(e);
			}
		}

	}
}
