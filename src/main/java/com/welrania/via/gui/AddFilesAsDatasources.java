/*
 * Handles files dropped onto a FileDrop target by turning each into a dataset through
 * FileBasedDataSetCreator, adding it to recent data and the model, then loading it. Zip archives
 * are expanded so each entry is tried with an "archive!/entry" path. Files no creator accepts are
 * collected; a single unrecognised .via file is instead opened as a whole model, after
 * confirmation when more than one layer exists. Any other unrecognised names are listed in a
 * dialog.
 */
package com.welrania.via.gui;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.ZipUtils;
import com.welrania.utils.swing.FileDrop;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.io.ViaFileImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

public class AddFilesAsDatasources implements FileDrop.Listener {
	
	/**
	 * The model receives the new datasets; the .via case casts it to ViaModelImpl, so that path
	 * needs that implementation.
	 */
	private final ViaModel model;

	public AddFilesAsDatasources(final ViaModel model) {
		this.model = model;
	}

	@Override
	public void filesDropped(File[] files) {
		// Zip files are handled by adding each of their entries.
		final List<File> unsupportedFiles = new ArrayList<>();
		for (final File file : files) {
			try {
				// An IOException here or below skips only this file; the loop continues with the
				// rest.
				final String filename = file.getCanonicalPath();
				// Lower-casing with Locale.ROOT keeps the suffix check free of locale-specific
				// case rules.
				if (filename.toLowerCase(Locale.ROOT).endsWith(".zip")) {
					for (String innerFilename : ZipUtils.getInsideFilenames(filename)) {
						// E.g. "/data/a.zip" with entry "x.csv" gives "/data/a.zip!/x.csv".
						String combinedFilename = filename + "!/" + innerFilename;
						Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, combinedFilename);
						if (ds != null) {
							// The dataset is recorded as recent data and added to the model before
							// load() is called.
							model.getPreferences().addRecentData(combinedFilename);
							model.addDataSource(ds, true);
							ds.load();
						} else {
							unsupportedFiles.add(new File(combinedFilename));
						}
					}
				} else {
					Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, filename);
					if (ds != null) {
						model.getPreferences().addRecentData(filename);
						model.addDataSource(ds, true);
						ds.load();
					} else {
						unsupportedFiles.add(file);
					}
				}
			} catch (IOException ex) {
				// ignore
			}
		}
		// Display error on unsupported files
		if (! unsupportedFiles.isEmpty()) {
			// Special case if we try to load a single .via file that is not handled otherwise.
			if (unsupportedFiles.size() == 1) {
				final File f = unsupportedFiles.get(0);
				if (f.getName().toLowerCase(Locale.ROOT).endsWith(".via")) {
					boolean doLoad = true;
					final ViaModelImpl viaModel = (ViaModelImpl) model;
					// Index 1 is "Open anyway"; Cancel or closing the dialog leaves the model
					// untouched and nothing is loaded.
					if (viaModel.getAllLayers().size() > 1) {
						doLoad = false;
						final int choice = JOptionPane.showOptionDialog(null, "Opening a new file will remove all currently loaded data sets and layers.",
								"Open File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {"Cancel", "Open anyway"}, "Cancel");
						if (choice == 1) {
							viaModel.clearModel();
							doLoad = true;
						}
					}
					if (doLoad) {
						try {
							new ViaFileImpl(f, null).loadModel(model);
							// The model's file is set only if loadModel returned without throwing.
							model.setFile(f);
						} catch (IOException ex) {
							JOptionPane.showMessageDialog(null, "Could not open file " + f.getName() + ": " + ex.getMessage(),
									"Open File", JOptionPane.ERROR_MESSAGE);
						}
					}
					// Returns without the unsupported-files dialog, whether or not loading succeeded.
					return;
				}
			}
			final StringBuilder fileNames = new StringBuilder();
			for (File f : unsupportedFiles) {
				// Names are joined with the native newline, one per line, in drop order.
				fileNames.append(f.getName()).append(IOUtils.NATIVE_NEWLINE);
			}
			new LongTextDialog("Adding Files").display("One or more files were not recognized and could not be added.", fileNames.toString());
		}
	}
}
