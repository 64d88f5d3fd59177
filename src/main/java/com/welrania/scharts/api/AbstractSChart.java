/*
 * Stores the change, mouse and mouse motion listeners of a chart and informs change listeners of
 * events. A subclass calls informChangeListeners when something changes.
 */
package com.welrania.scharts.api;

import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for charts: keeps the change and mouse listeners. A chart has no fixed size of its
 * own unless a subclass says otherwise.
 */
public abstract class AbstractSChart implements SChart {

	/**
	 * A copy-on-write list lets a listener add or remove listeners while informChangeListeners
	 * iterates, because iteration runs over a snapshot.
	 */
	private final List<SChartChangeListener> changeListeners = new CopyOnWriteArrayList<>();
	private final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<>();
	private final List<MouseMotionListener> mouseMotionListeners = new CopyOnWriteArrayList<>();

	@Override
	public ChartSize getPaintedSize(Graphics2D g2) {
		// Returns a new ChartSize built with its no-argument constructor on every call.
		return new ChartSize();
	}

	@Override
	public void addChangeListener(SChartChangeListener listener) {
		changeListeners.add(listener);
	}

	@Override
	public void removeChangeListener(SChartChangeListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Listeners are called in the order they were added, on the calling thread. A listener that
	 * throws stops the rest from being called.
	 */
	protected void informChangeListeners(SChartChangeEvent event) {
		for (SChartChangeListener l : changeListeners) {
			l.schartChanged(event);
		}
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		mouseListeners.add(listener);
	}

	@Override
	public void removeMouseListener(MouseListener listener) {
		mouseListeners.remove(listener);
	}

	@Override
	public void addMouseMotionListener(MouseMotionListener listener) {
		mouseMotionListeners.add(listener);
	}

	@Override
	public void removeMouseMotionListener(MouseMotionListener listener) {
		mouseMotionListeners.remove(listener);
	}

	@Override
	public Iterable<MouseListener> getMouseListeners() {
		// Returns the live list rather than a copy, and iterating over it sees a snapshot taken
		// when the iteration starts.
		return mouseListeners;
	}

	@Override
	public Iterable<MouseMotionListener> getMouseMotionListeners() {
		return mouseMotionListeners;
	}
}
