package com.welrania.via;

import com.welrania.via.data.attributes.NumericAttribute;

/**
 * Manages everything time-related.
 * 
 */
public interface ViaTimeModel {

	/**
	 * Get the current time.
	 * 
	 * @return the current time
	 */
	float getCurrentTime();

	/**
	 * Move the timebar to a certain position.
	 * 
	 * @param pos
	 *            the desired position
	 */
	void jumpToTime(float pos);

	/**
	 * Set the custom time range.
	 * 
	 * @param minTime
	 *            the custom minimum time
	 * @param maxTime
	 *            the custom maximum time
	 */
	void setCustomTimeRange(float minTime, float maxTime);

	/**
	 * Get the currently selected custom minimum time.
	 * 
	 * @return the custom minimum time
	 */
	float getCustomMinTime();

	/**
	 * Get the currently selected custom maximum time.
	 * 
	 * @return the custom maximum time
	 */
	float getCustomMaxTime();

	/**
	 * Get the currently selected maximum time.
	 * 
	 * @return the maximum time
	 */
	float getCurrentMaxTime();

	/**
	 * Get the currently selected minimum time.
	 * 
	 * @return the minimum time
	 */
	float getCurrentMinTime();

	/**
	 * Move one time step forward.
	 */
	void incrementTime();

	/**
	 * Set the time increment.
	 * 
	 * @param time
	 *            the new time increment
	 */
	void setTimeIncrement(float time);

	/**
	 * Get the time increment.
	 * 
	 * @return the time increment
	 */
	float getTimeIncrement();

	/**
	 * Get the time attribute.
	 * 
	 * @return the time attribute
	 */
	NumericAttribute timeAttribute();

}
