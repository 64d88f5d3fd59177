/*
 * Builds a histogram of vehicle trip durations in whole minutes from the scenario's vehicle
 * tracks. It keeps only vehicles the settings' filter accepts, and drops transit vehicles when
 * transit is excluded. update makes two passes over the same trips: the first finds the longest
 * duration to size the array, and the second counts each trip into its minute bin.
 * getAggregatedCounts merges those one-minute bins into wider ones and caches the last result
 * until the next update.
 */
package com.welrania.via.layers.vehicles.triphistogram;

import com.welrania.utils.data.Id;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;

import java.util.Set;

class Data {
    private final Scenario scenario;
    private int[] counts;
    private int[] aggregatedCounts;
    /**
     * Bin size of the cached aggregatedCounts; -1 means there is no valid cache, and each update
     * resets it to -1.
     */
    private int aggregationBinSize = -1;
    
    public Data(Scenario scenario, Settings settings) {
        this.scenario = scenario;
        update(settings);
    }

    void update(Settings settings) {
        // Starts at 0, so with no matching trips counts has a single empty bin.
        int maxDuration = 0;
        IdSet filter = settings.filter;
        // determine maximum travel duration
        Set<Id> transitIds = scenario.transit().getTransitVehicleIds(); 
        for (final VehicleTrack track : scenario.vehicleTracks().values()) {
            Id vehicleId = track.getId();
            boolean isTransit = settings.excludePt && transitIds.contains(vehicleId);
            if (!isTransit && filter.containsId(vehicleId)) {
                for (VehicleTrack.Trip trip : track.getTrips()) {
                    // Trips lacking a start or end time are skipped in both passes, so both passes
                    // see the same set of trips.
                    if (Double.isNaN(trip.getEndTime()) || Double.isNaN(trip.getStartTime())) continue;
                    double duration = trip.getEndTime() - trip.getStartTime();
                    // The cast applies before the division, so seconds are truncated and then
                    // integer-divided: 359.9 s becomes 359, then 5 minutes.
                    int duration_min = (int)duration/60;
                    if (duration_min > maxDuration) {
                        maxDuration = duration_min;
                    }
                }
            }
        }
        
        // now compute the bin counts
        counts = new int[maxDuration+1];
        for (final VehicleTrack track : scenario.vehicleTracks().values()) {
            Id vehicleId = track.getId();
            boolean isTransit = settings.excludePt && transitIds.contains(vehicleId);
            if (!isTransit && filter.containsId(vehicleId)) {
                for (VehicleTrack.Trip trip : track.getTrips()) {
                    if (Double.isNaN(trip.getEndTime()) || Double.isNaN(trip.getStartTime())) continue;
                    double duration = trip.getEndTime() - trip.getStartTime();
                    int duration_min = (int)duration/60;
                    counts[duration_min]++;
                }
            }
        }
        aggregationBinSize = -1;
    }

    int[] getAggregatedCounts(int binSize) {
        if (aggregationBinSize == binSize)
            return aggregatedCounts;
        
        // Size 1 returns the raw array itself and leaves the cache untouched.
        if (binSize == 1)
            return counts;
        
        aggregationBinSize = binSize;
        // One extra slot covers a partial last bin: 23 minute bins with binSize 5 give 23/5+1 = 5
        // slots, and minute 22 lands in slot 4.
        aggregatedCounts = new int[counts.length/binSize+1];
        for (int i=0; i<counts.length; i++) {
            int aggregatedIndex = i/binSize;
            aggregatedCounts[aggregatedIndex] += counts[i];
        }

        return aggregatedCounts;
    }

}
