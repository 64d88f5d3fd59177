package com.welrania.utils.swing.collapsible;

import com.welrania.utils.swing.ParentWidthPanel;

import javax.swing.BoxLayout;

/**
 * A panel stacking its components (usually collapsible panels) from top to bottom; in a scroll
 * pane it takes the viewport's width.
 */
public class CollapsiblesList extends ParentWidthPanel {
	private static final long serialVersionUID = 1L;

	public CollapsiblesList() {
		super();
		// PAGE_AXIS stacks the components top to bottom, and ParentWidthPanel keeps the width
		// equal to the viewport's.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	}
}
