package com.welrania.via.extensions.aggregator.data;

/**
 * Creates aggregations of one kind; the factories are found in the model's registry.
 */
public interface AggregationFactory {

	/**
	 * This must equal getName of the aggregations the factory creates.
	 */
	String getName();

	/**
	 * Grid based factories use the grid size given to createAggregation, others ignore it.
	 */
	boolean isGridBased();

	Aggregation createAggregation(double gridSize);
}
