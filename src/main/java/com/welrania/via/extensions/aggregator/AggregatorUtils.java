package com.welrania.via.extensions.aggregator;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.aggregator.data.AggregationFactory;
import com.welrania.via.extensions.aggregator.shapes.ShapesAggregation;
import com.welrania.via.extensions.shapeFile.data.ShapeFileDataset;
import com.welrania.via.extensions.shapeFile.data.Shapes;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the aggregator extension.
 */
public class AggregatorUtils {

	/**
	 * Makes the registered zone styles follow the loaded shape files: every shape file offers its
	 * shapes as zones, and the styles of shape files no longer loaded are removed.
	 */
	public static void updateShapeFactories(ViaModel model) {
		List<Shapes> loaded = new ArrayList<>();
		for (ShapeFileDataset dataset : model.getDataManager().getAllDataSetsForClass(ShapeFileDataset.class)) {
			loaded.add(dataset.getShapes());
		}
		List<Shapes> registered = new ArrayList<>();
		// Iterates over a copy, because factories are removed from the registry inside the loop.
		for (AggregationFactory factory : new ArrayList<>(model.registry().findAll(AggregationFactory.class))) {
			if (factory instanceof ShapesAggregation.Factory) {
				Shapes shapes = ((ShapesAggregation.Factory) factory).getShapes();
				// Shapes are compared by identity, so a shape file loaded again gets a new
				// factory.
				if (loaded.stream().anyMatch(s -> s == shapes)) {
					registered.add(shapes);
				} else {
					model.registry().remove(factory);
				}
			}
		}
		for (Shapes shapes : loaded) {
			if (registered.stream().noneMatch(s -> s == shapes)) {
				// The display settings select a zone style by this name: "Shapes: " plus the shape
				// name.
				model.registry().register(new ShapesAggregation.Factory("Shapes: " + shapes.getName(), shapes), AggregationFactory.class);
			}
		}
	}
}
