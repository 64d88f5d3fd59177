package com.welrania.via.utils;

import com.welrania.utils.data.StringUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class XYAttributeFinder {

	/**
	 * The name of the x- attribute
	 */
	private String xAttributeName = null;

	/**
	 * The name of the y-attribute
	 */
	private String yAttributeName = null;

	/**
	 * Picks the x and y attribute names from the given attribute names.
	 * 
	 * @param attributeNames the available attribute names
	 */
	public XYAttributeFinder(Collection<String> attributeNames) {
		// Keyed by lower-case name so matching ignores case; insertion order keeps the search
		// order stable. Names that differ only in case keep the last one.
		final Map<String, String> lcNames = new LinkedHashMap<>();

		for (String name : attributeNames) {
			lcNames.put(name.toLowerCase(Locale.ROOT), name);
		}

		for (Entry<String, String> e : lcNames.entrySet()) {
			if (e.getKey().contains("x")) {
				// Every "x" is replaced, so "xcoord" pairs with "ycoord".
				String yLCName = e.getKey().replace("x", "y");
				String yName = lcNames.get(yLCName);
				if (yName != null) {
					// we found ...x... --> ...y...
					xAttributeName = e.getValue();
					yAttributeName = yName;
					return;
				}
			}
		}

		// we did not find a networkx and a networky attribute
		// let's try just "x" and "y" or "lon"/"lat"
		for (Entry<String, String> e : lcNames.entrySet()) {
			if (e.getKey().contains("x") && xAttributeName == null) {
				xAttributeName = e.getValue();
			}
			if (e.getKey().contains("y") && yAttributeName == null) {
				yAttributeName = e.getValue();
			}
		}

		// x and y are only kept together; if either is missing, both are dropped before trying
		// lon/lat.
		if (xAttributeName == null || yAttributeName == null) {
			xAttributeName = null;
			yAttributeName = null;
			for (Entry<String, String> e : lcNames.entrySet()) {
				if (e.getKey().contains("lon") && xAttributeName == null) {
					xAttributeName = e.getValue();
				}
				if (e.getKey().contains("lat") && yAttributeName == null) {
					yAttributeName = e.getValue();
				}
			}
		}

		// last option, just take the first two attribute names
		if (xAttributeName == null) {
			// Uses the caller's original names and skips the one already picked for y, so both do
			// not point to the same attribute.
			for (String name : attributeNames) {
				if (StringUtils.equal(name, yAttributeName)) {
					continue;
				}
				xAttributeName = name;
				break;
			}
		}

		if (yAttributeName == null) {
			for (String name : attributeNames) {
				if (StringUtils.equal(name, xAttributeName)) {
					continue;
				}
				yAttributeName = name;
				break;
			}
		}

		// in the worst case, they are still equal
		if (yAttributeName == null) {
			yAttributeName = xAttributeName;
		}

	}

	/**
	 * @return the xAttributeName
	 */
	public String getXAttributeName() {
		return xAttributeName;
	}

	/**
	 * @return the yAttributeName
	 */
	public String getYAttributeName() {
		return yAttributeName;
	}

}
