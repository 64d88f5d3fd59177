package com.welrania.utils.swing;

import java.awt.Component;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * A dialog to choose a file to save to, offering file filters known by keys.
 */
public class SaveFileDialog {

	/**
	 * LinkedHashMap lists the filters in the order they were added. Adding a key again replaces
	 * its filter in place.
	 */
	private final Map<String, CustomFileFilter> filters = new LinkedHashMap<>();
	private String defaultFilter = null;
	private String currentDirectory = null;
	private File file = null;
	private String selectedFilter = null;

	/**
	 * @param extensions without dot, e.g. "xml"
	 */
	public void addFileFilter(final String key, final String description, final String... extensions) {
		this.filters.put(key, new CustomFileFilter(key, description, extensions));
	}

	public void setDefaultFileFilter(final String key) {
		this.defaultFilter = key;
	}

	public void setCurrentDirectory(final String directory) {
		this.currentDirectory = directory;
	}

	/**
	 * Shows the dialog until the user chose a file (and agreed to replace it if it exists) or
	 * cancelled.
	 */
	public void showDialog(final Component parent) {
		JFileChooser chooser = new JFileChooser(this.currentDirectory);
		// The "all files" filter is offered only when no filters were added.
		chooser.setAcceptAllFileFilterUsed(this.filters.isEmpty());
		for (CustomFileFilter filter : this.filters.values()) {
			chooser.addChoosableFileFilter(filter);
		}
		// A default key with no filter is ignored.
		if (this.defaultFilter != null && this.filters.containsKey(this.defaultFilter)) {
			chooser.setFileFilter(this.filters.get(this.defaultFilter));
		}
		// Cleared so a cancelled dialog leaves null, not the result of an earlier call.
		this.file = null;
		this.selectedFilter = null;
		while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File chosen = chooser.getSelectedFile();
			if (chosen.exists() && JOptionPane.showConfirmDialog(parent,
					"The file " + chosen.getName() + " exists already. Replace it?", "Save",
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				// Declining to replace reopens the chooser. The loop ends only on cancel or on an
				// accepted file.
				continue;
			}
			this.file = chosen;
			FileFilter ff = chooser.getFileFilter();
			// null when the chooser's filter is not one of these, e.g. "all files".
			this.selectedFilter = ff instanceof CustomFileFilter ? ((CustomFileFilter) ff).getKey() : null;
			break;
		}
	}

	/** @return the chosen file, or <code>null</code> if the user cancelled */
	public File getFile() {
		return this.file;
	}

	/** @return the key of the filter chosen with the file, or <code>null</code> */
	public String getSelectedFileFilter() {
		return this.selectedFilter;
	}
}
