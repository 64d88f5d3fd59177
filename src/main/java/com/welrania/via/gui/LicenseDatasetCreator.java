/*
 * Handles files whose XML root element is "license" by parsing them with a LicenseReader and
 * handing the resulting License to the license manager, which imports it and then validates and
 * registers it, with a message box telling the user the outcome. A file that yields a license
 * always produces an EmptyDataset, whatever the import result. Any other file, or one that cannot
 * be read, gives null. getDatasetForReader returns null for every input.
 */
package com.welrania.via.gui;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.EmptyDataset;
import com.welrania.via.data.FileType;
import com.welrania.via.licenses.License;
import com.welrania.via.licenses.LicenseException;
import com.welrania.via.licenses.LicenseReader;

import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link DatasetCreator} that informs Via about new licenses.
 */
public class LicenseDatasetCreator extends DatasetCreator {

	private static final Logger log = LogManager.getLogger(LicenseDatasetCreator.class);

	/**
	 * Manager that every license parsed by createDatasetFromFile is passed to; set once in the
	 * constructor.
	 */
	private final ViaLicenseManager licenseManager;

	/**
	 * @param licenseManager
	 *            A reference to the global {@link ViaLicenseManager}, to be notified.
	 */
	public LicenseDatasetCreator(final ViaLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	@Override
	public Dataset createDatasetFromFile(final FileType info) {
		// Only files with a "license" root element are handled; all others fall straight through
		// to the null return.
		if ("license".equals(info.xmlRootElement)) {
			final LicenseReader lr = new LicenseReader();
			License l = null;
			try {
				String filename = info.filename;
				// Keeps the path up to and including ".zip", so the archive itself is parsed:
				// "/tmp/pack.zip!/x.license" has ".zip!/" at index 9, and 9 + 4 = 13 gives
				// "/tmp/pack.zip".
				if (filename.contains(".zip!/")) {
					// This is an import from a zip file
					filename = filename.substring(0, filename.indexOf(".zip!/") + 4);
				}
				lr.parse(filename);
				l = lr.getLicense();
			} catch (IOException e) {
				// On a read failure l stays null, so the method skips the import and returns null.
				log.error("Could not read potential license file. ", e);
			}
			if (l != null) {
				try {
					// A null filename from the import skips validation and every message, yet
					// still returns an EmptyDataset below.
					String filename = licenseManager.importLicense(l);
					if (filename != null) {

						boolean valid = licenseManager.validateAndAddLicense(l, filename);
						if (valid) {
							JOptionPane.showMessageDialog(null,
									"The license was added. Please restart Via to load the new functionality.",
									"via", JOptionPane.INFORMATION_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(null,
									"The license is not valid.",
									"via", JOptionPane.WARNING_MESSAGE);
						}
					}
				} catch (IOException | LicenseException e) {
					log.error("Could not import license. ", e);
					JOptionPane.showMessageDialog(null,
							"The license file could not be loaded.", "via",
							JOptionPane.ERROR_MESSAGE);
				}
				return new EmptyDataset();
			}
		}
		return null;
	}

	/**
	 * No dataset is created from a reader class name or version.
	 */
	@Override
	public Dataset getDatasetForReader(final String classname, final long readerVersion) {
		// nothing to do

		return null;
	}

}
