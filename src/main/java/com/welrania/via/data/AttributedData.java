package com.welrania.via.data;

/**
 * contains arbitrary data
 */
public interface AttributedData {

    /**
     * Returns the attribute at a position that matches the provider's attribute name and type
     * arrays.
     */
    Object getAttribute (int index);

}
