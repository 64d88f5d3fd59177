/*
 * Mutable view options shared by the chart, the settings panel and the popup; shownTypes is filled
 * by setup.
 */
package com.welrania.via.layers.activities.actions.actstats;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

class Settings {
	
	boolean showStarts = false;
	boolean showEnds = false;
	boolean showPerforming = true;

	Set<String> shownTypes = new TreeSet<>(Comparator.nullsFirst(Comparator.naturalOrder()));

}
