/*
 * Discrete string attribute for stops or areas; it adds only the TransitStopOrAreaAttribute marker
 * to the inherited storage, listing and default mappings.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load.attributes;

import com.welrania.via.data.attributefactories.AttributeFactory;

/**
 * Discrete Attribute for transit stops or transit areas
 */
public class DiscreteTransitStopOrAreaAttribute 
    extends AbstractDiscreteTransitAnalysisAttribute
    implements TransitStopOrAreaAttribute {

    public DiscreteTransitStopOrAreaAttribute(AttributeFactory factory, String uuid, String name) {
        super(factory, uuid, name);
    }

}
