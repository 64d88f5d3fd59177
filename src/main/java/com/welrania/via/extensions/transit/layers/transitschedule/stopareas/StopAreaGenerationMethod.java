/*
 * Lists the ways stop facilities can be grouped into stop areas.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.stopareas;

public enum StopAreaGenerationMethod {
	NAME, COORDINATE, ID
}
