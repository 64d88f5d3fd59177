/*
 * Base application object that picks the platform helper once, at construction, and forwards
 * directory queries to it. The menu actions are empty hooks, and quit ends the JVM.
 */
package com.welrania.via.app;

public class MainAppImpl implements MainApp {

	/**
	 * The flags come from the lower-cased os.name prefix, so at most one of them is true.
	 */
	public static final boolean IS_MACOS = System.getProperty("os.name").toLowerCase().startsWith("mac");
	public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");
	public static final boolean IS_LINUX = System.getProperty("os.name").toLowerCase().startsWith("linux");

	protected final OSHelper osHelper;

	protected MainAppImpl() {
		// Windows is tested first, then macOS; every other system, not only Linux, gets
		// LinuxHelper.
		if (IS_WINDOWS) {
			osHelper = new WindowsHelper();
		} else if (IS_MACOS) {
			osHelper = new MacOSHelper();
		} else {
			osHelper = new LinuxHelper();
		}
	}

	@Override
	public void quit() {
		// normal application
		System.exit(0);
	}

	public void showAbout() {
		// nothing to do
	}

	public void showPreferences() {
		// nothing to do
	}

	public void open() {
		// nothing to do
	}

	public void saveAs() {
		// nothing to do
	}

	@Override
	public void saveAsFile(String filename) {
		// nothing to do
	}

	@Override
	public void openFile(String filename) {
	}

	public final String getInstallationDirectory() {
		return osHelper.getInstallationDirectory();
	}

	public final String getPreferenceDirectory() {
		return osHelper.getPreferencesDirectory();
	}

}
