package com.welrania.via.extensions.aggregator.common;

import javax.swing.JPanel;

/**
 * A panel listing filter rows; a FilterAttributePanel asks it to remove the row.
 */
public abstract class AbstractFilterPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Called with the row whose remove button was pressed.
	 */
	protected abstract void removeFilter(JPanel panel);
}
