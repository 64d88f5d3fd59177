/*
 * Plugs shapefile support into the model: init registers, with the model's registry, a layer
 * factory and a dataset creator that are both bound to that same model.
 */
package com.welrania.via.extensions.shapeFile;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.shapeFile.data.ShapeFileDatasetCreator;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayerFactory;

public class ShapeFileExtension extends ViaExtension {

    @Override
    public void init(ViaModel model) {
        model.registry().register(new ShapeFileLayerFactory(model));
        model.registry().register(new ShapeFileDatasetCreator(model));
    }
}
