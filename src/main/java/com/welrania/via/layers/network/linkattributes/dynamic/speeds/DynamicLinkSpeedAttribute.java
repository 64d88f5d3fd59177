package com.welrania.via.layers.network.linkattributes.dynamic.speeds;

import com.welrania.via.data.SpeedUnit;
import com.welrania.via.data.TimeBinSize;

/**
 * This interface contains the methods that are common for dynamic link speed attributes.
 *
 */
interface DynamicLinkSpeedAttribute {

	public void setTimeBinSize(TimeBinSize timeBinSize);

	public TimeBinSize getTimeBinSize();

	/**
	 * Implementations may ignore the unit; the relative attribute keeps no unit and returns null.
	 */
	public void setSpeedUnit(SpeedUnit unit);

	public SpeedUnit getSpeedUnit();

}
