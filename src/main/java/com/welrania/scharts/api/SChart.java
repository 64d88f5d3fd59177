package com.welrania.scharts.api;

import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A chart paints itself onto any Graphics2D, so the same chart can serve a panel, a PNG export or
 * a PDF export.
 */
public interface SChart {

	/**
	 * A width of 0, the default, means the chart has no fixed size of its own and is painted at
	 * the size it is given.
	 */
	public class ChartSize {
		public int width = 0;
		public int height = 0;
	}

	/**
	 * Get the size that the picture will be painted
	 * 
	 * @param g2
	 * @return dimensions
	 */
	ChartSize getPaintedSize(Graphics2D g2);

	/**
	 * Paint the chart with the given width and height
	 * 
	 * @param g
	 * @param width
	 * @param height
	 */
	void paint(Graphics2D g, int width, int height);

	/**
	 * Listen for change events
	 * 
	 * @param listener
	 */
	void addChangeListener(SChartChangeListener listener);

	/**
	 * Remove an change listener
	 * 
	 * @param listener
	 */
	void removeChangeListener(SChartChangeListener listener);

	/**
	 * Register mouse listeners to the chart
	 * 
	 * @param listener
	 */
	void addMouseListener(MouseListener listener);

	/**
	 * Remove mouse listener from the chart
	 * 
	 * @param listener
	 */
	void removeMouseListener(MouseListener listener);

	/**
	 * Register mouse motion listeners to the chart
	 * 
	 * @param listener
	 */
	void addMouseMotionListener(MouseMotionListener listener);

	/**
	 * Remove mouse motion listener from the chart
	 * 
	 * @param listener
	 */
	void removeMouseMotionListener(MouseMotionListener listener);

	/**
	 * 
	 * @return iterable list of the mouse listeners
	 */
	Iterable<MouseListener> getMouseListeners();

	/**
	 * 
	 * @return iterable list of the mouse motion listeners
	 */
	Iterable<MouseMotionListener> getMouseMotionListeners();
}
