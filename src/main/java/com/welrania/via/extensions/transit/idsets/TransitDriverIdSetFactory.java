/*
 * Creates a transit-driver id set from an events file. When exactly one events dataset is loaded,
 * its file is used directly; otherwise the user picks a file, which must be XML with the root
 * element events. A cancelled dialog, a file whose type cannot be read and a non-events file each
 * return null instead of a set.
 */
package com.welrania.via.extensions.transit.idsets;

import com.welrania.utils.data.FileTypeGuesser;
import com.welrania.via.ViaModel;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.IdSetFactory;

import java.awt.FileDialog;
import java.io.IOException;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory creating a new set with ids of Transit Drivers.
 */
public class TransitDriverIdSetFactory implements IdSetFactory {

	private static final Logger log = LogManager.getLogger(TransitDriverIdSetFactory.class);

	private final ViaModel model;

	public TransitDriverIdSetFactory(ViaModel model) {
		this.model = model;
	}


	public IdSet createIdSet() {

		String filename = null;

		List<EventsDataset> eventsDatasets = model.getDataManager()
				.getAllDataSetsForClass(EventsDataset.class);

		// With zero or several events datasets there is no single file to use, so the user is
		// asked to choose.
		if (eventsDatasets.size() == 1) {
			filename = eventsDatasets.get(0).getFilename();
		} else {
			
			FileDialog fd = new FileDialog((JFrame) null, "Select a File",
					FileDialog.LOAD);
			fd.setLocation(50, 50);
			fd.setVisible(true);
			// A null file name means the dialog was closed without a choice.
			if (fd.getFile() == null) {
				return null;
			}
			filename = fd.getDirectory() + fd.getFile();
			// does it look like an events file?
			FileTypeGuesser guesser;
			try {
				guesser = new FileTypeGuesser(filename);
			} catch (IOException e) {
				log.error("Could not determine type of file " + filename);
				return null;
			}
			// Both tests are needed: a file that is not XML, or XML with any other root element,
			// is refused.
			if (!guesser.isXml()
					|| !"events".equals(guesser.getXmlRootElement())) {
				JOptionPane.showMessageDialog(null,
						"The selected file is no Events file.", "",
						JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}

		return new TransitDriverIdSet(model, filename);
	}

	public String getName() {
		return "Transit Drivers from Events File";
	}

}
