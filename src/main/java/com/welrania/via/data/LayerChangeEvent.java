/*
 * Immutable event carrying a layer and two separate flags, layerAdded and layerRemoved, which the
 * constructor does not check against each other.
 */
package com.welrania.via.data;

import com.welrania.via.layers.Layer;

public final class LayerChangeEvent {

    public final Layer layer;
    public final boolean layerAdded;
    public final boolean layerRemoved;

    public LayerChangeEvent(final Layer layer, final boolean layerAdded,
                            final boolean layerRemoved) {
        this.layer = layer;
        this.layerAdded = layerAdded;
        this.layerRemoved = layerRemoved;
    }
}
