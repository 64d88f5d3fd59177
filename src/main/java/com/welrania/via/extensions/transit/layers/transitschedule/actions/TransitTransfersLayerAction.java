/*
 * Exports one table row per trip boundary in each agent's transit journey: the leg left (line,
 * time, stop) and the leg boarded next, with empty cells where a trip starts or ends.
 * actionPerformed lets the user choose file and format from the registered exporter factories,
 * remembering both in the preferences, and passes a seven-column exporter to doSave. doSave walks
 * every agent's legs in order and lets handleTransfer fill one shared row array before each write.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.actions;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.scenario.TransitUtils;
import com.welrania.via.data.tableexporter.TableDataFileExporter;
import com.welrania.via.data.tableexporter.TableDataFileExporterFactory;
import com.welrania.via.gui.ViaFileChooser;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransitTransfersLayerAction extends AbstractAction {

	private static final Logger log = LogManager.getLogger(TransitTransfersLayerAction.class);

	private static final long serialVersionUID = 1L;
	/**
	 * These keys are separate from the stop statistics export, so each export remembers its own
	 * directory and format.
	 */
	private static final String PREFS_KEY_EXPORTDIR = "transit:transitTransfers:export:dir";
	private static final String PREFS_KEY_EXPORTFORMAT = "transit:transitTransfers:export:format";

	private final ViaModel model;
	private final Scenario scenario;

	public TransitTransfersLayerAction(final ViaModel model, final Scenario scenario) {
		super("Export Transit Transfers…");
		this.model = model;
		this.scenario = scenario;

	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Collection<? extends TableDataFileExporterFactory> factories = model.registry()
				.findAll(TableDataFileExporterFactory.class);

		final ViaFileChooser dlg = new ViaFileChooser();
		String dir = model.getPreferences().getRecentPath(PREFS_KEY_EXPORTDIR);
		if (dir != null) {
			dlg.setInitialDirectory(dir);
		}

		String defaultFilter = null;
		for (TableDataFileExporterFactory factory : factories) {
			dlg.addFileFilter(factory.getFileExtension(), factory.getFileFormatDescription(),
					new String[] { factory.getFileExtension() });
			if (defaultFilter == null) {
				defaultFilter = factory.getFileExtension();
			}
		}
		if (model.getPreferences().getGenericSetting(PREFS_KEY_EXPORTFORMAT) != null) {
			dlg.setInitialFileFilter(model.getPreferences().getGenericSetting(PREFS_KEY_EXPORTFORMAT));
		} else {
			dlg.setInitialFileFilter(defaultFilter);
		}

		final File f = dlg.saveFile();

		if (f != null) {
			model.getPreferences().setRecentPath(PREFS_KEY_EXPORTDIR, f.getParentFile().getAbsolutePath());
			final String filename = f.getAbsolutePath();
			final String type = dlg.getSelectedFileFilter();
			model.getPreferences().setGenericSetting(PREFS_KEY_EXPORTFORMAT, type);
			// The chosen filter is matched back to a factory by extension; without a match, or
			// when the dialog is cancelled, no file is written.
			for (TableDataFileExporterFactory factory : factories) {
				if (factory.getFileExtension().equals(type)) {
					doSave(factory.createTableExporter(filename, 7));
					return;
				}
			}
		}
	}

	private void doSave(final TableDataFileExporter exporter) {
		final int nOfCols = 7;
		Object[] data = new Object[nOfCols];
		try {
			data[0] = "Agent Id";
			data[1] = "Alighting Line";
			data[2] = "Alighting Time";
			data[3] = "Alighting Stop Id";
			data[4] = "Boarding Line";
			data[5] = "Boarding Time";
			data[6] = "Boarding Stop Id";

			exporter.writeRow(data);

			final Transit transit = scenario.transit();
			// Suppose an agent has legs A and B on one trip and C on a second trip, and isNewTrip
			// reports true only at C. The rows written are then empty→A, A→B, B→empty, empty→C,
			// C→empty. Resetting prevLeg after closing a trip is what gives the next row its empty
			// alighting side.
			for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
				Id agentId = e.getKey();
				TransitLeg prevLeg = null;
				for (TransitLeg leg : e.getValue()) {
					if (TransitUtils.isNewTrip(prevLeg, leg)) {
						handleTransfer(agentId, prevLeg, null, data, transit);
						exporter.writeRow(data);
						prevLeg = null;
					}
					handleTransfer(agentId, prevLeg, leg, data, transit);
					exporter.writeRow(data);
					prevLeg = leg;
				}
				if (prevLeg != null) {
					handleTransfer(agentId, prevLeg, null, data, transit);
					exporter.writeRow(data);
				}
			}
			exporter.close();
		} catch (IOException e) {
			log.error("Could not export transit transfer data.", e);
			JOptionPane.showMessageDialog(null, "There was an error saving the data.\r\n" + e.getMessage(),
					"Error while exporting data", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Every call overwrites all seven cells, so the reused row carries nothing over from the
	 * previous write. An absent leg or unknown stop becomes an empty string. Times are the legs'
	 * raw values, not formatted clock times.
	 */
	private void handleTransfer(final Id agentId, TransitLeg fromLeg, TransitLeg toLeg, Object[] data,
			final Transit transit) {
		data[0] = agentId.toString();
		data[1] = fromLeg == null ? "" : fromLeg.lineId.toString();
		data[2] = fromLeg == null ? "" : fromLeg.endTime;
		Id leavingStopId = fromLeg == null ? null : fromLeg.getLeavingStopFacilityId(transit);
		data[3] = leavingStopId == null ? "" : leavingStopId.toString();

		data[4] = toLeg == null ? "" : toLeg.lineId.toString();
		data[5] = toLeg == null ? "" : toLeg.boardingTime;
		Id boardingStopId = toLeg == null ? null : toLeg.getBoardingStopFacilityId(transit);
		data[6] = boardingStopId == null ? "" : boardingStopId.toString();
	}
}
