/*
 * Resolves the per-user macOS directories for preferences, application data and the log file, plus
 * the folder the app is installed in. Preferences and application data first call findFolder on
 * com.apple.eio.FileManager through reflection, and fall back to fixed paths under user.home if
 * any reflection step throws. The log file sits inside the application data directory, which is
 * created on demand. The activity and OS-init hooks do nothing here.
 */
package com.welrania.via.app;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class OSXHelper implements OSHelper {

	private static final Logger log = Logger.getLogger(OSXHelper.class);

	static final int kDocumentsFolderType = 0x646F6373;
	static final int kPreferencesFolderType = 0x70726566;

	static final int kDomainLibraryFolderType = 0x646C6962;
	static final int kApplicationSupportFolderType = 0x61737570;
	static final short kUserDomain = -32763;

	/**
	 * Sets the screen-menu-bar property as a side effect of construction, so it applies to
	 * whatever reads it afterwards.
	 */
	public OSXHelper() {
		System.setProperty("apple.laf.useScreenMenuBar", "true");
	}


	@Override
	public String getPreferencesDirectory() {
		// Mac OS X: { user.home }/Library/Preferences/via
		String dir = null;
		try {
			// Reflection keeps this class loadable when the FileManager class is absent; any
			// failure is only logged and leaves dir null.
			Class<?> applicationClass = Class.forName("com.apple.eio.FileManager");
			Method findFolderMethod = applicationClass.getMethod("findFolder", new Class[] { short.class, int.class });
			dir = findFolderMethod.invoke(null, new Object[] { kUserDomain, kPreferencesFolderType }) + "/via/";
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | IllegalArgumentException
				| NoSuchMethodException | SecurityException e) {
			log.error("Could not load preference-directory", e);
		}
		// Reached only when one of the caught exceptions left dir unset.
		if (dir == null) {
			dir = System.getProperty("user.home") + "/Library/Preferences/via/";
		}
		return dir;
	}


	@Override
	public String getApplicationDataDirectory() {
		// Mac OS X: { user.home }/Library/Application Support/Via

		String dir = null;
		try {
			Class<?> applicationClass = Class.forName("com.apple.eio.FileManager");
			Method findFolderMethod = applicationClass.getMethod("findFolder", new Class[] { short.class, int.class });
			dir = findFolderMethod.invoke(null, kUserDomain, kApplicationSupportFolderType) + "/Via/"; //$NON-NLS-1$
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | IllegalArgumentException
				| NoSuchMethodException | SecurityException e) {
			log.error("Could not load preference-directory", e);
		}
		if (dir == null) {
			dir = System.getProperty("user.home") + "/Library/Application Support/Via/";
		}

		// Creates the directory and its parents so callers such as getLogfileLocation can write
		// into it at once.
		File theDir = new File(dir);
		if (!theDir.exists()) {
			theDir.mkdirs();
		}

		return dir;
	}


	/** the folder containing the .app bundle, or else the working directory */
	@Override
	public final String getInstallationDirectory() {
		String jarPath = OSXHelper.class.getProtectionDomain().getCodeSource().getLocation().getPath();

		// the code source path is URL-encoded
		jarPath = urlDecode(jarPath);

		// running from .app bundle
		if (jarPath.contains("Contents/Java/")) {
			// For example, "/Applications/Via.app/Contents/Java/via.jar" is cut to
			// "/Applications/Via.app", whose parent gives "/Applications/".
			String appPath = jarPath.substring(0, jarPath.indexOf(".app") + 4);
			File containingFolder = new File(appPath).getParentFile();
			return containingFolder.getAbsolutePath() + "/";
		}

		// otherwise use the working directory
		return System.getProperty("user.dir") + "/";
	}


	@Override
	public File getLogfileLocation() {
		String dir = getApplicationDataDirectory();
		return new File(dir, "logfile.txt");
	}

	@Override
	public void initOsStuff() {

	}

	@Override
	public Object startActivity(String activityName) {
		// Returns null, which is the reference later handed to stopActivity.
		return null;
	}

	@Override
	public void stopActivity(Object sleepReference) {
	}

	public static String urlDecode(String path) {
		// Decodes %XX sequences as UTF-8 and also turns '+' into a space.
		return URLDecoder.decode(path, StandardCharsets.UTF_8);
	}

}
