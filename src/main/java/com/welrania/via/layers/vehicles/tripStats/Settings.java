/*
 * Display choices shared by the chart and its settings panel; departures shown initially.
 */
package com.welrania.via.layers.vehicles.tripStats;

import java.util.Set;
import java.util.TreeSet;

class Settings {
	boolean showDepartures = true;
	boolean showArrivals = false;
	boolean showEnRoute = false;
	Set<String> shownModes = new TreeSet<>();
}
