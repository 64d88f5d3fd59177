/*
 * Lets scripts show or hide an overlay. Visibility reads and writes the overlay's active flag, and
 * the context is kept as a protected field.
 */
package com.welrania.via.scripting;

import com.welrania.via.overlays.Overlay;

public class ScriptOverlay {

    private final Overlay overlay;
    protected final ScriptContext context;

    public ScriptOverlay(final Overlay overlay, final ScriptContext context) {
        this.overlay = overlay;
        this.context = context;
    }

    public boolean isVisible() {
        return this.overlay.isActive();
    }

    public void setVisible(final boolean visible) {
        this.overlay.setActive(visible);
    }

}
