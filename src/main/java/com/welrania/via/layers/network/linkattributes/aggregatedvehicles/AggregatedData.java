package com.welrania.via.layers.network.linkattributes.aggregatedvehicles;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.arrays.SparseDoubleArray;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.layers.network.linkattributes.dynamic.speeds.LinkSpeedsSparseDataArray;

import java.util.Map;

/**
 * Holds the aggregated data and some properties of those data, but no UI-related stuff.
 */
class AggregatedData {

    // Use only one of these two
    private final Map<Id, SparseDoubleArray> simpleValues;
    /**
     * Exactly one of simpleValues and averageValues is expected to be non-null; getValue checks
     * simpleValues first.
     */
    private final Map<Id, LinkSpeedsSparseDataArray> averageValues;

    private final float minTime;
    private final float maxTime;
    private final double missingValue;

    public AggregatedData(Map<Id, SparseDoubleArray> simpleValues, Map<Id, LinkSpeedsSparseDataArray> averageValues, float minTime, float maxTime, double missingValue) {
        this.simpleValues = simpleValues;
        this.averageValues = averageValues;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.missingValue = missingValue;
    }

    public float getMinTime() {
        return minTime;
    }

    public float getMaxTime() {
        return maxTime;
    }

    public double getMissingValue() {
        return missingValue;
    }

    Map<Id, SparseDoubleArray> getSimpleValues() {
        return simpleValues;
    }


    Map<Id, LinkSpeedsSparseDataArray> getAverageValues() {
        return averageValues;
    }

    /**
     * Missing links give 0.0 for simple values but missingValue for averages, since an absent
     * count or sum is zero while an absent average is undefined.
     */
    public double getValue(Id id, float time, TimeBinSize binSize) {
        if (simpleValues != null) {
            SparseDoubleArray array = simpleValues.get(id);
            if (array == null) {
                return 0.0;
            }

            if (binSize == TimeBinSize.ALL) {
                double sum = 0.0;
                for (SparseDoubleArray.Entry e : array.entries()) {
                    sum += e.getValue();
                }
                return sum;
            } else {
                // The time is floored to the start of its display bin, then mapped to the storage
                // slot; e.g. time 4000 with a 1800-second bin gives 3600, which is slot 12 of 300
                // seconds.
                int firstSlotIdx = getTimeSlotIndex((int) time / binSize.binSize * binSize.binSize, AggregatedVehicleAttributeFactory.BIN_SIZE);
                double sum = 0.0;

                // binCount storage slots are summed to cover one display bin, so binCount times
                // BIN_SIZE is assumed to equal binSize.
                for (int i = 0; i < binSize.binCount; i++) {
                    sum += array.get(firstSlotIdx + i);
                }

                return sum;
            }

        } else if (averageValues != null) {
            LinkSpeedsSparseDataArray array = averageValues.get(id);
            if (array == null) {
                return missingValue;
            }

            if (binSize == TimeBinSize.ALL) {
                double count = 0.0;
                double sum = 0.0;
                for (LinkSpeedsSparseDataArray.Entry e : array.entries()) {
                    count += e.getVolume();
                    sum += e.getTraveltimeSum();
                }
                if (count==0.0) {
                    return missingValue;
                }
                // Weighted average: total of the summed values over total volume across all slots.
                return sum/count;
            } else {
                int firstSlotIdx = getTimeSlotIndex((int) time / binSize.binSize * binSize.binSize, AggregatedVehicleAttributeFactory.BIN_SIZE);
                double count = 0.0;
                double sum = 0.0;

                for (int i = 0; i < binSize.binCount; i++) {
                    count += array.getVolume(firstSlotIdx + i);
                    sum += array.getTraveltimeSum(firstSlotIdx + i);
                }
                if (count == 0.0) {
                    return missingValue;
                }
                return sum / count;
            }
        } else {
            return missingValue;
        }
    }

    /**
     * The cast truncates toward zero, so negative times fall into slot 0 together with small
     * positive ones.
     */
    int getTimeSlotIndex(double time, int binSize) {
        return (int)time / binSize;
    }
}
