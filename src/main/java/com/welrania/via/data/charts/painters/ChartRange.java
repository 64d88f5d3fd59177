/*
 * Describes the value scale shared by a set of charts: the attribute UUIDs it covers and the
 * extremes of single values and of per-chart sums, NaN until set.
 */
package com.welrania.via.data.charts.painters;

import com.welrania.via.data.attributes.Attribute;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class ChartRange {

	public Set<String> attributes = new TreeSet<String>();
	
	public double minValue = Double.NaN;
	
	public double maxValue = Double.NaN;
	
	public double stackedMinValue = Double.NaN;
	
	public double stackedMaxValue = Double.NaN;

	public boolean attributesMatch(Attribute[] attributes) {
		Set<String> set = new TreeSet<String>();
		for (Attribute attribute: attributes) {
			set.add(attribute.getUUID());
		}
		// Order and duplicates do not matter: UUIDs [a, b, a] match the set {a, b}.
		return set.equals(this.attributes);
	}
	
	public boolean attributesMatch(Collection<Attribute> attributes) {
		Set<String> set = new TreeSet<String>();
		for (Attribute attribute: attributes) {
			set.add(attribute.getUUID());
		}
		return set.equals(this.attributes);
	}
}
