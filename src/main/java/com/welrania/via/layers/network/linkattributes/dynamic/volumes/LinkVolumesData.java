/*
 * Stores volumes per link in sparse arrays indexed by slots of the base time bin size, along with
 * the earliest and latest time added. addVolume accumulates into those base slots, and getVolume
 * sums the slots that make up a coarser bin or, for ALL, every slot. A user list records which
 * objects share the data, and the first one still registered counts as master.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.volumes;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.arrays.SparseDoubleArray;
import com.welrania.via.data.TimeBinSize;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinkVolumesData {
    public final Map<Id, SparseDoubleArray> volumes = new Object2ObjectOpenHashMap<>();
    public final String uuid;
    /**
     * They start at the infinities so the first addVolume sets both bounds.
     */
    public double minTime = Double.POSITIVE_INFINITY;
    public double maxTime = Double.NEGATIVE_INFINITY;
    /**
     * Copy-on-write list: each add or remove copies the backing array, and reads see a stable
     * snapshot.
     */
    private final List<Object> users = new CopyOnWriteArrayList<>();

    public LinkVolumesData() {
        this.uuid = UUID.randomUUID().toString();
    }

    public LinkVolumesData(String uuid) {
        this.uuid = uuid;
    }

    public double getMinTime() {
        return minTime;
    }

    public double getMaxTime() {
        return maxTime;
    }

    public void setMinTime(double minTime) {
        this.minTime = minTime;
    }

    public void setMaxTime(double maxTime) {
        this.maxTime = maxTime;
    }

    public void clear() {
        volumes.clear();
    }

    public void addUser(Object o) {
        users.add(o);
    }

    public void removeUser(Object o) {
        users.remove(o);
    }

    public boolean isMasterUser(Object o) {
        return !users.isEmpty() && users.get(0) == o;
    }

    public void addVolume(Id linkId, double time, double amount) {
        int slotIdx = getTimeSlotIndex(time, TimeBinSize.BASE_TIMEBINSIZE);
        SparseDoubleArray array = volumes.get(linkId);
        if (array == null) {
            array = new SparseDoubleArray();
            // Only a new link's key goes through IdCache; later additions find the array under an
            // equal id.
            volumes.put(IdCache.get(linkId), array);
        }
        double val = array.get(slotIdx);
        array.set(slotIdx, val + amount);
        if (time < minTime)
            minTime = time;
        if (time > maxTime)
            maxTime = time;
    }

    public double getVolume(Id linkId, TimeBinSize binSize, double time) {
        SparseDoubleArray array = volumes.get(linkId);
        if (array == null)
            return 0.0;
        if (binSize == TimeBinSize.ALL) {
            double vol = 0.0;
            for (SparseDoubleArray.Entry e : array.entries())
                vol += e.getValue();
            return vol;
        }
        // The time is truncated to int and floored to the start of its bin before it becomes a
        // base slot, e.g. 4000.7 with a bin of 1800 becomes 3600; binCount base slots from there
        // are summed and then scaled by hourMultiplier.
        int firstSlotIdx = getTimeSlotIndex((int) time / binSize.binSize * binSize.binSize, TimeBinSize.BASE_TIMEBINSIZE);
        double vol = 0.0;
        for (int i = 0; i < binSize.binCount; i++)
            vol += array.get(firstSlotIdx + i);
        return vol * binSize.hourMultiplier;
    }

    int getTimeSlotIndex(double time, int binSize) {
        // The cast applies to time, not to the quotient, so the fraction is dropped before integer
        // division.
        return (int) time / binSize;
    }
}
