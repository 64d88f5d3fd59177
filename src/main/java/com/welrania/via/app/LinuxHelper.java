/*
 * Supplies Linux paths: preferences, application data and the log file all live under a .via
 * folder in the user's home, and the activity calls do nothing.
 */
package com.welrania.via.app;

import java.io.File;

public class LinuxHelper implements OSHelper {
	
	@Override
	public void initOsStuff() {
		// nothing to do
	}
	
	@Override
	public String getPreferencesDirectory() {
		return System.getProperty("user.home") + "/.via/";
	}
	
	@Override
	public final String getInstallationDirectory() {
		// When the AppDirectory system property is set, it is returned unchanged. "dummy" is only
		// the default that marks it as unset, and then the working directory with a slash appended
		// is used.
		String appDirectory = System.getProperty("AppDirectory", "dummy");
		if (appDirectory.equals("dummy")) {
			return System.getProperty("user.dir") + "/";
		} else {
			return appDirectory;
		}
	}
	
	@Override
	public String getApplicationDataDirectory() {
		return getPreferencesDirectory();
	}
	
	@Override
	public File getLogfileLocation() {
		return new File(getPreferencesDirectory(), "via.log");
	}
	
	@Override
	public Object startActivity(String activityName) {
		return null;
	}
	
	@Override
	public void stopActivity(Object sleepReference) {
	}

}
