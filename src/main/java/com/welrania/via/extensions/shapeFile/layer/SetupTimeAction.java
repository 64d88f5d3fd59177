/*
 * Holds a time window for a layer and opens the TimeSettings dialog, which receives this action to
 * edit it; isVisible then tests times against that window.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Action and data container for time-dependent display settings */
public class SetupTimeAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	boolean isEnabled = false;
	int fromTime = -1;
	int toTime = -1;
	final ViaModel model;
	
	public SetupTimeAction(ViaModel model) {
		super("Time-dependent display…");
		this.model = model;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		TimeSettings ts = new TimeSettings(this);
		ts.pack();
		SwingUtils.centerFrameOnScreen(ts);
		ts.setVisible(true);
	}

	/**
	 * The window is half-open: with from 10 and to 20, time 10 is visible and 20 is not. When
	 * disabled every time passes; when enabled with the default -1 and -1, no time passes.
	 */
	boolean isVisible(float time) {
		return !isEnabled || (time >= fromTime && time < toTime);
	}
}
