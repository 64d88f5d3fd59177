/*
 * Writes vehicle positions, sampled at a fixed step, to a UTF-8 CSV file as set out by a
 * TrajectoriesExportConfig. The constructor compiles the optional wildcard id filter once. export
 * writes a header row and then walks every vehicle track, keeping the vehicles accepted by
 * exportVehicle and the trips accepted by exportTrip. Each kept trip is sampled at multiples of
 * everyNSeconds between calculateFirstTimestamp and calculateLastTimestamp. Every sampled position
 * inside the optional region becomes one row with id, time, x, y and the chosen attribute values.
 */
package com.welrania.via.layers.vehicles.trajectoryexport;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.csv.CsvWriter;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.data.FloatCoord;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.scenario.AgentUtils;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.data.scenario.VehicleTracks;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.layers.vehicles.VehiclesLayer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrajectoriesExporter {
    private final File file;
    private final VehiclesLayer layer;
    private final TrajectoriesExportConfig config;
    private final ProgressListener progressListener;
    /**
     * One matcher is compiled in the constructor and reset for each id in exportVehicle, so the
     * pattern is not recompiled per vehicle.
     */
    private final Matcher idMatcher;

    public TrajectoriesExporter(File file, VehiclesLayer layer, TrajectoriesExportConfig config,
            ProgressListener progressListener) {
        this.file = file;
        this.layer = layer;
        this.config = config;
        this.progressListener = progressListener;

        // The dots are escaped before the other replacements, so the dots they insert stay
        // wildcards. For example, "v?.1" becomes "v?\.1" and then "v.\.1", which matches "v7.1"
        // but not "v7x1".
        if (this.config.vehiclesFilter != null) {
            // turn the wildcard filter (* and ?) into a regular expression
            String regex = this.config.vehiclesFilter.replace(".", "\\.").replace("*", ".*")
                    .replace("?", ".");
            Pattern pattern = Pattern.compile(regex);
            idMatcher = pattern.matcher("");
        } else {
            idMatcher = null;
        }
    }

    public void export() {
        Scenario scenario = layer.getScenario();
        // An extent whose x values lie strictly between -300 and 300 is treated as WGS84
        // coordinates when the position offset is adjusted.
        boolean isWgs84 = layer.getExtent().maxX < 300 && layer.getExtent().minX > -300;
        float offset = NetworkUtils.getAdjustedOffset(layer.getOffset(), isWgs84);
        VehicleTracks tracks = scenario.vehicleTracks();
        // One array is reused for the header and for every data row; each row overwrites all of
        // its slots before it is written.
        String[] values = new String[4 + config.attributes.length];
        values[0] = "vehicle-id";
        values[1] = "time";
        values[2] = "x";
        values[3] = "y";
        for (int i = 0; i < config.attributes.length; i++) {
            values[4 + i] = config.attributes[i].getName();
        }
        try (CsvWriter writer = new CsvWriter(file.getAbsolutePath(), StandardCharsets.UTF_8)) {
            writer.writeRecord(values);
            // Progress counts every track, including skipped ones: statusUpdate is called with
            // count before it is incremented, so the reported values run from 0 to max-1.
            int max = tracks.size();
            int count = 0;
            for (VehicleTrack track : tracks.values()) {
                Id vehId = track.getId();
                if (exportVehicle(vehId)) {
                    String vehicleId = vehId.toString();
                    for (VehicleTrack.Trip trip : track.getTrips()) {
                        if (exportTrip(trip)) {
                            double startTime = calculateFirstTimestamp(trip);
                            double endTime = calculateLastTimestamp(trip);
                            // Time advances by everyNSeconds from a start that is already aligned
                            // to the step, so the step must be positive for the loop to end.
                            for (double time = startTime; time <= endTime; time +=
                                    config.everyNSeconds) {
                                FloatCoord fc = AgentUtils.getVehiclePosition(track,
                                        (float) time, scenario, offset);
                                // Samples with no position, or with a position outside the region,
                                // are skipped without writing a row.
                                if (fc != null && exportCoordinate(fc)) {
                                    values[0] = vehicleId;
                                    values[1] = Time.writeTime(time);
                                    values[2] = Float.toString(fc.x);
                                    values[3] = Float.toString(fc.y);
                                    for (int i = 0; i < config.attributes.length; i++) {
                                        Attribute attribute = config.attributes[i];
                                        // Numeric attributes are written with Double.toString,
                                        // discrete ones as their own string value, and any other
                                        // kind as an empty cell, so the column count never
                                        // changes.
                                        if (attribute instanceof NumericAttribute) {
                                            values[4 + i] = Double.toString(
                                                    ((NumericAttribute) attribute).getValue(vehId,
                                                            (float) time));
                                        } else if (attribute instanceof DiscreteAttribute) {
                                            values[4 + i] = ((DiscreteAttribute) attribute)
                                                    .getValue(vehId, (float) time);
                                        } else {
                                            values[4 + i] = "";
                                        }
                                    }
                                    writer.writeRecord(values);
                                }
                            }
                        }
                    }
                }
                if (progressListener != null) {
                    progressListener.statusUpdate(count, max);
                }
                count++;
            }
        } catch (IOException e) {
            // The exception is wrapped so export can keep a signature without checked exceptions;
            // the try-with-resources block still closes the writer first.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An IdSet in the config takes precedence over the wildcard filter, and with neither every
     * vehicle passes. matches() needs the whole id to fit the pattern.
     */
    private boolean exportVehicle(Id vehicleId) {
        if (config.vehiclesIdSet != null) {
            return config.vehiclesIdSet.containsId(vehicleId);
        } else if (idMatcher != null) {
            return idMatcher.reset(vehicleId.toString()).matches();
        } else {
            return true;
        }
    }

    /**
     * Keeps any trip that overlaps the range. For example, with the range 100 to 200, a trip from
     * 50 to 90 is dropped, and a trip from 150 to 300 is kept.
     */
    private boolean exportTrip(VehicleTrack.Trip trip) {
        if (trip.getEndTime() < config.lowerTimeRange) {
            return false;
        }
        return trip.getStartTime() <= config.upperTimeRange;
    }

    private boolean exportCoordinate(FloatCoord c) {
        if (config.region == null) {
            return true;
        } else {
            return config.region.contains(c.x, c.y);
        }
    }

    /**
     * Clamps the start to the lower limit, rounds it down to a multiple of the step, and moves up
     * one step if that lands below the limit. For example, start 50, lower 100, step 60: 100, then
     * 60, then 120. With start 125 and no limit: 120.
     */
    private double calculateFirstTimestamp(VehicleTrack.Trip trip) {
        double startTime = trip.getStartTime();
        if (Double.isFinite(config.lowerTimeRange) && startTime < config.lowerTimeRange) {
            startTime = config.lowerTimeRange;
        }
        startTime = (int) (startTime / config.everyNSeconds) * config.everyNSeconds;
        if (Double.isFinite(config.lowerTimeRange) && startTime < config.lowerTimeRange) {
            startTime += config.everyNSeconds;
        }
        return startTime;
    }

    /**
     * Clamps the end to the upper limit and rounds it down to a multiple of the step. For example,
     * end 250, upper 200, step 60: 200, then 180.
     */
    private double calculateLastTimestamp(VehicleTrack.Trip trip) {
        double endTime = trip.getEndTime();
        if (Double.isFinite(config.upperTimeRange) && endTime > config.upperTimeRange) {
            endTime = config.upperTimeRange;
        }
        endTime = (int) (endTime / config.everyNSeconds) * config.everyNSeconds;
        return endTime;
    }
}
