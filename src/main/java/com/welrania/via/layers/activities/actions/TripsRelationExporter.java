/*
 * Writes every trip from the trips provider to a table file the user picks, as an activities layer
 * menu action. perform asks the model's registry for all table exporter factories and offers one
 * file filter per factory extension. It keeps the chosen directory and format in the preferences
 * for the next export. doSave then writes a header row followed by one row per trip, with four
 * coordinate columns ahead of the provider's attributes.
 */
package com.welrania.via.layers.activities.actions;

import com.welrania.via.ViaModel;
import com.welrania.via.data.relations.RelationData;
import com.welrania.via.data.tableexporter.TableDataFileExporter;
import com.welrania.via.data.tableexporter.TableDataFileExporterFactory;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.layers.activities.ActivitiesLayer;
import com.welrania.via.layers.activities.TripsRelationProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TripsRelationExporter implements ActivitiesLayerAction
{
    private static final Logger LOG = LogManager.getLogger(TripsRelationExporter.class);

    /**
     * Preference keys for the last export directory and the last chosen file format.
     */
    private static final String PREFS_KEY_EXPORTDIR = "agents:trips:export:dir";
    private static final String PREFS_KEY_EXPORTFORMAT = "agents:trips:export:format";

    private final ViaModel model;

    private final TripsRelationProvider tripsProvider;

    public TripsRelationExporter(ViaModel model, TripsRelationProvider tripsProvider) {
        this.model = model;
        this.tripsProvider = tripsProvider;
    }

    @Override
    public String getName() {
        return "Export Trips\u2026";
    }

    @Override
    public void perform(ActivitiesLayer layer) {
        Collection<? extends TableDataFileExporterFactory> factories = model.registry().findAll(TableDataFileExporterFactory.class);

        ViaFileChooser dlg = new ViaFileChooser();

        String dir = model.getPreferences().getRecentPath(PREFS_KEY_EXPORTDIR);
        if (dir != null) {
            dlg.setInitialDirectory(dir);
        }

        String defaultFilter = null;
        for (TableDataFileExporterFactory factory : factories) {
            dlg.addFileFilter(factory.getFileExtension(), factory.getFileFormatDescription(), new String[] { factory.getFileExtension() });
            // The first factory's extension is the fallback filter when no format has been saved
            // yet.
            if (defaultFilter == null) {
                defaultFilter = factory.getFileExtension();
            }
        }
        if (model.getPreferences().getGenericSetting(PREFS_KEY_EXPORTFORMAT) != null) {
            dlg.setInitialFileFilter(model.getPreferences().getGenericSetting(PREFS_KEY_EXPORTFORMAT));
        } else {
            dlg.setInitialFileFilter(defaultFilter);
        }
        File f = dlg.saveFile();
        // A null file means the dialog was cancelled, and nothing is written.
        if (f != null) {
            model.getPreferences().setRecentPath(PREFS_KEY_EXPORTDIR, f.getParentFile().getAbsolutePath());
            String filename = f.getAbsolutePath();
            // find factory best matching
            String type = dlg.getSelectedFileFilter();
            model.getPreferences().setGenericSetting(PREFS_KEY_EXPORTFORMAT, type);
            // The selected filter id is a factory extension, so the factory is found by comparing
            // extensions. If none matches, no file is written.
            for (TableDataFileExporterFactory factory : factories) {
                if (factory.getFileExtension().equals(type)) {
                    doSave(factory.createTableExporter(filename, 7));
                    break;
                }
            }
        }
    }

    private void doSave(TableDataFileExporter exporter) {
        String[] attributeNames = tripsProvider.getAttributeNames();
        // The row layout is FromX, FromY, ToX, ToY, then the attributes, e.g. 4 + 8 = 12 columns
        // for the trips provider. The same array is refilled for every row.
        Object[] data = new Object[4 + attributeNames.length];
        try {
            data[0] = "FromX";
            data[1] = "FromY";
            data[2] = "ToX";
            data[3] = "ToY";
            for (int i = 0; i < attributeNames.length; ++i) {
                data[4 + i] = attributeNames[i];
            }
            exporter.writeRow(data);
            // Each loop calls getRelations for a fresh iterator, so the export reflects the agents
            // at this moment.
            for (RelationData rd : tripsProvider.getRelations()) {
                data[0] = rd.getFromX();
                data[1] = rd.getFromY();
                data[2] = rd.getToX();
                data[3] = rd.getToY();
                for (int i = 0; i < attributeNames.length; ++i) {
                    data[4 + i] = rd.getAttribute(i);
                }
                exporter.writeRow(data);
            }
            exporter.close();
        }
        catch (IOException e) {
            // Write failures are logged and shown to the user in a modal error dialog.
            LOG.error("Could not export transit transfer data.", e);
            JOptionPane.showMessageDialog(null, "There was an error saving the data.\r\n" + e.getMessage(), "Error while exporting data", JOptionPane.ERROR_MESSAGE);
        }
    }
}
