/*
 * Represents a located, optionally named place with a growing list of activity options. It answers
 * which activity types the place offers and whether any of its options is open at a given time.
 */
package com.welrania.via.data.facilities;

import com.welrania.utils.data.CollectionUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.StringCache;

import java.util.Arrays;
import java.util.TreeSet;

public class Facility {

	private static final ActivityOption[] EMPTY_ACTIVITYOPTIONS= new ActivityOption[0];
	private final Id id;
	private final String name;
	private final float x, y;
	private ActivityOption[] actOptions= EMPTY_ACTIVITYOPTIONS;
	/**
	 * Cached, sorted list of activity types; null means it must be rebuilt.
	 */
	private String combinedActivityOptions = null;
	
	public Facility(Id id, float x, float y, String name) {
		this.id= id;
		this.x= x;
		this.y= y;
		this.name = name;
	}

	public Id getId() {
		return id;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
	
	public String getName() {
		return name;
	}
	
	public ActivityOption addActivityOption(String activityType) {
		// Each call grows the array by one and copies the old entries, then clears the cached type
		// string so it is rebuilt with the new type.
		final ActivityOption[] tmp= new ActivityOption[actOptions.length + 1];
		System.arraycopy(actOptions, 0, tmp, 0, actOptions.length);
		final ActivityOption ao= new ActivityOption(activityType);
		tmp[actOptions.length]= ao;
		actOptions= tmp;
		combinedActivityOptions = null;
		return ao;
	}

	public Iterable<ActivityOption> getActivityOptions() {
		// Returns a fixed-size list over the array current at the call; options added later
		// replace the array and do not appear in it.
		return Arrays.asList(actOptions);
	}

	/*package*/ ActivityOption[] activityOptions() {
		return actOptions;
	}

	/**
	 * Linear scan that returns the first option of that type, or null if there is none; a null
	 * actType throws NullPointerException.
	 */
	public ActivityOption getActivityOption(String actType) {
		for (ActivityOption ao : actOptions) {
			if (actType.equals(ao.getType())) {
				return ao;
			}
		}
		return null;
	}
	
	/**
	 * Types are deduplicated and sorted in a TreeSet before being joined with ", ", and the result
	 * is cached until the next addActivityOption.
	 */
	public String getCombinedActivtyOptions() {
		if(this.combinedActivityOptions == null) {
			final TreeSet<String> actTypes = new TreeSet<>();
			for(ActivityOption ao: this.getActivityOptions()) {
				actTypes.add(ao.getType());
			}
			final String s = CollectionUtils.setToString(actTypes, ", ");
			this.combinedActivityOptions = StringCache.get(s);
		}
		return this.combinedActivityOptions;
	}

	public boolean isOpen(float time) {
		// True as soon as any option's interval covers the time; false when there are no options.
		for (ActivityOption ao : actOptions) {
			if (ao.isOpen(time))
				return true;
		}
		return false;
	}
}
