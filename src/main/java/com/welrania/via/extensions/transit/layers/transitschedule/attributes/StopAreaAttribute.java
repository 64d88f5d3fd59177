/*
 * Stop attribute that reports whether its values follow stop-area grouping.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

public interface StopAreaAttribute extends TransitStopAttribute {

	boolean isStopAreaAware();
	
}
