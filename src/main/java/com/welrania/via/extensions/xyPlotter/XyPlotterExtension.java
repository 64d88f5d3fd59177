/*
 * Wires the XY plotter into a model when init is called: it registers a layer factory and a
 * dataset creator in the model's registry, then adds two actions for XY point query results to the
 * query manager. The limitedFeatures flag fixed at construction reaches only the layer factory.
 */
package com.welrania.via.extensions.xyPlotter;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.xyPlotter.data.XyDatasetCreator;
import com.welrania.via.extensions.xyPlotter.layer.XyLayerFactory;
import com.welrania.via.extensions.xyPlotter.query.XyPointQueryObject;
import com.welrania.via.extensions.xyPlotter.query.follower.PointFollowerAction;
import com.welrania.via.extensions.xyPlotter.query.identifier.XyPointDetailAction;

public class XyPlotterExtension extends ViaExtension {
	    private final boolean limitedFeatures;

	    public XyPlotterExtension(boolean limitedFeatures) {
	    	this.limitedFeatures = limitedFeatures;
	    }

	    @Override
	    public void init(ViaModel model) {
			XyLayerFactory layerFactory = new XyLayerFactory(model, limitedFeatures);
			model.registry().register(layerFactory);

			XyDatasetCreator xyDatasetCreator = new XyDatasetCreator(model);
			model.registry().register(xyDatasetCreator);

			// Both actions are attached to the same query object class, so a queried XY point
			// carries both.
			model.getQueryManager().registerObjectAction(XyPointQueryObject.class, new XyPointDetailAction());
			model.getQueryManager().registerObjectAction(XyPointQueryObject.class, new PointFollowerAction());
	    }
	    
	    
}
