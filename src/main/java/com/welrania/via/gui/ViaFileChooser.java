/*
 * Collects named file filters and then builds a fresh Swing JFileChooser or SaveFileDialog on each
 * open, multi-select, directory or save call. Filters are kept in insertion order, keyed by the
 * caller's key. Their extensions are stored as "*.ext" plus one variant per compression suffix,
 * then converted to bare "ext" form for the Swing dialogs. Compression suffixes are applied when a
 * filter is added, so setSupportedCompressions must come first. openFile and saveFile remember the
 * chosen filter for getSelectedFileFilter, and saveFile appends an extension when the chosen name
 * lacks one.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.CustomFileFilter;
import com.welrania.utils.swing.SaveFileDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser for application.
 * 
 */
public class ViaFileChooser {

	/**
	 * Nothing applies this list automatically: supportedCompressions starts empty until
	 * setSupportedCompressions is called.
	 */
	public static final String[] DEFAULT_COMRESSIONS = new String[] { "gz",
			"zst", "bz2", "zip" };
	/**
	 * Each entry carries a leading dot and is lower case, for example ".gz".
	 */
	private String[] supportedCompressions = new String[] {};

	private final Map<String, ExtensionFileFilter> filters = new LinkedHashMap<String, ExtensionFileFilter>();

	private File initialDirectory = null;
	private String initialFileFilter = null;
	private String initialFilename = null;

	private ExtensionFileFilter selectedFileFilter = null;

	public ViaFileChooser() {
	}

