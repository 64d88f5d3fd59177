/*
 * Lets the user export an XY layer's points to a file. It shows an attribute selection dialog,
 * then a save dialog, then writes the file on a background thread. The save dialog offers one
 * filter for each table exporter factory in the model's registry, plus the shape, GeojsonL and
 * GeojsonFC exporters, all keyed by their format description. The last directory and format are
 * kept in the model's preferences and offered again next time. Progress, errors and closing the
 * dialog are passed back to the Swing event thread with invokeLater.
 */
package com.welrania.via.extensions.xyPlotter.layer.actions.export;

import com.welrania.utils.progress.ProgressListener;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.tableexporter.TableDataFileExporterFactory;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.io.ProgressDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class XyExportAction extends AbstractAction {
	private final XyLayer layer;

	public XyExportAction(XyLayer layer) {
		super("Export XY data…");
		this.layer = layer;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ExportDialog dlg = new ExportDialog(layer);
		dlg.setVisible(true);

		// Nothing happens unless the dialog reports that export was confirmed. The chosen
		// attribute names are then carried through to the writer unchanged.
		if (dlg.doExport()) {
			List<String> attributes = dlg.getSelectedAttributeNames();
			doSaveDialog(attributes);
		}
	}

	private void doSaveDialog(List<String> selectedAttributes) {
		ViaModel model = layer.getModel();
		ViaFileChooser dlg = new ViaFileChooser();

		String dir = model.getPreferences().getRecentPath("xyExport");
		if (dir != null)
			dlg.setInitialDirectory(dir);

		// LinkedHashMap keeps insertion order, so registry exporters come first and the first
		// entry is the fallback default. An exporter whose description matches an earlier one
		// replaces it in the map.
		Map<String, XyDataExporter> exporters = new LinkedHashMap<>();
		for (TableDataFileExporterFactory factory : model.registry().findAll(TableDataFileExporterFactory.class)) {
			XyDataTableExporter exporter = new XyDataTableExporter(factory);
			exporters.put(exporter.getFileFormatDescription(), exporter);
		}

		XyDataShapeExporter shpExporter = new XyDataShapeExporter();
		exporters.put(shpExporter.getFileFormatDescription(), shpExporter);
		XyDataGeojsonLExporter geojsonlExporter = new XyDataGeojsonLExporter();
		exporters.put(geojsonlExporter.getFileFormatDescription(), geojsonlExporter);
		XyDataGeojsonFCExporter geojsonfcExporter = new XyDataGeojsonFCExporter();
		exporters.put(geojsonfcExporter.getFileFormatDescription(), geojsonfcExporter);

		for (XyDataExporter exporter : exporters.values()) {
			dlg.addFileFilter(exporter.getFileFormatDescription(), exporter.getFileFormatDescription(),
					exporter.getFileExtensions());
		}

		// The saved format is a description key. If it is absent or matches no exporter, the first
		// entry is used. The map always holds at least the three exporters added above, so next()
		// has an element.
		XyDataExporter defaultExporter = exporters.get(model.getPreferences().getRecentPath("xyExport:format"));
		if (defaultExporter == null)
			defaultExporter = exporters.values().iterator().next();
		dlg.setInitialFileFilter(defaultExporter.getFileFormatDescription());

		File f = dlg.saveFile();
		if (f != null) {
			model.getPreferences().setRecentPath("xyExport", f.getParentFile().getAbsolutePath());
			String format = dlg.getSelectedFileFilter();
			model.getPreferences().setRecentPath("xyExport:format", format);

			// Filters were registered under the description, so the chosen filter name maps
			// straight back to its exporter. A name with no match exports nothing.
			XyDataExporter exporter = exporters.get(format);
			if (exporter != null)
				doExport(f, exporter, selectedAttributes);
		}
	}

	private void doExport(File f, XyDataExporter exporter, List<String> selectedAttributes) {
		ProgressDialog info = new ProgressDialog(SwingUtils.getOwningFrame(layer.getSettingsPanel()));
		info.setMainText("Xy data is being exported...");
		info.setNote("");
		// Queued to the event thread, so the worker below starts without waiting for the dialog to
		// appear.
		SwingUtilities.invokeLater(() -> info.setVisible(true));

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Swing components must only be touched on the event thread, so each progress
				// update is cast to int and queued there.
				ProgressListener listener = (current, max) -> SwingUtilities.invokeLater(() -> info.setProgress((int) current, (int) max));

				try {
					exporter.writeXyData(f.getAbsolutePath(), layer.getDataset(),
							layer.getDisplaySettingsData().getShownCoordinate(), selectedAttributes, listener);
				} catch (RuntimeException e) {
					// The error message is queued to the event thread and the exception is
					// rethrown, so the worker thread ends with it. Only unchecked exceptions are
					// caught here.
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(SwingUtils.getOwningFrame(layer.getSettingsPanel()), "There was an error while exporting xy data.\r\nSee the logfile for more details.", "Error exporting xy data", JOptionPane.ERROR_MESSAGE));
					throw e;
				} finally {
					// Runs on success and failure alike, hiding and disposing the progress dialog
					// on the event thread.
					SwingUtilities.invokeLater(() -> {
						info.setVisible(false);
						info.dispose();
					});
				}
			}
		}, "XyExporter").start();
	}
}
