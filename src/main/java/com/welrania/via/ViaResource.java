/*
 * Resolves classpath resources by names relative to this class's package or a given class's
 * package, and returns them as icons, URLs, streams or images. Image reads log and return null on
 * failure, and the six window icons are loaded once into a shared list.
 */
package com.welrania.via;

import com.bulenkov.iconloader.IconLoader;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ViaResource {
	
	private static final Logger log = LogManager.getLogger(ViaResource.class);

	private static final ClassLoader cl = ViaResource.class.getClassLoader();
	private static final String prefix = getPackageName();
	private static final List<Image> windowIcons = new ArrayList<Image>(6);

	private static String getPackageName() {
		// Turns the class name into a resource path ending in a slash:
		// com.welrania.via.ViaResource becomes com/welrania/via/ViaResource, and cutting after the
		// last slash gives com/welrania/via/.
		String tmpName = ViaResource.class.getCanonicalName().replace(".", "/");
		return tmpName.substring(0, tmpName.lastIndexOf('/') + 1);
	}

	private static String getPackageName(Class<?> baseClass) {
		String tmpName = baseClass.getCanonicalName().replace(".", "/");
		return tmpName.substring(0, tmpName.lastIndexOf('/') + 1);
	}

	public static Icon getIcon(String fullFilename) {
		// Prepends a slash and the package prefix, so "x.png" is looked up as
		// /com/welrania/via/x.png.
		return getIcon(cl, "/" + prefix + fullFilename);
	}

	public static Icon getIcon(ClassLoader classloader, String fullFilename) {
		return IconLoader.findIcon(fullFilename, classloader);
	}

	/** Relative to the package of the given class. */
	public static Icon getIcon(Class<?> baseClass, String filename) {
		String resname = "/" + ViaResource.getPackageName(baseClass) + filename;
		return ViaResource.getIcon(baseClass.getClassLoader(), resname);
	}

	public static URL getAsURL(String filename) {
		return cl.getResource(prefix + filename);
	}

	public static InputStream getAsStream(String filename) {
		// No prefix is added here, so the name is resolved from the classpath root.
		return cl.getResourceAsStream(filename);
	}

	/** Relative to the package of the given class. */
	public static BufferedImage getAsImage(Class<?> baseClass, String filename) {
		// ClassLoader resource names take no leading slash, so only the package path is prepended,
		// unlike getIcon(Class, String).
		String resname = ViaResource.getPackageName(baseClass) + filename;
		ClassLoader classLoader = baseClass.getClassLoader();
		URL url = classLoader.getResource(resname);
		if (url == null) {
			log.error("Could not load requested image: " + resname);
			return null;
		}
		BufferedImage image = null;
		try {
			// ImageIO.read returns null when no reader handles the format, so null can come back
			// without a log entry.
			image = ImageIO.read(url);
		} catch (IOException e) {
			log.error("Could not load requested image", e);
		}
		return image;
	}

	public static BufferedImage getAsImage(String filename) {
		URL url = ViaResource.getAsURL(filename);
		if (url == null) {
			return null;
		}
		BufferedImage image = null;
		try {
			image = ImageIO.read(url);
		} catch (IOException e) {
			log.error("Could not load requested image", e);
		}
		return image;
	}
	
	
	public static List<Image> getWindowIcons() {
		// Filled only on the first call; an icon that failed to load is stored as a null entry,
		// and the same list is returned to every caller.
		if (windowIcons.isEmpty()) {
			windowIcons.add(ViaResource.getAsImage("images/icons/via16.png"));
			windowIcons.add(ViaResource.getAsImage("images/icons/via24.png"));
			windowIcons.add(ViaResource.getAsImage("images/icons/via32.png"));
			windowIcons.add(ViaResource.getAsImage("images/icons/via64.png"));
			windowIcons.add(ViaResource.getAsImage("images/icons/via128.png"));
			windowIcons.add(ViaResource.getAsImage("images/icons/via256.png"));
		}
		return windowIcons;
	}

}
