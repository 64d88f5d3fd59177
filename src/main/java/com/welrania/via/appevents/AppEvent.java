package com.welrania.via.appevents;

/**
 * Marker interface for application events.
 */
public interface AppEvent {
}
