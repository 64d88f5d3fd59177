/*
 * Numeric attribute keyed by ids of relations between two stops; all storage, lookup and default
 * mappings are inherited unchanged.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load.attributes;

import com.welrania.via.data.attributefactories.AttributeFactory;

/**
 * Numeric Attribute for transit relations between 2 stops
 */
public class NumericTransitRelationAttribute 
    extends AbstractNumericTransitAnalysisAttribute {

    public NumericTransitRelationAttribute(AttributeFactory factory, String uuid, String name) {
        super(factory, uuid, name);
    }

}
