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
    /**
     * How the simple values were combined per slot; minima and maxima are combined the same way
     * over the slots of a display bin.
     */
    private final AggregationType aggregation;

    public AggregatedData(Map<Id, SparseDoubleArray> simpleValues, Map<Id, LinkSpeedsSparseDataArray> averageValues, float minTime, float maxTime, double missingValue, AggregationType aggregation) {
        this.simpleValues = simpleValues;
        this.averageValues = averageValues;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.missingValue = missingValue;
        this.aggregation = aggregation;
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

    AggregationType getAggregation() {
        return aggregation;
    }

    Map<Id, SparseDoubleArray> getSimpleValues() {
        return simpleValues;
    }


    Map<Id, LinkSpeedsSparseDataArray> getAverageValues() {
        return averageValues;
    }

    /**
     * Missing links give missingValue: 0.0 for counts and sums, since an absent count or sum is
     * zero, but NaN for averages, minima and maxima, which are undefined without data.
     */
    public double getValue(Id id, float time, TimeBinSize binSize) {
        if (simpleValues != null) {
            SparseDoubleArray array = simpleValues.get(id);
            if (array == null) {
                return missingValue;
            }

            if (aggregation == AggregationType.MINIMUM || aggregation == AggregationType.MAXIMUM) {
                // Slot minima or maxima are combined the same way, not summed; only the set slots
                // of the display bin (all of them for ALL) count, so a bin without any has no value.
                int firstSlotIdx = getTimeSlotIndex((int) time / binSize.binSize * binSize.binSize, AggregatedVehicleAttributeFactory.BIN_SIZE);
                double value = missingValue;
                for (SparseDoubleArray.Entry e : array.entries()) {
                    int i = e.getPosition() - firstSlotIdx;
                    if (binSize == TimeBinSize.ALL || (i >= 0 && i < binSize.binCount)) {
                        value = Double.isNaN(value) ? e.getValue() : aggregation == AggregationType.MINIMUM ? Math.min(value, e.getValue()) : Math.max(value, e.getValue());
                    }
                }
                return value;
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
