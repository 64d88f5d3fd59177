/*
 * Implemented by components that must react when legend contents change.
 */
package com.welrania.via.legend;

public interface ViaLegendListener {
    public void notifyLegendChanged();
}
