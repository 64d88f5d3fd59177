/*
 * Numeric attribute for stops or areas; it only passes constructor arguments through, and it
 * carries the TransitStopOrAreaAttribute marker.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load.attributes;

import com.welrania.via.data.attributefactories.AttributeFactory;

/**
 * Numeric Attribute for transit stops or transit areas
 */
public class NumericTransitStopOrAreaAttribute 
    extends AbstractNumericTransitAnalysisAttribute
    implements TransitStopOrAreaAttribute{

    public NumericTransitStopOrAreaAttribute(AttributeFactory factory, String uuid, String name) {
        super(factory, uuid, name);
    }

}
