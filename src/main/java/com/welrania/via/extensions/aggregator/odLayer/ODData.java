package com.welrania.via.extensions.aggregator.odLayer;

/**
 * The data of one relation, filled by ODAggregatorAttribute.loadODData: the aggregated value and
 * the number of data items behind it.
 */
public class ODData {
	/**
	 * Both fields are overwritten by every loadODData call.
	 */
	public double value;
	public int count;
}
