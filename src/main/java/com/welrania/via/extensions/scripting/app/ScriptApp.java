package com.welrania.via.extensions.scripting.app;

import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptDataset;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.scripting.ScriptOverlay;
import com.welrania.via.scripting.ScriptQuery;

import java.util.Map;

/**
 * The Via Scripting App API
 *
 */
public interface ScriptApp {

	// ///////////////////////
	// Data & analysis API //
	// ///////////////////////

	ScriptDataset createDataset(String presetName);

	ScriptDataset getDataset(String presetName);

	ScriptLayer createLayer(String presetName, ScriptDataset... datasets);

	ScriptLayer getLayer(String presetName);
	
	void removeLayer(ScriptLayer layer);

	void setTime(double time);
	
	double getTime();

	/**
	 * Text form of setTime; the String overload in the recorder parses with Time.parseTime.
	 */
	void setTime(String time);
	
	String getTimeHHMMSS();

	void setTimeIncrement(double increment);

	double getTimeIncrement();

	// /////////////////
	// analysis API	 //
	// /////////////////

	ScriptAnalysis createAnalysis(String presetName,
			Map<String, Object> parameters);

	// /////////////////
	// overlay API	 //
	// /////////////////
	
	ScriptOverlay getOverlay(String presetName);
	
	// ///////////////////////
	// query API	         //
	// ///////////////////////

	ScriptQuery getQuery(String queryName);
	
	/**
	 * Access to dataset metadata for scripts.
	 */
	ScriptMetaData metadata();

	// /////////////////////////
	// File / Disk access API //
	// /////////////////////////

	void open(String filename);

	void saveAs(String filename);

	void savePDF(String filename);

	void saveScreenshot(String filename);

	/**
	 * Shows a file dialog, returns the selected file / directory or null.
	 * @return The selected directory, null if user cancels.
	 */
	String selectDirectory();

	/**
	 * Shows a file dialog, returns the selected file / directory or null.
	 * @return The selected file, null if user cancels.
	 */
	String selectFile();

	void quit();

	// ///////////////////////
	// CLI Interaction API //
	// ///////////////////////

	void help();

	/**
	 * Returns the current view implementation.
	 */
	ScriptView getView();
	
	/**
	 * Returns the current recorder.
	 */
	Recorder getRecorder();
	
	/**
	 * Sleeps for a specified number of milliseconds.
	 */
	void sleep(long millis);

	/**
	 * Returns an object that provides scripted access to all agents.
	 */
	ScriptAgents getAgents();
	
	/**
	 * Returns an object that provides scripted access to application parameters.
	 */
	ScriptParameters getParameters();
	
}
