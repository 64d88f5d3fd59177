package com.welrania.via;

import java.beans.PropertyChangeEvent;

/**
 * Called when (important) changes in the model happen.
 * 
 */
public interface ViaModelChangeListener {

    /** The property file. */
    public static final String PROPERTY_FILE = "file";

    /**
     * Called when a property in the {@link ViaModel} changes.
     * 
     * @param evt
     *            the event
     */
    void propertyChange(PropertyChangeEvent evt);

}
