/*
 * Turns a file chosen by the user, or given by path, into a Dataset by trying each DatasetCreator
 * registered in the model until one accepts it. Both chooser methods start in the directory stored
 * under one preference key, update it after a pick, and hand each path to
 * createDataSetFromFilename. That method sniffs the file once with FileTypeGuesser and builds a
 * FileType from it. It then asks every non-image creator first and the image creator last. Results
 * are wrapped in a PlaceholderDataset unless they already are one; null means nothing was picked,
 * the file was unreadable or no creator accepted it.
 */
package com.welrania.via.data;

import com.welrania.utils.data.FileTypeGuesser;
import com.welrania.utils.data.ZipUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.layers.image.ImageDatasetCreator;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileBasedDataSetCreator {
    
    private static final Logger log = LogManager.getLogger(FileBasedDataSetCreator.class);
    
    public static Dataset createDataSetFromFileChooser(ViaModelImpl model, Component parent) {
        ViaFileChooser fileChooser = new ViaFileChooser();

        // A stored directory is used only if it still exists; otherwise the chooser keeps its own
        // starting directory.
        String dir = model.getPreferences().getRecentPath(RECENT_PREF);
        if (dir != null && new File(dir).exists()) {
            fileChooser.setInitialDirectory(new File(dir));
        }
        fileChooser.setSupportedCompressions(ViaFileChooser.DEFAULT_COMRESSIONS);
        fileChooser.addFileFilter("*", "All Files", "*.*");
        fileChooser.addFileFilter("xml", "MATSim XML Files, *.xml", "*.xml");
        fileChooser.addFileFilter("shp", "ESRI Shape Files, *.shp", "*.shp");
        fileChooser.addFileFilter("txtEvents", "MATSim Old Event Files,  *.txt", "*.txt");
        fileChooser.addFileFilter("xy", "XY data sets, " + " *.xy, *.csv, *.txt, *.gpx", "*.xy", "*.csv", "*.txt", "*.gpx");

        File f = fileChooser.openFile();
        if (f != null) {
            // The parent directory and the chosen filter are stored before the file is examined,
            // so they are kept even when no creator recognizes it.
            model.getPreferences().setRecentPath(RECENT_PREF, f.getParent());
            model.getPreferences().setLastAddDataFilter(fileChooser.getSelectedFileFilter());
            // Returns null when the dialog is cancelled.
            return createDataSetFromFilename(model, f.getAbsolutePath());
        }
        return null;
    }

    /**
     * Preference key shared by both chooser methods, so they remember the same last directory.
     */
    private static final String RECENT_PREF = "addData";

    /**
     * Multi-selection variant: returns null on cancel, otherwise one list entry per selected
     * non-zip file, which is null where no creator recognized it.
     */
    public static List<Dataset> createDataSetsFromFileChooser(ViaModelImpl model, Component parent) {
        ViaFileChooser fileChooser = new ViaFileChooser();

        String dir = model.getPreferences().getRecentPath(RECENT_PREF);
        if (dir != null && new File(dir).exists()) {
            fileChooser.setInitialDirectory(new File(dir));
        }
        fileChooser.setSupportedCompressions(ViaFileChooser.DEFAULT_COMRESSIONS);
        fileChooser.addFileFilter("*", "All Files", "*.*");
        fileChooser.addFileFilter("xml", "MATSim XML Files, *.xml", ".xml");
        fileChooser.addFileFilter("shp", "ESRI Shape Files, *.shp", ".shp");
        fileChooser.addFileFilter("geojson", "GeoJSON, *.geojson, *.geojsonl", ".geojson", ".geojsonl");
        fileChooser.addFileFilter("geopackage", "GeoPackage, *.gpkg", ".gpkg");
        fileChooser.addFileFilter("txtEvents", "MATSim Old Event Files, *.txt", ".txt");
        fileChooser.addFileFilter("xy", "XY datasets, " + "*.xy, *.csv, *.txt, *.gpx", ".xy", "*.csv", "*.txt", "*.gpx");

        List<File> files = fileChooser.selectFiles();
        if (files != null) {
            List<Dataset> datasets = new ArrayList<>();
            for (File f : files) {
                // Updated for each file, so the directory of the last selected file is what gets
                // remembered.
                model.getPreferences().setRecentPath(RECENT_PREF, f.getParent());
                String filename = f.getAbsolutePath();
                if (filename.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    try {
                        // Each entry of a zip archive is addressed as "archive.zip!/entry";
                        // createDataSetFromFilename accepts such paths even though they do not
                        // exist as plain files.
                        for (String innerFilename : ZipUtils.getInsideFilenames(filename)) {
                            String combinedFilename = filename + "!/" + innerFilename;
                            Dataset ds = createDataSetFromFilename(model, combinedFilename);
                            if (ds != null) {
                                // Zip entries are added to the model and loaded here instead of
                                // being put in the returned list. An IOException while listing the
                                // entries is logged, and the remaining selected files are still
                                // processed.
                                model.addDataSource(ds, true);
                                ds.load();
                            }
                        }
                    } catch (IOException e) {
                        log.error(e.toString(), e);
                    }
                } else {
                    datasets.add(createDataSetFromFilename(model, f.getAbsolutePath()));
                }

            }
            return datasets;
        } else {
            return null;
        }
    }

    /**
     * Returns the first accepting creator's dataset, or null when the file can't be sniffed,
     * doesn't exist, or no creator accepts it.
     */
    public static Dataset createDataSetFromFilename(ViaModel model, String filename) {
        FileTypeGuesser guesser;
        try {
            // The guesser is built before the existence check, so a path it cannot read fails here
            // with a logged error.
            guesser = new FileTypeGuesser(filename);
        } catch (IOException e) {
            log.error("Could not load data from " + filename, e);
            return null;
        }

        File f = new File(filename);
        // Paths containing ".zip!/", in any letter case, point inside an archive and skip the
        // existence check, since File cannot see them.
        if (!f.exists() && !filename.toLowerCase(Locale.ROOT).contains(".zip!/")) {
            log.error("The file " + filename + " could not be found.");
            return null;
        }
        ImageDatasetCreator imageDatasetCreator = null;

        // One FileType is shared by all creators, so the file is sniffed only once.
        FileType info = new FileType(filename, guesser.isXml(), guesser.getXmlSystemId(), guesser.getXmlRootElement());
        // find the correct dataset creator, and use it
        for (DatasetCreator creator : model.registry().findAll(DatasetCreator.class)) {
            // The image creator is set aside and tried only after all others have declined, so it
            // never takes a file another creator accepts; if several are registered, the last one
            // seen is kept.
            if (creator instanceof ImageDatasetCreator) {
                imageDatasetCreator = (ImageDatasetCreator) creator;
                continue;
            }
            Dataset ds = creator.createDatasetFromFile(info);
            if (ds != null) {
                // When several creators could accept the file, the registry's order decides which
                // one wins.
                if ((ds instanceof PlaceholderDataset) || (ds instanceof EmptyDataset)) {
                    return ds;
                } else { // otherwise wrap it into a placeholder
                    return new PlaceholderDataset(ds);
                }
            }
        }

        // as a last resort, try as image
        if (imageDatasetCreator != null) {
            Dataset ds = imageDatasetCreator.createDatasetFromFile(info);
            if (ds != null) {
                // Unlike the loop above, an EmptyDataset from the image creator is wrapped as
                // well.
                if (ds instanceof PlaceholderDataset) {
                    return ds;
                } else { // otherwise wrap it into a placeholder
                    return new PlaceholderDataset(ds);
                }
            }
        }

        // don't know what kind of file it is
        log.info("Data type of " + filename + " not recognized or not supported.");
        return null;
    }

}
