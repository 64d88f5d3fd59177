/*
 * Callback that receives loaded attributes, is told when loading starts and stops, and supplies a
 * title and id name.
 */
package com.welrania.via.data.attributeLoader;

import com.welrania.via.data.attributes.Attribute;

public interface AttributeHandler {
    String getTitle();
    String getMainIdName();

    void startLoading();

    void stopLoading();

    void handleLoadedAttribute(Attribute attribute);

    boolean handleAttributeRemoval(Attribute attribute);

    Iterable<Attribute> getAttributeProviders();
}
