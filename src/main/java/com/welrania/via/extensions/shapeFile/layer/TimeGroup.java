/*
 * Records which of start time, end time and duration a layer's data provides, and the names of the
 * attributes that hold them. It writes these to a config Group and reads them back under fixed
 * keys.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.via.gui.setupdialog.group.SetupDialogGroup;
import com.welrania.via.io.config.Group;

public class TimeGroup implements SetupDialogGroup{
	private static final String USE_START_TIME = "useStartTime";
	private static final String USE_END_TIME = "useEndTime";
	private static final String USE_DURATION = "useDuration";
	private static final String START_TIME_ATTRIBUTE = "startTimeAttribute";
	private static final String END_TIME_ATTRIBUTE = "endTimeAttribute";
	private static final String DURATION_ATTRIBUTE = "durationAttribute";	
	
	// Present in layer ?
	public boolean useStartTime;
	public boolean useEndTime;
	public boolean useDuration;
	
	// Name of attributes in data
	public String startTimeAttribute;
	public String endTimeAttribute;
	public String durationAttribute;

	@Override
	public void loadStyle(Group group) {
		// Missing flags reset to false instead of keeping their current value, unlike the reads in
		// ShapeStylesIO.loadStyle.
		useStartTime = group.getBooleanParamValue(USE_START_TIME, false);
		useEndTime = group.getBooleanParamValue(USE_END_TIME, false);
		useDuration = group.getBooleanParamValue(USE_DURATION, false);
		
		// Attribute names are read with no default, so an absent key stores whatever getParamValue
		// returns for it.
		startTimeAttribute = group.getParamValue(START_TIME_ATTRIBUTE);
		endTimeAttribute = group.getParamValue(END_TIME_ATTRIBUTE);
		durationAttribute = group.getParamValue(DURATION_ATTRIBUTE);

	}
	
	@Override
	public void saveStyle(Group group) {
		// The keys written here must stay the same as those read in loadStyle, or the settings are
		// lost on the next load.
		group.addParam(USE_START_TIME, useStartTime);
		group.addParam(USE_END_TIME, useEndTime);
		group.addParam(USE_DURATION, useDuration);
		
		group.addParam(START_TIME_ATTRIBUTE, startTimeAttribute);
		group.addParam(END_TIME_ATTRIBUTE, endTimeAttribute);
		group.addParam(DURATION_ATTRIBUTE, durationAttribute);		
	}

}
