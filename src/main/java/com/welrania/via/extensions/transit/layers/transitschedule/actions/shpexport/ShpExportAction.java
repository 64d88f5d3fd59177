/*
 * Swing action that shows the export dialog, asks for a target file and output format, and stores
 * the chosen format and folder in preferences. It then runs the stop and route exporters on a
 * background thread behind an info overlay. Any exception is logged and reported in an error
 * dialog.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.actions.shpexport;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.gui.InfoOverlay;
import com.welrania.via.gui.ViaFileChooser;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShpExportAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(ShpExportAction.class);

	private final ViaModel model;
	private final TransitScheduleLayer layer;

	public ShpExportAction(ViaModel model, TransitScheduleLayer layer) {
		super("Export Stops and Routes"+'\u2026');
		this.model = model;
		this.layer = layer;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ExportDialog dlg = new ExportDialog();
		dlg.show(this.model, this.layer);
		
		// A null result leaves the action without exporting.
		ExportSettings settings = dlg.getExportSettings();
		if (settings != null) {
			startExport(settings);
		}
	}

	private void startExport(final ExportSettings settings) {
		ViaFileChooser dlg = new ViaFileChooser();
		String dir = this.model.getPreferences().getRecentPath("transit:shpExport:dir");
		if (dir != null) dlg.setInitialDirectory(dir);
		dlg.addFileFilter("shp", "ESRI Shape File (.shp)", "shp");
		dlg.addFileFilter("geojsonl", "GeoJSON Lines (.geojsonl)", "geojsonl");
		dlg.addFileFilter("geojsonfc", "GeoJSON FeatureCollection (.geojson)", "geojson");
		// The last chosen filter key is kept under a recent-path preference. Without it, shapefile
		// is preselected.
		String format = this.model.getPreferences().getRecentPath("transit:shpExport:format");
		if (format != null) dlg.setInitialFileFilter(format);
		else dlg.setInitialFileFilter("shp");
		File f = dlg.saveFile();
		
		if (f != null) {
			// The switch keys match the filter keys registered above, so each of the three
			// selections sets a format.
			format = dlg.getSelectedFileFilter();
			switch (format) {
			case "shp":
				settings.format = ExportSettings.ExportFormat.SHP;
				break;
			case "geojsonl":
				settings.format = ExportSettings.ExportFormat.GEOJSONL;
				break;
			case "geojsonfc":
				settings.format = ExportSettings.ExportFormat.GEOJSONFC;
				break;	
			}
			this.model.getPreferences().setRecentPath("transit:shpExport:format", format);
			// Remembers the chosen folder as the starting directory for the next export.
			this.model.getPreferences().setRecentPath("transit:shpExport:dir", f.getParentFile().getAbsolutePath());
			
			final String filename = f.getAbsolutePath();
			// The export runs off the event thread. The overlay is hidden after the catch block,
			// so it closes after both success and failure.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					InfoOverlay info = new InfoOverlay(SwingUtilities.getWindowAncestor(ShpExportAction.this.layer.getSettingsPanel()), "Schedule is being exported...");
					info.show();
					try {
						// Stops and routes are exported in that order, and both exporters receive
						// the same filename.
						if (settings.exportStops) new StopsExporter(ShpExportAction.this.layer, settings).export(filename);
						if (settings.exportRoutes) new RoutesExporter(ShpExportAction.this.layer, settings).export(filename);
					} catch (Exception e) {
						log.error("Could not export transit schedule.", e);
						JOptionPane.showMessageDialog(null, "There was an error exporting the schedule data to a shape file.\r\n"+e.getMessage(), "Exporting Schedule as Shape File", JOptionPane.ERROR_MESSAGE);
					}
					info.hide();
				}
			}, "ScheduleExporter");
			t.start();
		}
		
	}
	
	
}
