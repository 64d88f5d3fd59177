/*
 * Holds the choices for one trajectory export: the vehicle id set and filter, the region, the time
 * range, the seconds step and the attributes.
 */
package com.welrania.via.layers.vehicles.trajectoryexport;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.idSets.IdSet;

import java.awt.geom.Path2D;

public class TrajectoriesExportConfig {
	public final IdSet vehiclesIdSet;
	public final String vehiclesFilter;
	public final Path2D region;
	public final double lowerTimeRange;
	public final double upperTimeRange;
	public final double everyNSeconds;
	public final Attribute[] attributes;

	/**
	 * Stores its arguments as given, with no checks or copies, so the array and the path stay
	 * shared with the caller.
	 */
	public TrajectoriesExportConfig(IdSet vehiclesIdSet, String vehiclesFilter, Path2D region, double lowerTimeRange, double upperTimeRange, double everyNSeconds, Attribute[] attributes) {
		this.vehiclesIdSet = vehiclesIdSet;
		this.vehiclesFilter = vehiclesFilter;
		this.region = region;
		this.lowerTimeRange = lowerTimeRange;
		this.upperTimeRange = upperTimeRange;
		this.everyNSeconds = everyNSeconds;
		this.attributes = attributes;
	}
}
