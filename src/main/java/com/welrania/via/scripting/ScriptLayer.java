/*
 * Script-facing wrapper around a layer. It forwards name, extent and style calls unchanged and
 * maps visibility to the layer's active flag. The wrapped layer itself is reachable only by
 * subclasses, by this package, and through ScriptUtils.unwrap.
 */
package com.welrania.via.scripting;

import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;

public class ScriptLayer<L extends Layer> {

    protected final L layer;
    protected final ScriptContext context;

    public ScriptLayer(final L layer, final ScriptContext context) {
        this.layer = layer;
        this.context = context;
    }

    public final void setName(final String name) {
        this.layer.setName(name);
    }

    public final String getName() {
        return this.layer.getName();
    }

    public final void setVisible(final boolean visible) {
        this.layer.setActive(visible);
    }

    public final boolean isVisible() {
        return this.layer.isActive();
    }

    protected final L getLayer() {
        return this.layer;
    }

    public final AbstractLayer.Extent getExtent() {
        return this.layer.getExtent();
    }

    public final void saveStyle(final String styleName) {
        this.layer.saveStyle(styleName);
    }

    public final void loadStyle(final String styleName) {
        this.layer.loadStyle(styleName);
    }

    /**
     * Prints the layer name, " / ", and the layer's runtime class on one line.
     */
    public void help() {
        this.context.out.writeln(this.layer.getName() + " / " + this.layer.getClass());
    }

}
