/*
 * Turns file names and stored reader class names into shape datasets. Both methods return null for
 * any input they do not accept.
 */
package com.welrania.via.extensions.shapeFile.data;

import com.welrania.utils.data.IOUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;

import java.util.Locale;

public class ShapeFileDatasetCreator extends DatasetCreator {

    private final ViaModel model;

    public ShapeFileDatasetCreator(ViaModel model) {
        this.model = model;
    }

    @Override
    public Dataset createDatasetFromFile(FileType info) {
        // Lowercasing with Locale.ROOT keeps the ".shp" check independent of the default locale.
        // All three branches build the same dataset type from the file name.
        if (info.filename.toLowerCase(Locale.ROOT).endsWith(".shp")) {
            return new ShapeFileDataset(info.filename, model);
        } else if (IOUtils.hasFileEnding(info.filename, ".geojson") ||
                IOUtils.hasFileEnding(info.filename, ".geojsonl")) {
            return new ShapeFileDataset(info.filename, model);
        } else if (IOUtils.hasFileEnding(info.filename, ".gpkg")) {
            return new ShapeFileDataset(info.filename, model);
        }
        return null;
    }

    @Override
    public Dataset getDatasetForReader(String classname, long readerVersion) {
        if ("com.welrania.via.extensions.shapeFile.data.ShapeFileDataset".equals(classname) &&
                readerVersion == 4) {
            return new ShapeFileDataset("dummy", model);
        } else if ("com.senozon.via.extensions.shapeFile.data.ShapeFileDataSet".equals(classname) &&
                (readerVersion == 1 || readerVersion == 2 || readerVersion == 3)) {
            return new ShapeFileDataset("dummy", model);
        } else if ("com.senozon.via.extensions.shapeFile.data.ShapeFileDataset".equals(classname) &&
                (readerVersion == 3 || readerVersion == 4)) {
            return new ShapeFileDataset("dummy", model);
        } else if ("com.senozon.pvis.extensions.shapeFile.data.ShapeFileDataSet".equals(classname) &&
                readerVersion == 1) {
            return new ShapeFileDataset("dummy", model);
        }
        return null;
    }
}
