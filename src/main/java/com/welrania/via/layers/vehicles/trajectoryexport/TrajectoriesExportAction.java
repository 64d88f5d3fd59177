/*
 * Menu action that exports the vehicle trajectories of the current scenario. It gets a file and
 * settings from a dialog, then runs the exporter on a background thread while a progress dialog
 * shows progress. Errors are reported in a message box and then rethrown.
 */
package com.welrania.via.layers.vehicles.trajectoryexport;

import com.welrania.utils.progress.ProgressListener;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.io.ProgressDialog;
import com.welrania.via.layers.vehicles.VehiclesLayer;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class TrajectoriesExportAction extends AbstractAction {
	private final ViaModel model;

	public TrajectoriesExportAction(ViaModel model) {
		super("Export Vehicle Trajectories…");

		this.model = model;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		VehiclesLayer layer = scenario.getVehiclesLayer();

		TrajectoriesExportDialog dialog = new TrajectoriesExportDialog(layer, model);
		dialog.setVisible(true);

		// Both are read right after setVisible returns; if either is null, the action stops
		// without exporting.
		File file = dialog.getExportFile();
		TrajectoriesExportConfig exportConfig = dialog.getExportConfig();

		if(file == null || exportConfig == null) {
			return;
		}

		ProgressDialog info = new ProgressDialog(SwingUtils.getOwningFrame(layer.getSettingsPanel()));
		info.setMainText("Exporting Trajectories...");
		info.setNote("");
		SwingUtilities.invokeLater(() -> info.setVisible(true));

		new Thread(() -> {
			// Progress callbacks arrive on the export thread, so each one is passed to the event
			// thread before it touches the dialog.
			ProgressListener listener = (current, max) -> SwingUtilities.invokeLater(() -> info.setProgress((int) current, (int) max));
			try {
				new TrajectoriesExporter(file, layer, exportConfig, listener).export();
			} catch (RuntimeException ex) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(SwingUtils.getOwningFrame(layer.getSettingsPanel()), "There was an error while exporting trajectories.\r\nSee the logfile for more details.", "Error exporting trajectories", JOptionPane.ERROR_MESSAGE));
				// Rethrown after the message is queued, so the exception still ends the thread.
				throw ex;
			} finally {
				// Hidden and disposed whether the export completes or throws.
				SwingUtilities.invokeLater(() -> {
					info.setVisible(false);
					info.dispose();
				});
			}
		}, "TrajectoriesExporter").start();
	}
}
