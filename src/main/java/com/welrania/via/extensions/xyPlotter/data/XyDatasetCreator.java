/*
 * Maps file endings to XyDataset instances with a matching parser, and supplies empty datasets for
 * restoring saved data of the recognised class names and reader versions.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.csv.CsvUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;

public class XyDatasetCreator extends DatasetCreator {
    private final ViaModel model;

    public XyDatasetCreator(ViaModel model) {
        this.model = model;
    }

    /**
     * Endings are tested in order and the first match wins; null means this creator does not
     * handle the file.
     */
    public Dataset createDatasetFromFile(FileType info) {
        if(IOUtils.hasFileEnding(info.filename, ".xy")) {
            return new XyDataset(info.filename, new XyDataParser(), model);
        }
        if(IOUtils.hasFileEnding(info.filename, ".xyz")) {
            return new XyDataset(info.filename, new XyzDataParser(), model);
        }
        if(IOUtils.hasFileEnding(info.filename, ".csv")) {
            // Comma is checked before semicolon and is also the fallback when neither pattern is
            // detected.
            String[] lines = info.getFirstLines();
            if(CsvUtils.isLikelyCommaSeparated(lines)) {
                return new XyDataset(info.filename, new CsvDataParser(','), model);
            } else if(CsvUtils.isLikelySemicolonSeparated(lines)) {
                return new XyDataset(info.filename, new CsvDataParser(';'), model);
            }

            return new XyDataset(info.filename, new CsvDataParser(','), model);
        }
        if(IOUtils.hasFileEnding(info.filename, ".txt")) {
            // An empty .txt file, or one whose header has both names, is not claimed here and
            // falls through to the remaining ending checks.
            String[] lines = info.getFirstLines();
            // skip files whose header contains both T_GBL and VEH_ID
            if(lines.length > 0 && (!lines[0].contains("T_GBL") || !lines[0].contains("VEH_ID"))) {
                return new XyDataset(info.filename, new CsvDataParser('\t'), model);
            }
        }
        if(IOUtils.hasFileEnding(info.filename, ".tsv")) {
            return new XyDataset(info.filename, new CsvDataParser('\t'), model);
        }
        if(IOUtils.hasFileEnding(info.filename, ".gpx")) {
            return new XyDataset(info.filename, new GpxDataParser(), model);
        }
        return null;
    }

    /**
     * Each accepted name and version pair returns a dataset without filename or parser, to be
     * filled by its data reader; other names or versions give null.
     */
    public Dataset getDatasetForReader(String classname, long readerVersion) {
        if("com.welrania.via.extensions.xyPlotter.data.XyDataset".equals(classname) && readerVersion == 2) {
            return new XyDataset(null, null, model);
        }
        else if("com.senozon.via.extensions.xyPlotter.data.XyDataset".equals(classname) && readerVersion == 2) {
            return new XyDataset(null, null, model);
        }
        else if("com.senozon.via.extensions.xyPlotter.data.XyDataset".equals(classname) && readerVersion == 1) {
            return new XyDataset(null, null, model);
        }
        else if("com.senozon.via.extensions.xyPlotter.data.XyDataSet".equals(classname) && readerVersion == 1) {
            return new XyDataset(null, null, model);
        }
        return null;
    }
}
