/*
 * Stores emission amounts and driven distance per link in fixed slots of BASE_TIMEBINSIZE seconds,
 * and sums them into the query bin selected by binSize. addEmission accumulates into the slot of
 * an event's time and tracks the earliest and latest time seen. getPollutant and getDistance add
 * up the base slots that make up the query bin containing a time, or every slot when the bin size
 * is ALL.
 */
package com.welrania.via.extensions.emissions.layer;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.via.data.TimeBinSize;

import java.util.EnumMap;
import java.util.HashMap;

class LinkEmissionData {

    /**
     * Storage slot width in seconds; addEmission divides event times by it, so time 299 goes to
     * slot 0 and time 300 to slot 1.
     */
    static int BASE_TIMEBINSIZE = 300;

    /**
     * Query bin used by getPollutant, getDistance and getTimeSlotIndex(double); storage does not
     * depend on it, so changing it needs no reload.
     */
    TimeBinSize binSize = TimeBinSize.MINUTES_60;
    public final HashMap<Id, SparseEmissionsDataArray> data = new HashMap<Id, SparseEmissionsDataArray>();
    /**
     * Infinite start values mark an empty store; EmissionsLayer checks for infinity to fall back
     * to its superclass range.
     */
    public double minTime = Double.POSITIVE_INFINITY;
    public double maxTime = Double.NEGATIVE_INFINITY;

    public void setTimeBinSize(TimeBinSize binSize) {
        this.binSize = binSize;
    }

    public double getMinTime() {
        return minTime;
    }

    public double getMaxTime() {
        return maxTime;
    }

    /**
     * Removes the per-link arrays only; minTime and maxTime keep their values.
     */
    public void clear() {
        this.data.clear();
    }

    public void addEmission(double time, Id linkId, double distance, EnumMap<Pollutant, Double> values) {
        // values are always stored in slots of BASE_TIMEBINSIZE seconds and summed up on query
        final int slotIdx = getTimeSlotIndex(time, BASE_TIMEBINSIZE);

        // Lookup uses the given id; a new array is stored under the id returned by IdCache.get.
        SparseEmissionsDataArray array = this.data.get(linkId);
        if (array == null) {
            array = new SparseEmissionsDataArray();
            this.data.put(IdCache.get(linkId), array);
        }

        // Every pollutant is written, with a missing value counting as 0, so the slot holds
        // running sums over all events in it.
        EnumMap<Pollutant, Double> newValues = new EnumMap<Pollutant, Double>(Pollutant.class);
        for (Pollutant p : Pollutant.values()) {
            newValues.put(p, array.getValue(slotIdx, p) + values.getOrDefault(p, 0.0));
        }
        // Distance accumulates in the same slot as the pollutants; per vehicle-km values later
        // divide by it.
        final double oldDistance = array.getDistance(slotIdx);
        array.set(slotIdx, oldDistance + distance, newValues);

        if (time < this.minTime)    this.minTime = time;
        if (time > this.maxTime)    this.maxTime = time;
    }

    public double getDistance(Id linkId, double time){
        SparseEmissionsDataArray array = this.data.get(linkId);

        if (array == null)   return 0;
        // ALL ignores the time and sums every stored slot of the link.
        if (this.binSize == TimeBinSize.ALL) {
            double sum = 0;
            for (SparseEmissionsDataArray.Entry e : array.entries()) {
                sum += e.getDistance();
            }
            return sum;
        } else {
            // The query window starts at the first base slot of the query bin that contains the
            // time and spans binCount base slots.
            final int firstSlotIdx = getTimeSlotIndex(time) * this.binSize.binCount;
            double sum = 0.0;
            // With a query binSize of 900 and a binCount of 3, time 1000 gives query bin 1 and
            // first slot 3, so slots 3 to 5, covering 900 to 1799 seconds, are summed.
            for (int i = 0; i < this.binSize.binCount; i++) {
                sum += array.getDistance(firstSlotIdx + i);
            }

            return sum;
        }
    }

    public double getPollutant(Id linkId, double time, Pollutant p) {
        SparseEmissionsDataArray array = this.data.get(linkId);

        // Unknown links count as 0 rather than NaN.
        if (array == null)   return 0;
        if (this.binSize == TimeBinSize.ALL) {
            double sum = 0;
            for (SparseEmissionsDataArray.Entry e : array.entries()) {
                sum += e.getValue(p);
            }
            return sum;
        } else {
            // Same window as getDistance: binCount base slots starting at the query bin index
            // times binCount.
            final int firstSlotIdx = getTimeSlotIndex(time) * this.binSize.binCount;
            double sum = 0.0;
            for (int i = 0; i < this.binSize.binCount; i++) {
                sum += array.getValue(firstSlotIdx + i, p);
            }

            return sum;
        }
    }

    private int getTimeSlotIndex(double time, int binSize) {
        // The cast applies to time before the integer division, so 1799.9 with a size of 300
        // becomes 1799 / 300 = 5; fractions and negatives truncate toward zero.
        return (int) time / binSize;
    }

    /**
     * Index in query bins, not base slots; PollutantAttribute compares it to detect a bin change.
     */
    public int getTimeSlotIndex(double time) {
        return this.getTimeSlotIndex(time, binSize.binSize);
    }
}
