/*
 * Static helpers that return the object wrapped by a script dataset or script layer. Unwrapping a
 * dataset blocks until any placeholder has been replaced.
 */
package com.welrania.via.scripting;

import com.welrania.via.data.Dataset;
import com.welrania.via.layers.Layer;

public abstract class ScriptUtils {

    private ScriptUtils() {
    }
    
    public static Dataset unwrap(final ScriptDataset dataset) {
        return dataset.getDataset();
    }

    public static <T extends Layer> T unwrap(final ScriptLayer<T> layer) {
        return layer.getLayer();
    }

}
