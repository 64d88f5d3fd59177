/*
 * Contract for anything charted as a category; it exposes only a name.
 */
package com.welrania.via.layers.vehicles.statistics;

interface ChartCategory {
	
	String getName();
	
}
