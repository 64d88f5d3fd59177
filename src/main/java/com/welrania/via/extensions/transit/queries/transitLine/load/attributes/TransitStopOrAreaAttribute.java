package com.welrania.via.extensions.transit.queries.transitLine.load.attributes;

import com.welrania.via.data.attributes.Attribute;

/**
 * Common interface for both numeric and discrete transit stop/area attributes.
 */
public interface TransitStopOrAreaAttribute extends Attribute {

}
