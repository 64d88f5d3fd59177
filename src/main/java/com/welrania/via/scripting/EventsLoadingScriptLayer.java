/*
 * Wraps a layer for scripts and adds a blocking load of its events dataset. loadEvents registers a
 * handler that releases a one-shot latch on the dataset's final event, starts the load, and then
 * waits on that latch. The latch is never reset, so after one completed load a later call returns
 * as soon as load() returns.
 */
package com.welrania.via.scripting;

import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.layers.Layer;

import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventsLoadingScriptLayer<L extends Layer> extends ScriptLayer<L> {

    private final EventsDataset events;
    
    private final CountDownLatch loadStatus = new CountDownLatch(1);

    private static final Logger log = LogManager.getLogger(EventsLoadingScriptLayer.class);

    public EventsLoadingScriptLayer(final L layer, final EventsDataset events, final ScriptContext context) {
        super(layer, context);
        this.events = events;
    }

    public void loadEvents() {
        this.events.addEventHandler(new FinalEventHandler() {


            @Override
            public void reset() {
            }

            @Override
            public void handleEvent(final FinalEvent event) {
                EventsLoadingScriptLayer.this.loadStatus.countDown();
            }

        });
        // The handler is registered before this call so that a final event raised during load()
        // still counts the latch down.
        this.events.load();

        // An interrupt is only logged and the loop waits again, so the caller stays blocked until
        // the final event arrives.
        while (this.loadStatus.getCount() > 0) {
            try {
                this.loadStatus.await();
            } catch (InterruptedException e) {
                log.error("got interrupted.", e);
            }
        }
    }

}
