package com.welrania.via.data;

/**
 * Describes a set of attributed data: its name, the names and types of the attributes.
 */
public interface AttributedDataProvider{

    /**
     * @return The name of this dataset.
     */
    String getName();

    /**
     * @return the names of the attributes of the data items.
     */
    String [] getAttributeNames ();

    /**
     * @return the type of the attributes of the data items.
     */
    Class<?>[] getAttributeTypes ();

    /**
     * A version number for the data, so consumers can tell when it has changed.
     */
    long getDataVersion();
}
