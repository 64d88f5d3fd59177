/*
 * Callback notified with the new active query handler.
 */
package com.welrania.via.data;

public interface ActiveQueryHandlerChangeListener {

    void activeQueryHandlerChanged(final ActiveQueryHandlerChangeEvent event);
}
