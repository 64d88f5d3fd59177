package com.welrania.via.data.timedattribute;

import com.welrania.utils.data.Enumerator;
import com.welrania.utils.data.Id;

import java.nio.ByteBuffer;

/**
 * Stores vehicle link entries. For each vehicle id (more general: id of someone
 * moving around), these are time &gt; link-index pairs, stored as a float time
 * and an int link index.
 */
public class VehicleNetworkRoutes extends BlockStoredAttribute {

    /**
     * Link and vehicle ids are mapped to int indices so each entry stays 8 bytes.
     */
    final Enumerator<String> linkIds = new Enumerator<String>();
    final Enumerator<Id> vehicleIds = new Enumerator<Id>();

    public VehicleNetworkRoutes() {
        // 8 bytes per entry: float time and int link index
        super(8, true);
    }

    /**
     * Field order, time then link index, must match loadData.
     */
    protected void addLinkEnter(Id vehicleId, float enterTime, Id linkId) {
        final int idIdx = vehicleIds.get(vehicleId);
        ByteBuffer block = super.add(idIdx);
        block.putFloat(enterTime);
        block.putInt(linkIds.get(linkId.toString()));
    }

    @Override
    public BlockStoredAttribute.ValueIterator iterator(int id) {
        // Route entries are read only through iterateRouteEntries, which exposes link ids instead
        // of raw values.
        throw new UnsupportedOperationException();
    }

    public void iterateRouteEntries(Id vehicleId, float startTime, float endTime, RouteEntriesIterator iterator) {
        // An unknown vehicle is added to the enumerator by this lookup rather than rejected.
        final int idx = vehicleIds.get(vehicleId);
        iterateRouteEntries(idx, startTime, endTime, iterator);
    }

    public void iterateRouteEntries(int idx, float startTime, float endTime, RouteEntriesIterator iterator) {
        final RouteEntriesValueIterator iter = new RouteEntriesValueIterator(idx, this);

        boolean proceed = true;
        // Entries are assumed in time order: the loop stops at the first entry after endTime, and
        // skips earlier ones before startTime.
        while (iter.hasNext() && proceed) {
            iter.next();
            if (iter.time > endTime) {
                proceed = false;
            } else if (iter.time >= startTime) {
                final String linkId = linkIds.get(iter.linkIdx);
                proceed = iterator.enterLink(iter.time, linkId);
            }
        }
    }

    public interface RouteEntriesIterator {
        /**
         * @return false to signify a break of the iteration
         */
        public boolean enterLink(float time, String linkId);
    }

    private static class RouteEntriesValueIterator extends ValueIterator {

        float time;
        int linkIdx;

        public RouteEntriesValueIterator(int idx, VehicleNetworkRoutes container) {
            super(idx, container);
        }

        @Override
        public void loadData(ByteBuffer bblock) {
            // Reads in the same order addLinkEnter wrote: float time, then int link index.
            time = bblock.getFloat();
            linkIdx = bblock.getInt();
        }

    }
}
