/*
 * Counts how many travelers board and alight at each stop in each 15-minute time bin, and exports
 * these counts as a table. Boardings are split into trip start, same-stop transfer and other-stop
 * transfer, and alightings likewise. actionPerformed lets the user pick a file and format from the
 * registered exporter factories, then hands the created exporter to doSave. doSave walks every
 * agent's legs, feeding consecutive leg pairs to handleTransfer, which increments counters in a
 * TmpDataStore that is then written out row by row.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.actions;

import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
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
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StopTravelerLayerAction extends AbstractAction {

	private static final Logger log = LogManager.getLogger(StopTravelerLayerAction.class);

	private static final long serialVersionUID = 1L;
	/**
	 * These preference keys differ from those of the transfers export, so each export remembers
	 * its own directory and format.
	 */
	private static final String PREFS_KEY_EXPORTDIR =
		"transit:stopTravelerStats:export:dir";
	private static final String PREFS_KEY_EXPORTFORMAT =
		"transit:stopTravelerStats:export:format";

	/**
	 * Positions within each six-counter row of TmpDataStore. The export lists boardings first,
	 * then alightings, so each column is mapped explicitly when writing.
	 */
	private static final int IDX_START = 0;
	private static final int IDX_END = 1;
	private static final int IDX_BOARD_SAMESTOP = 2;
	private static final int IDX_LEAVE_SAMESTOP = 3;
	private static final int IDX_BOARD_OTHERSTOP = 4;
	private static final int IDX_LEAVE_OTHERSTOP = 5;

	private final ViaModel model;
	private final TransitSchedule schedule;
	private final Scenario scenario;

	public StopTravelerLayerAction(final ViaModel model, final TransitSchedule schedule,
		final Scenario scenario)
	{
		super("Export Traveler Statistics…");
		this.model = model;
		this.schedule = schedule;
		this.scenario = scenario;

	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final Collection<? extends TableDataFileExporterFactory> factories =
			model.registry().findAll(TableDataFileExporterFactory.class);

		final ViaFileChooser dlg = new ViaFileChooser();
		String dir = model.getPreferences().getRecentPath(PREFS_KEY_EXPORTDIR);
		if (dir != null) {
			dlg.setInitialDirectory(dir);
		}

		String defaultFilter = null;
		for (TableDataFileExporterFactory factory : factories) {
			dlg.addFileFilter(factory.getFileExtension(), factory
				.getFileFormatDescription(), new String[] { factory.getFileExtension() });
			if (defaultFilter == null) {
				defaultFilter = factory.getFileExtension();
			}
		}
		if (model.getPreferences().getGenericSetting(PREFS_KEY_EXPORTFORMAT) != null) {
			dlg.setInitialFileFilter(model.getPreferences().getGenericSetting(
				PREFS_KEY_EXPORTFORMAT));
		} else {
			dlg.setInitialFileFilter(defaultFilter);
		}

		final File f = dlg.saveFile();

		if (f != null) {
			model.getPreferences().setRecentPath(PREFS_KEY_EXPORTDIR,
				f.getParentFile().getAbsolutePath());
			final String filename = f.getAbsolutePath();
			final String type = dlg.getSelectedFileFilter();
			model.getPreferences().setGenericSetting(PREFS_KEY_EXPORTFORMAT, type);
			// The selected filter is the extension it was registered under, so the factory is
			// found by matching extensions; with no match, or a cancelled dialog, nothing is
			// written.
			for (TableDataFileExporterFactory factory : factories) {
				if (factory.getFileExtension().equals(type)) {
					doSave(factory.createTableExporter(filename, 11));
					return;
				}
			}
		}
	}

	private void doSave(final TableDataFileExporter exporter)
	{
		final TmpDataStore datastore = new TmpDataStore();

		final Transit transit = scenario.transit();
		// Each entry holds one agent's legs. A new trip first counts the previous leg's alighting
		// as a trip end, and resetting prevLeg makes the next call count the boarding as a trip
		// start. If prevLeg is already null, that closing call counts nothing because both stop
		// ids are null.
		for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs()
			.entrySet())
		{
			TransitLeg prevLeg = null;
			for (TransitLeg leg : e.getValue()) {
				if (TransitUtils.isNewTrip(prevLeg, leg)) {
					handleTransfer(prevLeg, null, datastore, transit);
					prevLeg = null;
				}
				handleTransfer(prevLeg, leg, datastore, transit);
				prevLeg = leg;
			}
			if (prevLeg != null) {
				handleTransfer(prevLeg, null, datastore, transit);
			}
		}

		final int nOfCols = 11;
		Object[] data = new Object[nOfCols];
		try {
			data[0] = "Stop Id";
			data[1] = "Stop Name";
			data[2] = "X";
			data[3] = "Y";
			data[4] = "Time";
			data[5] = "Boarding, trip start";
			data[6] = "Boarding, same stop transfer";
			data[7] = "Boarding, other stop transfer";
			data[8] = "Alighting, trip end";
			data[9] = "Alighting, same stop transfer";
			data[10] = "Alighting, other stop transfer";

			exporter.writeRow(data);

			// One row is written per stop and time bin, including all-zero bins, from midnight up
			// to at least 96 bins, so a stop used only at 08:00 still gets 96 rows.
			for (Map.Entry<Id, int[][]> e : datastore.datastore.entrySet()) {
				Id stopId = e.getKey();
				int[][] values = e.getValue();

				TransitStopFacility stop = schedule.getFacility(stopId);
				String stopName = stop.getName() == null ? "" : stop.getName();

				for (int i = 0; i < values.length; ++i) {
					int[] timeBinValues = values[i];

					data[0] = stopId.toString();
					data[1] = stopName;
					data[2] = stop.getCoord().getX();
					data[3] = stop.getCoord().getY();
					data[4] = Time.writeTime(i * TmpDataStore.timeBinSize);
					data[5] = timeBinValues[IDX_START];
					data[6] = timeBinValues[IDX_BOARD_SAMESTOP];
					data[7] = timeBinValues[IDX_BOARD_OTHERSTOP];
					data[8] = timeBinValues[IDX_END];
					data[9] = timeBinValues[IDX_LEAVE_SAMESTOP];
					data[10] = timeBinValues[IDX_LEAVE_OTHERSTOP];

					exporter.writeRow(data);
				}
			}
			exporter.close();
		} catch (IOException e) {
			log.error("Could not export stop traveler data.", e);
			JOptionPane.showMessageDialog(null,
				"There was an error saving the data.\r\n" + e.getMessage(),
				"Error while exporting data", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Either leg may be null. The alighting at fromLeg's leaving stop counts as a trip end when no
	 * boarding follows, otherwise as a same-stop or other-stop transfer. The boarding at toLeg's
	 * boarding stop is handled the same way, counting as a start when no alighting precedes it.
	 * Each side goes into the bin of its own time, so alighting at 08:14 and boarding at 08:16
	 * touch two bins.
	 */
	private void handleTransfer(TransitLeg fromLeg, TransitLeg toLeg,
		TmpDataStore datastore, Transit transit)
	{
		float exitTime = fromLeg == null ? Float.NaN : fromLeg.endTime;
		float enterTime = toLeg == null ? Float.NaN : toLeg.boardingTime;
		Id exitStopId = fromLeg == null ? null : fromLeg
			.getLeavingStopFacilityId(transit);
		Id enterStopId = toLeg == null ? null : toLeg.getBoardingStopFacilityId(
			transit);
		boolean isSameStopTransfer = isSameStopTransfer(exitStopId, enterStopId);

		if (exitStopId != null) {
			int[] values = datastore.getValues(exitStopId, exitTime);

			if (enterStopId == null) {
				++values[IDX_END];
			} else if (isSameStopTransfer) {
				++values[IDX_LEAVE_SAMESTOP];
			} else {
				++values[IDX_LEAVE_OTHERSTOP];
			}
		}

		if (enterStopId != null) {
			int[] values = datastore.getValues(enterStopId, enterTime);
			if (exitStopId == null) {
				++values[IDX_START];
			} else if (isSameStopTransfer) {
				++values[IDX_BOARD_SAMESTOP];
			} else {
				++values[IDX_BOARD_OTHERSTOP];
			}
		}
	}

	private boolean isSameStopTransfer(final Id exitStopId, final Id enterStopId)
	{
		if (exitStopId == null || enterStopId == null) {
			return false;
		} else {
			return exitStopId.equals(enterStopId);
		}
	}

	/**
	 * Keeps, per stop id in TreeMap order, an array of time bins with six counters each; 96 bins
	 * of 900 seconds cover one day.
	 */
	private static class TmpDataStore {

		// 15 minutes, in seconds
		private static final int timeBinSize = 900;
		private final Map<Id, int[][]> datastore = new TreeMap<>();

		private int[] getValues(Id stopId, double time) {
			int[][] data = datastore.computeIfAbsent(stopId, k -> new int[96][6]);
			// The cast truncates before the integer division, so 3725.5 s gives 3725 / 900 = bin
			// 4, labelled 01:00:00. A later time such as 90000 s (bin 100) grows the array to 101
			// bins and keeps the existing rows.
			int timeBin = (int) time / timeBinSize;
			if (timeBin >= data.length) {
				int[][] tmp = new int[timeBin + 1][6];
				System.arraycopy(data, 0, tmp, 0, data.length);
				datastore.put(stopId, tmp);
				data = tmp;
			}
			return data[timeBin];
		}
	}
}