	/**
	 * Replaces any earlier list, so "GZ" becomes ".gz". Filters added before this call keep their
	 * old variants.
	 */
	public void setSupportedCompressions(final String... extensions) {
		this.supportedCompressions = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			this.supportedCompressions[i] = "."
					+ extensions[i].toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Example: with compressions [".gz", ".zst"] and extension "xml", the stored list is "*.xml",
	 * "*.xml.gz", "*.xml.zst". Reusing a key replaces that filter, but LinkedHashMap keeps the
	 * key's original position.
	 */
	public void addFileFilter(final String key, final String description,
			final String... extensions) {
		final List<String> exts = new ArrayList<String>();

		for (final String ext : extensions) {
			final String validExt = this.standardizeExtension(ext);
			exts.add(validExt);

			for (final String suffix : this.supportedCompressions) {
				exts.add(validExt + suffix);
			}
		}

		final ExtensionFileFilter filter = new ExtensionFileFilter(key,
				description, exts);

		this.filters.put(key, filter);
	}

	/**
	 * Normalises to the "*." form: "xml" and ".xml" both become "*.xml", "*.xml" is unchanged, and
	 * "*" becomes "*.*".
	 */
	private String standardizeExtension(final String ext) {
		if (ext.startsWith("*.")) {
			return ext;
		} else if (ext.startsWith(".")) {
			return "*" + ext;
		} else {
			return "*." + ext;
		}
	}

	/**
	 * Does the reverse of standardizeExtension: "*.xml.gz" becomes "xml.gz", ".xml" becomes "xml",
	 * and "*.*" becomes "*".
	 */
	private String standardizeExtension_swing(final String ext) {
		if (ext.startsWith("*.")) {
			return ext.substring(2);
		} else if (ext.startsWith(".")) {
			return ext.substring(1);
		} else {
			return ext;
		}
	}

	private String[] standardizeExtension_swing(final List<String> listExts) {
		final String[] fixedExts = new String[listExts.size()];

		int cnt = 0;
		for (final String ext : listExts) {
			fixedExts[cnt] = this.standardizeExtension_swing(ext);
			cnt++;
		}

		return fixedExts;
	}

	/**
	 * True as soon as any extension is a whole wildcard ("*.*" or "*").
	 */
	private boolean isAllFiles(final List<String> extensions) {
		for (final String ext : extensions) {
			if ("*.*".equals(ext) || "*".equals(ext)) {
				return true;
			}
		}

		return false;
	}

	public void setInitialDirectory(final String directory) {
		if (directory == null) {
			this.initialDirectory = null;
		} else {
			this.initialDirectory = new File(directory);
		}
	}

	public void setInitialDirectory(final File directory) {
		this.initialDirectory = directory;
	}

	public void setInitialFilename(final String filename) {
		this.initialFilename = filename;
	}

	public void setInitialFileFilter(final String key) {
		this.initialFileFilter = key;
	}

	/**
	 * Finds the key by comparing filter objects by identity. Returns null if no filter has been
	 * recorded yet.
	 */
	public String getSelectedFileFilter() {
		for (final Map.Entry<String, ExtensionFileFilter> e : this.filters
				.entrySet()) {
			if (e.getValue() == this.selectedFileFilter) {
				return e.getKey();
			}
		}

		return null;
	}

	/**
	 * Each call builds a new chooser. The initial directory is applied only if it exists as a
	 * directory, otherwise Swing's default is used.
	 */
	public File openFile() {
		final JFileChooser fileChooser = new JFileChooser();

		if (this.initialDirectory != null && this.initialDirectory.isDirectory()) {
			fileChooser.setCurrentDirectory(this.initialDirectory);
		}

		FileFilter firstFileFilter = null;
		for (final Map.Entry<String, ExtensionFileFilter> e : this.filters
				.entrySet()) {
			final String key = e.getKey();

			final ExtensionFileFilter filter = e.getValue();

			final FileFilter fileFilter = new CustomFileFilter(key,
					filter.getDescription(),
					this.standardizeExtension_swing(filter.getExtensions()));

			fileChooser.addChoosableFileFilter(fileFilter);

			// The first filter is the default, but a filter whose key equals initialFileFilter
			// replaces it.
			if (firstFileFilter == null
					|| key.equals(this.initialFileFilter)) {
				firstFileFilter = fileFilter;
			}
		}

		if (firstFileFilter != null) {
			fileChooser.setFileFilter(firstFileFilter);
		}

		int result = fileChooser.showOpenDialog(null);
		if (result == JFileChooser.APPROVE_OPTION) {
			final FileFilter ff = fileChooser.getFileFilter();
			// If the user picked Swing's own accept-all filter, it is not a CustomFileFilter. In
			// that case selectedFileFilter keeps its previous value.
			if (ff instanceof CustomFileFilter) {
				this.selectedFileFilter = this.filters.get(((CustomFileFilter) ff).getKey());
			}
			// Returns null on cancel or when the dialog is closed.
			return fileChooser.getSelectedFile();
		} else {
			return null;
		}

	}

	/**
	 * Allows choosing several files. A filter with a wildcard extension turns on Swing's
	 * accept-all filter instead of being added as its own entry. This method does not update
	 * selectedFileFilter, and it returns null on cancel rather than an empty list.
	 */
	public List<File> selectFiles() {
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setMultiSelectionEnabled(true);

		if (this.initialDirectory != null && this.initialDirectory.isDirectory()) {
			fileChooser.setCurrentDirectory(this.initialDirectory);
		}

		FileFilter firstFileFilter = null;
		for (final Map.Entry<String, ExtensionFileFilter> e : this.filters
				.entrySet()) {
			final String key = e.getKey();

			final ExtensionFileFilter filter = e.getValue();

			final FileFilter fileFilter = new CustomFileFilter(key,
					filter.getDescription(),
					this.standardizeExtension_swing(filter.getExtensions()));

			if (this.isAllFiles(filter.getExtensions())) {
				fileChooser.setAcceptAllFileFilterUsed(true);
			} else {
				fileChooser.addChoosableFileFilter(fileFilter);
			}

			if (firstFileFilter == null
					|| key.equals(this.initialFileFilter)) {
				firstFileFilter = fileFilter;
			}
		}

		if (firstFileFilter != null) {
			fileChooser.setFileFilter(firstFileFilter);
		}

		final int result = fileChooser.showOpenDialog(null);
		if (result == JFileChooser.APPROVE_OPTION) {
			return Arrays.asList(fileChooser.getSelectedFiles());
		} else {
			return null;
		}
	}

	/**
	 * Ignores all registered filters and shows only directories.
	 */
	public File selectDirectory() {
		final JFileChooser fileChooser = new JFileChooser();

		if (this.initialDirectory != null && this.initialDirectory.isDirectory()) {
			fileChooser.setCurrentDirectory(this.initialDirectory);
		}

		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		int result = fileChooser.showOpenDialog(null);
		if (result == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile();
		} else {
			return null;
		}
	}

	/**
	 * The first registered filter becomes the default. If initialFileFilter is set, it overrides
	 * that default because it is applied afterwards. Returns null when the dialog yields no file.
	 */
	public File saveFile() {
		final SaveFileDialog dlg = new SaveFileDialog();

		String firstFileFilter = null;
		for (final Map.Entry<String, ExtensionFileFilter> e : this.filters
				.entrySet()) {
			final String key = e.getKey();

			final ExtensionFileFilter filter = e.getValue();

			dlg.addFileFilter(key, filter.getDescription(),
					this.standardizeExtension_swing(filter.getExtensions()));

			if (firstFileFilter == null) {
				firstFileFilter = key;
			}
		}

		if (firstFileFilter != null) {
			dlg.setDefaultFileFilter(firstFileFilter);
		}

		if (this.initialDirectory != null && this.initialDirectory.isDirectory()) {
			dlg.setCurrentDirectory(this.initialDirectory.getAbsolutePath());
		}

		if (this.initialFileFilter != null) {
			dlg.setDefaultFileFilter(this.initialFileFilter);
		}

		dlg.showDialog(null);

		File selectedFile = dlg.getFile();
		if (selectedFile == null) {
			return null;
		}

		// A key the map doesn't know, including null, yields a null filter, and fixFilenameEnding
		// then returns the file unchanged.
		this.selectedFileFilter = this.filters.get(dlg.getSelectedFileFilter());
		selectedFile = fixFilenameEnding(selectedFile, this.selectedFileFilter);

		return selectedFile;
	}

	/**
	 * Returns the file unchanged if its name already ends with any of the filter's extensions,
	 * ignoring case. Otherwise it appends the first one. Example: extensions "*.xml" and
	 * "*.xml.gz" are compared as ".xml" and ".xml.gz". "data.XML.GZ" is kept as is, while "data"
	 * becomes "data.xml".
	 */
	static File fixFilenameEnding(final File file,
			final ExtensionFileFilter fileFilter) {
		if (fileFilter == null) {
			return file;
		}

		final String filename = file.getName();
		final String lcFilename = filename.toLowerCase(Locale.ROOT);

		List<String> validExtensions = fileFilter.getExtensions();
		for (String ext : validExtensions) {
			// substring(1) removes the leading "*", which is present because addFileFilter stores
			// every entry in "*." form.
			String lcExt = ext.toLowerCase(Locale.ROOT).substring(1);

			if (lcFilename.endsWith(lcExt)) {
				return file;
			}
		}

		// This check is needed because get(0) below would fail on an empty list.
		if (validExtensions.isEmpty()) {
			return file;
		}

		// Not found: add extension
		return new File(file.getParent(), file.getName() + "."
				+ validExtensions.get(0).substring(2));
	}

	/**
	 * A manual demo. Compressions are set first so every filter also gets ".gz", ".zst", ".bz2"
	 * and ".zip" variants. It then opens the save dialog and prints either the resulting path or
	 * "Cancelled".
	 */
	public static void main(final String[] args) {
		final ViaFileChooser chooser = new ViaFileChooser();

		chooser.setSupportedCompressions("gz", "zst", "bz2", "zip");
		chooser.addFileFilter("xml", "some xml", "*.xml");
		chooser.addFileFilter("xml2", "some xml.gz", "*.xml.gz");
		chooser.addFileFilter("xml3", "some xml.zip", "*.xml.zip");
		chooser.addFileFilter("xml4", "some xml*", "*.xml*");
		chooser.setInitialFilename("HelloWorld");

		final File f = chooser.saveFile();
		if (f == null) {
			System.out.println("Cancelled");
		} else {
			System.out.println(f.getAbsolutePath());
		}
	}

	/**
	 * Holds a key, a description and extensions in "*." form. The list constructor stores the list
	 * it receives instead of copying it. The varargs constructor wraps its array with
	 * Arrays.asList, giving a fixed-size list.
	 */
	static class ExtensionFileFilter {

		private final String key;
		private final String description;
		private final List<String> extensions;

		ExtensionFileFilter(final String key, final String description,
				final List<String> extensions) {
			this.key = key;
			this.description = description;
			this.extensions = extensions;
		}

		ExtensionFileFilter(final String key, final String description,
				final String... extensions) {
			this.key = key;
			this.description = description;
			this.extensions = Arrays.asList(extensions);
		}

		public String getDescription() {
			return this.description;
		}

		public String getKey() {
			return this.key;
		}

		public List<String> getExtensions() {
			return this.extensions;
		}

	}
}
