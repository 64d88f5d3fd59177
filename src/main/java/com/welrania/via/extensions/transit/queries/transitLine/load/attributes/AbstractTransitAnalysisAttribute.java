/*
 * Base for the transit analysis attributes. It keeps the display name given at construction,
 * hasNewData returns false for any time, and remove does nothing.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load.attributes;

import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;

abstract class AbstractTransitAnalysisAttribute extends AbstractAttribute {

    final String name;

    public AbstractTransitAnalysisAttribute(AttributeFactory factory, String uuid, String name) {
        super(factory, uuid);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean hasNewData(float newTime) {
        return false;
    }


    public void remove() {
    }

}
