package com.welrania.via.extensions.emissions.layer;

import com.welrania.mistam.events.ColdEmissionEvent;
import com.welrania.mistam.events.ColdEmissionEventHandler;
import com.welrania.mistam.events.WarmEmissionEvent;
import com.welrania.mistam.events.WarmEmissionEventHandler;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;

/**
 * Collect emissions at data from emission events into 2 data arrays
 *
 */
class EmissionsDataCollector implements ColdEmissionEventHandler, WarmEmissionEventHandler {

  private final Network network;
  private final LinkEmissionData coldData;
  private final LinkEmissionData warmData;

  /**
   * Create an emission data collector
   * @param network The network
   * @param coldData Output container for cold emissions
   * @param warmData Output container for warm emissions
   */
  public EmissionsDataCollector(final Network network, final LinkEmissionData coldData,
      final LinkEmissionData warmData) {
   this.network = network;
   this.coldData = coldData;
   this.warmData = warmData;
  }

  /**
   * Reset data
   */
  public void reset() {
    coldData.clear();
    warmData.clear();
  }

  @Override
  public void handleEvent(final ColdEmissionEvent event) {
    // Events may name links missing from the network; those get NaN length instead of failing, so
    // later length-based values for them are NaN.
    Link link = network.getLink(event.getLinkId());
    coldData.addEmission(
        event.getTime(), event.getLinkId(), link==null ? Double.NaN : link.getLength(),
        event.getAllValues());
  }

  @Override
  public void handleEvent(final WarmEmissionEvent event) {
    // Same as for cold events: an unknown link gives NaN length rather than an exception.
    Link link = network.getLink(event.getLinkId());
    warmData.addEmission(
        event.getTime(), event.getLinkId(), link==null ? Double.NaN : link.getLength(),
        event.getAllValues());
  }

}
