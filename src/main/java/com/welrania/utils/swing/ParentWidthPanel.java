package com.welrania.utils.swing;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * A panel that, put into a scroll pane, always takes the viewport's width (only scrolling
 * vertically) and keeps its own preferred height.
 */
public class ParentWidthPanel extends JPanel implements Scrollable {
	private static final long serialVersionUID = 1L;

	public ParentWidthPanel() {
		super();
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 16;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A page is the visible height less one 16 px unit, so one line stays in view; 300 gives
		// 284, and the result is never below 16.
		return Math.max(visibleRect.height - 16, 16);
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// Stretches to the viewport only when the viewport is taller than the content. Shorter
		// content fills it; taller content scrolls.
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}
}
