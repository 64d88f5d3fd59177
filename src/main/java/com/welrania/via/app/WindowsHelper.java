package com.welrania.via.app;

import com.welrania.utils.data.IOUtils;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeMapped;
import com.sun.jna.PointerType;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APITypeMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WindowsHelper implements OSHelper {

	private static final Logger log = LogManager.getLogger(WindowsHelper.class);

	@Override
	public void initOsStuff() {
		// nothing to do
	}

	/**
	 * Returns the data-directory for via. (LocalAppData-Directory/via/)
	 */
	@Override
	public String getPreferencesDirectory() {

		// SHGetFolderPath fills this fixed MAX_PATH buffer with a NUL-terminated path.
		char[] pszPath = new char[Shell32.MAX_PATH];
		int hResult = Shell32.INSTANCE.SHGetFolderPath(null, Shell32.CSIDL_LOCAL_APPDATA, null, Shell32.SHGFP_TYPE_CURRENT, pszPath);

		String basePath = null;
		if (Shell32.S_OK != hResult) {
			log.error("Could not load location of pref-directory");
			// On failure the user home is used, so the result becomes "<home>\via\".
			basePath = System.getProperty("user.home");
		} else {
			String appDataPath = new String(pszPath);
			// Cuts at the first NUL; the rest of the buffer is unused zero chars.
			int len = appDataPath.indexOf("\0");
			basePath = appDataPath.substring(0, len);
		}

		StringBuilder path = new StringBuilder(basePath);
		// Avoids a doubled separator when the base already ends with one.
		if (!basePath.endsWith(IOUtils.NATIVE_FILE_SEPARATOR)) {
			path.append(IOUtils.NATIVE_FILE_SEPARATOR);
		}
		path.append("via");
		path.append(IOUtils.NATIVE_FILE_SEPARATOR);
		return path.toString();
	}

	/**
	 * Returns the installation directory. Must end with slash.
	 */
	@Override
	public String getInstallationDirectory() {

		// The working directory with '/', which is returned as is when an exe is found there.
		String dir = System.getProperty("user.dir") + "/";

		// Either executable in the working directory counts as evidence of an exe launch.
		File f32 = new File(dir + "via.exe");
		File f64 = new File(dir + "via64.exe");
		if (!f32.exists() && !f64.exists()) {
			// .exe is missing, so the user probably launched via.jar, not the
			// .exe file
			// -> extract the installation directory from the classpath
			String classpath = System.getProperty("java.class.path");
			return extractFirstDirectory(classpath);
		} else {
			// .exe is there, so we assume that the .exe was the launcher
			return dir;
		}
	}

	@Override
	public String getApplicationDataDirectory() {
		return getPreferencesDirectory();
	}

	@Override
	public File getLogfileLocation() {
		return new File(getPreferencesDirectory(), "logfile.txt");
	}

	/**
	 * Returns the directory part of the first entry in the classpath. It
	 * removes the file-part of the entry if existing (e.g. for via.jar). The
	 * path ends with a separator.
	 */
	String extractFirstDirectory(String classpath) {
		String dir = classpath;

		// remove the rest of the cp if essential
		int pos = classpath.indexOf(';');
		if (pos > 0) dir = classpath.substring(0, pos - 1);

		// remove the filename if essential
		pos = dir.lastIndexOf(System.getProperty("path.separator"));
		if (pos < 0) pos = dir.lastIndexOf('\\');
		if (pos < 0) pos = dir.lastIndexOf('/');
		if (pos < 0) {
			// try to return current working directory
			return System.getProperty("user.dir") + "/";
		}
		// remove the filename
		dir = dir.substring(0, pos + 1);

		return dir;
	}

	/**
	 * Filled before first use of Shell32, because Shell32.INSTANCE is only created when Shell32 is
	 * first used.
	 */
	private static Map<String, Object> OPTIONS = new HashMap<String, Object>();

	static {
		// These Unicode mappers bind to the wide-char Win32 functions, so the char[] buffer
		// receives UTF-16 text.
		OPTIONS.put(Library.OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE);
		OPTIONS.put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE);
	}

	static interface Shell32 extends Library {
		int MAX_PATH = 260;
		int CSIDL_LOCAL_APPDATA = 0x001c;
		int SHGFP_TYPE_CURRENT = 0;
		int SHGFP_TYPE_DEFAULT = 1;
		int S_OK = 0;
		/**
		 * The library is loaded on first access to INSTANCE, with OPTIONS already filled by the
		 * static block.
		 */
		Shell32 INSTANCE = Native.loadLibrary("shell32", Shell32.class, OPTIONS);

		int SHGetFolderPath(HWND hwndOwner, int nFolder, HANDLE hToken, int dwFlags, char[] pszPath);
	}

	/**
	 * These are typed handle placeholders only; this class passes them as null.
	 */
	static class HANDLE extends PointerType implements NativeMapped {
		// empty
	}

	static class HWND extends HANDLE {
		// empty
	}

	@Override
	public Object startActivity(String activityName) {
		return null;
	}

	@Override
	public void stopActivity(Object sleepReference) {
	}
}
