/*
 * Callback notified with a LayerChangeEvent when a layer changes.
 */
package com.welrania.via.data;

public interface LayerChangeListener {

    void layerChanged(final LayerChangeEvent e);
}
