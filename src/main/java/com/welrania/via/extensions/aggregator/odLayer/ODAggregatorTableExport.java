/*
 * Offers a Swing action that lets the user choose a file and a table format from the exporters
 * registered in the model, then writes one row per OD attribute and relation. actionPerformed keys
 * the factories by their format description, which is also the name of the matching file filter,
 * so the chosen filter leads back to its factory. write walks the attributes, each zone's outgoing
 * relation indices and a reused ODData for value and count. Write failures are logged and shown to
 * the user in a dialog.
 */
package com.welrania.via.extensions.aggregator.odLayer;

import com.welrania.via.ViaModel;
import com.welrania.via.data.tableexporter.TableDataFileExporter;
import com.welrania.via.data.tableexporter.TableDataFileExporterFactory;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.gui.ViaFileChooser;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the relations of every OD attribute as a table: one row per attribute and relation with
 * origin and destination zone, value and number of data items.
 */
public class ODAggregatorTableExport extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(ODAggregatorTableExport.class);

	private final ODAggregatorLayer layer;

	public ODAggregatorTableExport(ODAggregatorLayer layer) {
		super("Export relations as table\u2026");
		this.layer = layer;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ViaModel model = layer.getModel();
		// LinkedHashMap keeps the registry's order for the filters; a later factory with the same
		// description replaces the earlier one here, though both filters are still added.
		Map<String, TableDataFileExporterFactory> factories = new LinkedHashMap<>();
		ViaFileChooser dlg = new ViaFileChooser();
		for (TableDataFileExporterFactory factory : model.registry().findAll(TableDataFileExporterFactory.class)) {
			factories.put(factory.getFileFormatDescription(), factory);
			dlg.addFileFilter(factory.getFileFormatDescription(), factory.getFileFormatDescription(), "*." + factory.getFileExtension());
		}
		// With no exporter registered the action ends without showing a dialog.
		if (factories.isEmpty()) {
			return;
		}
		String dir = model.getPreferences().getRecentPath("aggregatorExport");
		if (dir != null) {
			dlg.setInitialDirectory(dir);
		}
		File f = dlg.saveFile();
		if (f == null) {
			return;
		}
		// Stored before writing, so the directory is remembered even if the export then fails.
		model.getPreferences().setRecentPath("aggregatorExport", f.getParentFile().getAbsolutePath());
		// The selected filter's name is the description used as key above; a null lookup ends
		// without writing anything.
		TableDataFileExporterFactory factory = factories.get(dlg.getSelectedFileFilter());
		if (factory == null) {
			return;
		}
		// try-with-resources closes the exporter on success and on an IOException alike.
		try (TableDataFileExporter exporter = factory.createTableExporter(f.getAbsolutePath(), 9)) {
			write(exporter);
		} catch (IOException ex) {
			log.error("Exporting the relations failed.", ex);
			JOptionPane.showMessageDialog(null, "The relations could not be written: " + ex.getMessage(), "Export failed", JOptionPane.ERROR_MESSAGE);
		}
	}

	void write(TableDataFileExporter exporter) throws IOException {
		exporter.writeRow(new Object[] {"attribute", "fromZone", "fromX", "fromY", "toZone", "toX", "toY", "value", "count"});
		List<ODAggregatorAttribute> attributes = layer.getODAggregatorAttributes();
		ODData odData = new ODData();
		for (ODAggregatorAttribute attribute : attributes) {
			for (AggregationZone from : layer.getZones()) {
				// Zones without relations get fresh empty data here, so they add no rows.
				ODZoneData zoneData = attribute.getODZoneData(from.getId());
				// Only outgoing relations are walked, so each relation is written once, under its
				// origin zone.
				for (Object2IntMap.Entry<AggregationZone> entry : zoneData.outgoingData.object2IntEntrySet()) {
					AggregationZone to = entry.getKey();
					// Reusing odData is fine because value and count are boxed into the row array
					// as copies before the next load overwrites them.
					attribute.loadODData(entry.getIntValue(), odData);
					exporter.writeRow(new Object[] {attribute.getName(), from.getId().toString(), from.getCenterX(), from.getCenterY(),
							to.getId().toString(), to.getCenterX(), to.getCenterY(), odData.value, odData.count});
				}
			}
		}
	}
}
