package com.welrania.utils.swing;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter accepting directories and files with one of the given extensions; it is known by
 * a key.
 */
public class CustomFileFilter extends FileFilter {

	private final String key;
	private final String description;
	private final String[] extensions;

	/**
	 * @param extensions without dot, e.g. "xml" or "xml.gz"; "*" accepts all files
	 */
	public CustomFileFilter(final String key, final String description, final String... extensions) {
		this.key = key;
		this.description = description;
		this.extensions = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			// Lower-cased once here so that accept compares without regard to case.
			this.extensions[i] = extensions[i].toLowerCase(Locale.ROOT);
		}
	}

	public String getKey() {
		return this.key;
	}

	@Override
	public boolean accept(final File f) {
		// Directories are always accepted so the chooser can move through them.
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase(Locale.ROOT);
		for (String ext : this.extensions) {
			// The leading dot keeps "xml" from matching "fooxml"; "xml.gz" matches "a.xml.gz".
			if (ext.equals("*") || ext.equals("*.*") || name.endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return this.description;
	}
}
