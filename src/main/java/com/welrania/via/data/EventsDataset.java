/*
 * File-based dataset of events that keeps a model reference and an ordered list of event handlers.
 * Subclasses must implement both load variants; the no-argument load is declared abstract again,
 * so subclasses cannot fall back on the empty load inherited from FileBasedDataset.
 */
package com.welrania.via.data;

import com.welrania.mistam.events.EventHandler;
import com.welrania.via.ViaModel;

import java.util.LinkedList;
import java.util.List;

/**
 * File based dataset of events, which can be loaded with a given list of event handlers.
 */
public abstract class EventsDataset extends FileBasedDataset {
    protected final ViaModel model;
    /**
     * Keeps insertion order and allows duplicates; removeEventHandler drops only the first
     * occurrence.
     */
    protected final LinkedList<EventHandler> eventHandlers = new LinkedList<>();

    public EventsDataset(final String filename, final ViaModel model) {
        super(filename);
        this.model = model;
    }

    @Override
    public abstract void load ();

    public abstract void load (final List<EventHandler> eventHandlers);

    public void addEventHandler (final EventHandler eventHandler) {
        this.eventHandlers.add(eventHandler);
    }

    public void removeEventHandler (final EventHandler eventHandler) {
        this.eventHandlers.remove(eventHandler);
    }

    @Override
    public Class<? extends Dataset> getCharacteristicClass() {
        // Every subclass reports EventsDataset.class, so all event datasets share one key.
        return EventsDataset.class;
    }
}
