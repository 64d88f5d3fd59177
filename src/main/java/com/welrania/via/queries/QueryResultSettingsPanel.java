package com.welrania.via.queries;

import com.welrania.utils.swing.ParentWidthPanel;

/**
 * The settings panel for a query result
 * 
 */
public class QueryResultSettingsPanel extends ParentWidthPanel {

	private static final long serialVersionUID = 1L;

	private final boolean isResizable;

	/**
	 * Instantiate a non resizeable panel
	 * 
	 * @see QueryResultSettingsPanel#QueryResultSettingsPanel(boolean)
	 */
	public QueryResultSettingsPanel() {
		// The dialog that owns this panel cannot be resized.
		this(false);
	}

	/**
	 * Instantiate a settings panel for a query result
	 * 
	 * @param isResizable
	 *            controls whether or not the owning dialog can be resized
	 */
	public QueryResultSettingsPanel(boolean isResizable) {
		this.isResizable = isResizable;
	}

	/**
	 * The owning dialog reads this to decide whether it may be resized.
	 */
	public boolean isResizable() {
		return isResizable;
	}

	/**
	 * The default implementation does nothing. If your panel requires any
	 * cleanup or state to be saved you should override this method.
	 */
	public void dispose() {

	}
}
