/*
 * Platform contract for locating preference, installation, data and log paths, and for starting
 * and stopping an activity token.
 */
package com.welrania.via.app;

import java.io.File;

public interface OSHelper {

	public String getPreferencesDirectory();

	public String getInstallationDirectory();

	public String getApplicationDataDirectory();

	public File getLogfileLocation();

	public void initOsStuff();

	public Object startActivity(String activityName);

	public void stopActivity(Object sleepReference);

}
