/*
 * Describes the aggregator plugin with fixed name, version and description texts, and hands out a
 * list holding one new AggregatorExtension per call, whose init registers the zone and OD layer
 * factories and the grid zone styles.
 */
package com.welrania.via.extensions.aggregator;

import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.ViaPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the aggregator layers.
 */
public class AggregatorPlugin implements ViaPlugin {

	@Override
	public String getName() {
		return "Aggregator";
	}

	@Override
	public String getVersion() {
		// The text "1.0.0" corresponds to getMajorVersion 1 and getMinorVersion 0 below, so a
		// version change touches all three.
		return "1.0.0";
	}

	@Override
	public String getDescription() {
		return "Aggregates data of other layers into zones and relations between zones";
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public String getCopyright() {
		return "";
	}

	@Override
	public List<ViaExtension> getExtensions() {
		List<ViaExtension> exts = new ArrayList<>(1);
		exts.add(new AggregatorExtension());
		return exts;
	}
}
