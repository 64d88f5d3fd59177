/*
 * Holds one activity type offered at a facility, with an optional capacity and a list of opening
 * intervals stored flat as open, close pairs that isOpen tests.
 */
package com.welrania.via.data.facilities;

public class ActivityOption {
	private static final float[] EMPTY_OPENINTIMES= new float[0];
	private final String type;
	/**
	 * Stays NaN until setCapacity is called.
	 */
	private float capacity= Float.NaN;
	
	private float[] openingClosingTimes= EMPTY_OPENINTIMES;
	private static final FloatArrayCache TIME_CACHE= new FloatArrayCache();

	public ActivityOption(String activityType) {
		this.type= activityType;
	}

	public String getType() {
		return type;
	}
	
	public void setCapacity(float capacity) {
		this.capacity= capacity;
	}
	
	public float getCapacity() {
		return capacity;
	}
	
	public void addOpeningClosingTime(float opening, float closing) {
		// Grows the flat array by one pair; even indices hold openings and odd indices closings.
		// The field is set to the array that TIME_CACHE returns for the grown copy.
		final float[] tmp= new float[openingClosingTimes.length + 2];
		System.arraycopy(openingClosingTimes, 0, tmp, 0, openingClosingTimes.length);
		tmp[openingClosingTimes.length]= opening;
		tmp[openingClosingTimes.length + 1]= closing;
		openingClosingTimes= TIME_CACHE.get(tmp);
	}

	public boolean isOpen(float time) {
		for (int i = 0; i < openingClosingTimes.length; i += 2) {
			final double opening= openingClosingTimes[i];
			final double closing= openingClosingTimes[i + 1];
			// Intervals are half-open: for the pair 8, 17 the time 8 counts as open and 17 does
			// not. With no pairs stored the result is false.
			if (opening <= time && closing > time)
				return true;
		}
		return false;
	}

	public float[] getOpeningClosingTimes() {
		return openingClosingTimes;
	}
}
