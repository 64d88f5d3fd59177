package com.welrania.via.extensions.aggregator;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.aggregator.data.AggregationFactory;
import com.welrania.via.extensions.aggregator.hexaGrid.HexaGridAggregation;
import com.welrania.via.extensions.aggregator.layer.AggregatorLayerFactory;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayerFactory;
import com.welrania.via.extensions.aggregator.squareGrid.SquareGridAggregation;

/**
 * Registers the zone and OD aggregator layers and the grid zone styles; the zone styles of loaded
 * shape files are added when a layer's dialogs open (AggregatorUtils.updateShapeFactories).
 */
public class AggregatorExtension extends ViaExtension {

	/**
	 * Layer factories are registered by their own type. Zone-style factories are registered under
	 * AggregationFactory, so findAll(AggregationFactory.class) finds them by name.
	 */
	@Override
	public void init(ViaModel model) {
		model.registry().register(new AggregatorLayerFactory(model));
		model.registry().register(new ODAggregatorLayerFactory(model));
		model.registry().register(new SquareGridAggregation.Factory(), AggregationFactory.class);
		model.registry().register(new HexaGridAggregation.Factory(), AggregationFactory.class);
	}
}
