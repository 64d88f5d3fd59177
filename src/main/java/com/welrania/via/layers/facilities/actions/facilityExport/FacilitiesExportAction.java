/*
 * Lets the user export the facilities of a layer to a file in one of several formats. The list of
 * formats starts with the MATSim XML exporter, which is also the default, and adds one tabular
 * writer for each TableDataFileExporterFactory in the model registry. The save dialog offers one
 * file filter per format. The chosen filter's description is then matched back to its exporter.
 * The export itself runs on a separate "FacilitiesExporter" thread while a progress dialog is
 * shown. Progress updates, error reporting and the closing of the dialog are all posted to the
 * Swing event thread through invokeLater.
 */
package com.welrania.via.layers.facilities.actions.facilityExport;

import com.welrania.utils.progress.ProgressListener;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.tableexporter.TableDataFileExporterFactory;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.io.ProgressDialog;
import com.welrania.via.layers.facilities.FacilitiesLayer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class FacilitiesExportAction extends AbstractAction {

    private final ViaModel model;
    private final FacilitiesLayer layer;

    public FacilitiesExportAction(FacilitiesLayer layer, ViaModel model) {
        super("Export Facilities\u2026");
        this.layer = layer;
        this.model = model;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

        FacilitiesDataset facilities = layer.getFacilitiesDataset();

        ViaFileChooser dlg = new ViaFileChooser();

        // The preference key "facilitiesExport" is also written after a successful choice, so the
        // two must stay identical for the last directory to be restored.
        String dir = model.getPreferences().getRecentPath("facilitiesExport");
        if (dir != null) {
            dlg.setInitialDirectory(dir);
        }

        // create exporters for all export formats

        FacilitiesFileExporter defaultFormat;
        List<FacilitiesFileExporter> formats;

        // The MATSim exporter goes first in the list and is also the fallback when no filter
        // description matches the selection.
        defaultFormat = new MatsimXmlFacilitiesExporter();
        formats = new ArrayList<>();
        formats.add(defaultFormat);

        // Each factory's createTableExporter method reference is adapted to TableExporterProvider,
        // and it contributes a single extension.
        for (TableDataFileExporterFactory factory : model.registry().findAll(TableDataFileExporterFactory.class)) {
            formats.add(new TabularFacilitiesWriter(
                    factory::createTableExporter,
                    factory.getFileFormatDescription(),
                    new String[]{factory.getFileExtension()}));
        }

        for (FacilitiesFileExporter format : formats) {
            // The description is used both as the filter key and as its label. The lookup further
            // down compares against it, so if two formats share a description, the first one in
            // the list is chosen.
            dlg.addFileFilter(format.getFileFormatDescription(), format.getFileFormatDescription(), format.getFileExtensions());
        }
        dlg.setInitialFileFilter(defaultFormat.getFileFormatDescription());


        File f = dlg.saveFile();

        if (f != null) {
            // Stores the chosen file's directory so the next export starts there.
            model.getPreferences().setRecentPath("facilitiesExport", f.getParentFile().getAbsolutePath());

            FacilitiesFileExporter tmpExporter = defaultFormat;
            // If the selected filter matches no exporter description, for example when it is null,
            // tmpExporter keeps the default format.
            String chosenFormat = dlg.getSelectedFileFilter();
            for (FacilitiesFileExporter format : formats) {
                if (format.getFileFormatDescription().equals(chosenFormat)) {
                    tmpExporter = format;
                    break;
                }
            }
            // The exporter is copied into a final local because the anonymous Runnable below can
            // only capture effectively final variables.
            final FacilitiesFileExporter exporter = tmpExporter;

            final ProgressDialog info = new ProgressDialog(SwingUtils.getOwningFrame(layer.getSettingsPanel()));
            info.setMainText("Exporting Facilities...");
            info.setNote("");
            SwingUtilities.invokeLater(() -> info.setVisible(true));

            // The export runs off the event thread so the progress dialog can repaint while the
            // file is written.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ProgressListener listener = new ProgressListener() {
                        @Override
                        public void statusUpdate(double current, double max) {
                            // Called from the worker thread, so the dialog update is posted to the
                            // event thread. The doubles are truncated to ints, for example
                            // statusUpdate(250.0, 1000.0) becomes setProgress(250, 1000).
                            SwingUtilities.invokeLater(() -> info.setProgress((int) current, (int) max));
                        }
                    };

                    try {
                        // output
                        exporter.writeFacilities(facilities, f.getAbsolutePath(), listener);

                    } catch (Exception e) {
                        // Shows the error on the event thread, then rethrows so the worker thread
                        // ends with the exception. writeFacilities declares no checked exceptions,
                        // so the rethrow compiles inside run().
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(SwingUtils.getOwningFrame(layer.getSettingsPanel()), "There was an error while exporting facilities.\r\nSee the logfile for more details.", "Error exporting facilities", JOptionPane.ERROR_MESSAGE));
                        throw e;
                    } finally {
                        // Hides and disposes the progress dialog on both success and failure.
                        SwingUtilities.invokeLater(() -> {
                            info.setVisible(false);
                            info.dispose();
                        });
                    }
                }
            }, "FacilitiesExporter").start();

        }

    }

}
