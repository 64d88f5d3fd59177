/*
 * Counts vehicles on links over time by adding a volume of 1.0 to the shared LinkVolumesData, at
 * the event's link and time, for every link-leave event. reset() empties that same data object.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.volumes;

import com.welrania.mistam.events.LinkLeaveEvent;
import com.welrania.mistam.events.LinkLeaveEventHandler;

public class VolumesDataCollector implements LinkLeaveEventHandler {

    private final LinkVolumesData data;

    public VolumesDataCollector(LinkVolumesData data) {
        this.data = data;
    }

    public void reset() {
        data.clear();
    }

    @Override
    public void handleEvent(LinkLeaveEvent event) {
        // Each leave counts as one vehicle, so a link left 3 times gets 3.0 in total.
        data.addVolume(event.getLinkId(), event.getTime(), 1.0);
    }

}
