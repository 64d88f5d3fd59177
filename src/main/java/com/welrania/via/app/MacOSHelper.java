/*
 * Supplies macOS paths and an activity token. The preferences and application data folders are
 * looked up by reflection through the Apple FileManager class, with fixed paths under ~/Library as
 * the fallback. The installation folder comes from where this class's jar sits, so a bundled app
 * reports the folder that contains the .app. The log file lives in the application data folder,
 * which is created on demand.
 */
package com.welrania.via.app;

import ca.weblite.objc.NSProcessInfoUtils;
import ca.weblite.objc.Proxy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MacOSHelper implements OSHelper {

	private static final Logger log = LogManager.getLogger(MacOSHelper.class);

	/**
	 * Each folder type packs four characters into one int, with the first character in the highest
	 * byte.
	 */
	final static int kDocumentsFolderType = ('d' << 24) | ('o' << 16) | ('c' << 8) | ('s');

	final static int kPreferencesFolderType = ('p' << 24) | ('r' << 16) | ('e' << 8) | ('f');

	final static int kDomainLibraryFolderType = ('d' << 24) | ('l' << 16) | ('i' << 8) | ('b');

	final static int kApplicationSupportFolderType = ('a' << 24) | ('s' << 16) | ('u' << 8) | ('p');

	final static short kUserDomain = -32763;

	public MacOSHelper() {
		// The macOS look and feel reads this property when it builds menus, so it only affects
		// menus created after this constructor runs.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
	}

	@Override
	public void initOsStuff() {
		// nothing to do
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getPreferencesDirectory() {
		String dir = null;
		try {
			// Reflection keeps this class loadable where com.apple.eio.FileManager is absent. Any
			// lookup or call failure is logged and falls through to the fixed path below.
			Class applicationClass = Class.forName("com.apple.eio.FileManager");
			Method m = applicationClass.getMethod("findFolder", new Class[] { short.class, int.class });
			dir = m.invoke(null, kUserDomain, kPreferencesFolderType) + "/via/";
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | IllegalArgumentException
				| NoSuchMethodException | SecurityException e) {
			log.error("Could not load preference-directory", e);
		}
		if (dir == null) {
			dir = System.getProperty("user.home") + "/Library/Preferences/via/";
		}
		return dir;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getApplicationDataDirectory() {
		String dir = null;
		try {
			Class applicationClass = Class.forName("com.apple.eio.FileManager");
			Method m = applicationClass.getMethod("findFolder", new Class[] { short.class, int.class });
			dir = m.invoke(null, kUserDomain, kApplicationSupportFolderType) + "/Via/";
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | IllegalArgumentException
				| NoSuchMethodException | SecurityException e) {
			log.error("Could not load preference-directory", e);
		}
		if (dir == null) {
			dir = System.getProperty("user.home") + "/Library/Application Support/Via/";
		}
		// Unlike getPreferencesDirectory, this creates the folder and any missing parents, so the
		// log file from getLogfileLocation has an existing parent folder.
		File theDir = new File(dir);
		if (!theDir.exists()) {
			theDir.mkdirs();
		}
		return dir;
	}

	@Override
	public final String getInstallationDirectory() {
		String jarPath = MacOSHelper.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// The code source path is URL-encoded (for example, a space appears as %20), so it is
		// decoded before it is used as a file path.
		jarPath = urlDecode(jarPath);

		// Inside a bundle the path looks like /Applications/Via.app/Contents/Java/via.jar. Cutting
		// after ".app" gives /Applications/Via.app, and its parent /Applications/ is returned.
		if (jarPath.contains("Contents/Java/")) {
			String appPath = jarPath.substring(0, jarPath.indexOf(".app") + 4);
			File containingFolder = new File(appPath).getParentFile();
			return containingFolder.getAbsolutePath() + "/";
		} else {
			return System.getProperty("user.dir") + "/";
		}
	}

	@Override
	public File getLogfileLocation() {
		String dir = getApplicationDataDirectory();
		return new File(dir, "logfile.txt");
	}

	@Override
	public Object startActivity(String activityName) {
		return NSProcessInfoUtils.beginActivityWithOptions(activityName);
	}

	@Override
	public void stopActivity(Object sleepReference) {
		// Objects that are not a Proxy, including null, are ignored.
		if (sleepReference instanceof Proxy) {
			NSProcessInfoUtils.endActivity((Proxy) sleepReference);
		}
	}

	public static String urlDecode(String url) {
		return URLDecoder.decode(url, StandardCharsets.UTF_8);
	}

}
