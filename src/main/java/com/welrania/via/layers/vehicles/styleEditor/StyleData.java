/*
 * Maps style keys to vehicle painters for two kinds of lookup. add fills an insertion-ordered map
 * used for wildcard string matching and a sorted map used for nearest-key numeric lookup, parsing
 * keys to Double when double keys are on. String lookups are cached, and every change empties the
 * cache.
 */
package com.welrania.via.layers.vehicles.styleEditor;

import com.welrania.via.layers.vehicles.VehiclePainter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class StyleData {

	private final Map<Object, VehiclePainter> orderedData;
	private final NavigableMap<Object, VehiclePainter> sortedData;
	private final HashMap<Object, VehiclePainter> cache = new HashMap<>();
	private boolean doubleKeys;

	public StyleData(boolean useDoubleKeys) {
		this.orderedData = new LinkedHashMap<>();
		this.sortedData = new TreeMap<>();
		this.doubleKeys = useDoubleKeys;
	}

	public boolean usesDoubleKeys() {
		return doubleKeys;
	}

	public Map<Object, VehiclePainter> getData() {
		return orderedData;
	}

	public void add(Object key, VehiclePainter painter) {
		orderedData.put(key, painter);

		if (usesDoubleKeys()) {
			try {
				// A key that does not parse is left out here but still takes part in string
				// lookup.
				sortedData.put(Double.valueOf(key.toString()), painter);
			} catch (NumberFormatException e) {
				// Non-numeric keys are not added to the sorted data
			}
		} else {
			sortedData.put(key, painter);
		}

		cache.clear();
	}

	public static void copy(StyleData src, StyleData dest) {
		dest.orderedData.clear();
		dest.orderedData.putAll(src.orderedData);
		dest.sortedData.clear();
		dest.sortedData.putAll(src.sortedData);
		dest.doubleKeys = src.doubleKeys;
		dest.cache.clear();
	}

	public VehiclePainter getPainter(String key) {
		if (key == null) key = "";

		VehiclePainter p = cache.get(key);
		if (p != null) { return p; }

		for (Map.Entry<Object, VehiclePainter> e : orderedData.entrySet()) {
			// Only * becomes a wildcard: "bus*" turns into "bus.*" and matches "bus12". The first
			// match in insertion order wins, and misses are not cached.
			String regex = e.getKey().toString().replace("*", ".*");
			if (key.matches(regex)) {
				cache.put(key, e.getValue());
				return e.getValue();
			}
		}

		return null;
	}

	public VehiclePainter getPainter(double key) {
		// The entry at or below key wins, and the entry above is the fallback: with keys 10 and
		// 20, a key of 15 gives 10's painter and 5 gives 10's.
		Map.Entry<Object, VehiclePainter> e1 = sortedData.floorEntry(key);
		Map.Entry<Object, VehiclePainter> e2 = sortedData.ceilingEntry(key);

		if (e1 == null) {
			if (e2 == null) return null;
			else return e2.getValue();
		} else {
			if (e2 == null) return e1.getValue();
			if (e1.getKey().equals(e2.getKey())) return e1.getValue();
			else return e1.getValue(); // Set either e1 or e2, depending on preference
		}
	}
}
