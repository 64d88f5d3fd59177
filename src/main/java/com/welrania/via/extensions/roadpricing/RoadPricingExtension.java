package com.welrania.via.extensions.roadpricing;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.roadpricing.data.RoadPricingDatasetCreator;
import com.welrania.via.extensions.roadpricing.layer.RoadPricingLayerFactory;

/**
 * Creates the objects representing a VIA extension
 *
 */
public class RoadPricingExtension extends ViaExtension {
	/**
	 * Initializes the extension, by registering the extension's implementations
	 * with the main program
	 * 
	 * @param model
	 *            The VIA model
	 */
	@Override
	public void init(ViaModel model) {
		// The dataset creator lets the program recognise road pricing files; the layer factory
		// then builds layers from the datasets it creates.
		model.registry().register(new RoadPricingDatasetCreator());
		// The factory keeps the model so each layer it creates can look up the network layer when
		// drawing.
		model.registry().register(new RoadPricingLayerFactory(model));
	}
}
