/*
 * Runs an interactive network export: perform shows the settings dialog, takes the exporter it
 * yields, then writes the layer's network on a background thread named "NetworkExporter" while a
 * progress dialog tracks it. That thread reaches Swing only through invokeLater, for progress, the
 * error message and closing the dialog.
 */
package com.welrania.via.layers.network.actions.netExporter;

import com.welrania.utils.progress.ProgressListener;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.io.ProgressDialog;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerAction;
import com.welrania.via.layers.network.NetworkLayerImpl;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This Action shows the {@link NetworkExportDialog} and exports the
 * network data in the format chosen in the dialog.
 */
public class NetworkExportAction implements NetworkLayerAction {
	
	private final ViaModel model;
		
	public NetworkExportAction(ViaModel model) {
		this.model = model;
	}

	@Override
	public String getName() {
		return "Export Network\u2026";
	}

	@Override
	public void perform(final NetworkLayer layer) {
		// show export settings dialog
		NetworkExportDialog dialog = new NetworkExportDialog(this.model, (NetworkLayerImpl) layer);	
		dialog.setVisible(true);
		// Read after setVisible returns and before dispose; a null exporter means nothing is
		// exported.
		final NetworkFileExporter exporter = dialog.getSelectedNetworkExporter();
		dialog.dispose();
		
		if (exporter == null) return; // Abort
		
		final ProgressDialog info = new ProgressDialog(SwingUtils.getOwningFrame(layer.getSettingsPanel()));
		info.setMainText("Network is being exported...");
		info.setNote("");
		SwingUtilities.invokeLater(() -> info.setVisible(true));

		// Now run the exporter in a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ProgressListener listener = new ProgressListener() {
					@Override
					public void statusUpdate(double current, double max) {
						// Values are truncated to int, so the exporter's final (-1.0, -1.0)
						// arrives as (-1, -1).
						SwingUtilities.invokeLater(() -> info.setProgress((int) current, (int) max));
					}
				};

				try {
					exporter.writeNetwork(layer.getNetwork(), listener);
				} catch (RuntimeException e) {
					// The message is queued on the event thread and the exception is rethrown, so
					// the worker thread ends with it once the finally block has queued the
					// dialog's removal.
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(SwingUtils.getOwningFrame(layer.getSettingsPanel()), "There was an error while exporting the network.\r\nSee the logfile for more details.", "Error exporting network", JOptionPane.ERROR_MESSAGE));
					throw e;
				} finally {
					// Hidden and disposed whether writeNetwork completes or throws.
					SwingUtilities.invokeLater(() -> {
						info.setVisible(false);
						info.dispose();
					});
				}
			}
		}, "NetworkExporter").start();
	}

}
