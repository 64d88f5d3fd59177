/*
 * Reads a binary transit-statistics layer from a DataInputStream through three nested
 * LayerDataReader versions. Each version reads keyword-delimited sections in a fixed order. Every
 * version starts with a "stopLoad" header carrying a count, followed by a "load" section nested as
 * line, then route, then stop, then boarding record. V2 and V3 add an "assignment" section of
 * time-keyed vehicle records and a "stop" section of per-vehicle stop visits, and V3 requires a
 * closing "EOF" marker. The stream is read strictly in sequence, so one skipped or extra read
 * shifts every later field and usually ends in a keyword mismatch or an EOFException from readUTF
 * or readInt.
 */
package com.welrania.via.extensions.transit.layers.transitStats;

import com.welrania.mistam.pt.analysis.TimeObjects;
import com.welrania.mistam.pt.analysis.VehicleAssignmentTracker.VehicleData;
import com.welrania.mistam.pt.analysis.VehicleAtStopTracker;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.TId;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.LayerDataReader;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Shown instances hold no state of their own; each reader receives one through its constructor and
 * keeps it in its layer field.
 */
public class TransitStatsIO {

    /**
     * Reverses the "facility^n" stop ids the readers build by cutting at the last '^', so "A^B^2"
     * gives "A^B". An id without '^' makes lastIndexOf return -1, and substring(0, -1) then throws
     * StringIndexOutOfBoundsException.
     */
    private static String getStopFacilityId(TId<TransitRouteStop> stopId) {
        String stopIdText = stopId.toString();
        int idx = stopIdText.lastIndexOf('^');
        return stopIdText.substring(0, idx);
    }

    /**
     * Reader for format version 1, which holds only the header and the load section and has no
     * closing marker.
     */
    private static class DataReader_V1 implements LayerDataReader {
        private final TransitStatsIO layer;

        public DataReader_V1(TransitStatsIO layer) {
            this.layer = layer;
        }

        /**
         * The body is empty, so any datasets passed in are ignored.
         */
        @Override
        public void setDataDependencies(Map<String, Dataset> dependencies) {

        }

        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {

            String key = StringCache.get(stream.readUTF());
            // A mismatch throws IllegalArgumentException after the string has been consumed, so
            // the stream is not rewound.
            if ("stopLoad".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream.");
            }

            // Get number of boarding locations
            int numBoardingLocations = stream.readInt();

            key = StringCache.get(stream.readUTF());
            if ("load".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream.");
            }

            // Read the whole data thing
            int size1 = stream.readInt();
            // Each level is prefixed by its element count, read with readInt. A count of zero
            // skips the inner loop and moves straight to the next sibling.
            for (int i1=0; i1<size1; i1++) {
                Id lineId = IdCache.get(stream.readUTF());
                int size2 = stream.readInt();
                for (int i2=0; i2<size2; i2++) {
                    Id routeId = IdCache.get(stream.readUTF());

                    int size3 = stream.readInt();

                    // The counter map is recreated per route, so occurrence numbers restart at 1
                    // for every route. Its no-entry value of 0 is what a lookup of an unseen
                    // facility returns.
                    TObjectIntHashMap<Id> stopCountsForRoute = new TObjectIntHashMap<>(100, 0.75f, 0);

                    for (int i3=0; i3<size3; i3++) {
                        Id stopFacId = IdCache.get(stream.readUTF());

                        // adjustOrPutValue stores 1 on first sight and otherwise adds 1, returning
                        // the new value. A route visiting facility S, then T, then S again gets
                        // counts 1, 1 and 2.
                        int count = stopCountsForRoute.adjustOrPutValue(stopFacId, 1, 1);

                        // The facility and its occurrence number are joined with '^'. For the
                        // route above this yields S^1, T^1 and S^2, which keeps repeated visits to
                        // one facility apart.
                        TId<TransitRouteStop> stopId = TId.create(stopFacId.toString() + "^" + count);

                        // Each boarding record holds an id, two optional times and two shorts, and
                        // is read in exactly that order.
                        int size4 = stream.readInt();
                        for (int i4=0; i4<size4; i4++) {
                            Id boarding = IdCache.get(stream.readUTF());
                            // The boolean says whether a double follows. When it is false, no
                            // bytes for the time are present, so the double must not be read.
                            if (stream.readBoolean()) {
                                double boardingTime = stream.readDouble();
                            }
                            if (stream.readBoolean()) {
                                double alightingTime = stream.readDouble();
                            }
                            // readShort is signed, so the stored values span -32768 to 32767
                            // before widening to int.
                            int occupancyAfter = stream.readShort();
                            int totalTravellers = stream.readShort();
                        }
                    }
                }
            }
        }
    }


    /**
     * Reader for format version 2, which adds an "assignment" section and a "stop" section after
     * the version 1 layout. It does not check for an end marker.
     */
    private static class DataReader_V2 implements LayerDataReader {
        private final TransitStatsIO layer;

        public DataReader_V2(TransitStatsIO layer) {
            this.layer = layer;
        }

        @Override
        public void setDataDependencies(Map<String, Dataset> dependencies) {

        }

        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {

            // The header and load section are read byte for byte as in DataReader_V1.
            String key = StringCache.get(stream.readUTF());
            if ("stopLoad".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream.");
            }

            // Get number of boarding locations
            int numBoardingLocations = stream.readInt();

            key = StringCache.get(stream.readUTF());
            if ("load".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream.");
            }

            // Read the whole data thing
            int size1 = stream.readInt();
            for (int i1=0; i1<size1; i1++) {
                Id lineId = IdCache.get(stream.readUTF());
                int size2 = stream.readInt();
                for (int i2=0; i2<size2; i2++) {
                    Id routeId = IdCache.get(stream.readUTF());

                    int size3 = stream.readInt();

                    TObjectIntHashMap<Id> stopCountsForRoute = new TObjectIntHashMap<>(100, 0.75f, 0);

                    for (int i3=0; i3<size3; i3++) {
                        Id stopFacId = IdCache.get(stream.readUTF());

                        int count = stopCountsForRoute.adjustOrPutValue(stopFacId, 1, 1);

                        TId<TransitRouteStop> stopId = TId.create(stopFacId.toString() + "^" + count);

                        int size4 = stream.readInt();
                        for (int i4=0; i4<size4; i4++) {
                            Id boarding = IdCache.get(stream.readUTF());
                            if (stream.readBoolean()) {
                                double boardingTime = stream.readDouble();
                            }
                            if (stream.readBoolean()) {
                                double alightingTime = stream.readDouble();
                            }
                            int occupancyAfter = stream.readShort();
                            int totalTravellers = stream.readShort();
                        }
                    }
                }
            }

            // The assignment section must come right after the last boarding record of the load
            // section.
            key = StringCache.get(stream.readUTF());
            if ("assignment".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream.");
            }

            // The two maps index the same VehicleData objects, one keyed by vehicle and one by
            // driver, each as a time-sorted TreeMap.
            Map<Id, NavigableMap<Double, VehicleData>> vehsData = new HashMap<>();
            Map<Id, NavigableMap<Double, VehicleData>> driverData = new HashMap<>();

            vehsData.clear();
            driverData.clear();

            int nOfVehicles = stream.readInt();
            for (int v = 0; v < nOfVehicles; v++) {
                // The id read from the stream is passed through Id.create and then IdCache.get.
                Id vehicleId = IdCache.get(Id.create(stream.readUTF()));
                // These start as null for each vehicle and keep the last value read, so an entry
                // whose flag is false inherits the driver or line of an earlier entry of the same
                // vehicle.
                Id driverId = null;
                Id lineId = null;
                NavigableMap<Double, VehicleData> vehData = new TreeMap<>();
                vehsData.put(vehicleId, vehData);

                int nOfEntries = stream.readInt();
                for (int e = 0; e < nOfEntries; e++) {
                    double time = stream.readDouble();
                    // Example: entries at t=10 with driver D and at t=20 with the flag false both
                    // carry D.
                    if (stream.readBoolean()) {
                        // Contains driver
                        driverId = IdCache.get(Id.create(stream.readUTF()));
                    }
                    if (stream.readBoolean()) {
                        // contains line data
                        lineId = IdCache.get(Id.create(stream.readUTF()));

                    }
                    // The route and departure ids have no flag and are read for every entry.
                    Id routeId = IdCache.get(Id.create(stream.readUTF()));
                    Id departureId = IdCache.get(Id.create(stream.readUTF()));
                    // The last argument is always Double.NaN in this reader.
                    VehicleData data = new VehicleData(vehicleId, driverId, lineId, routeId, departureId,Double.NaN);
                    // If two entries of one vehicle share a time, the later put replaces the
                    // earlier one in vehData.
                    vehData.put(time, data);

                    // When no driver has been read yet, driverId is null. HashMap accepts a null
                    // key, so those entries are grouped under null.
                    NavigableMap<Double, VehicleData> map = driverData.computeIfAbsent(driverId, k -> new TreeMap<>());
                    map.put(time, data);

                }
            }


            key = StringCache.get(stream.readUTF());
            if ("stop".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream.");
            }

            // The stop section is read as a separate per-vehicle timeline; its vehicle count is
            // read independently of the assignment count.
            Map<Id, TimeObjects<Id>> tracker = new HashMap<>();
            Map<Id, TimeObjects<VehicleAtStopTracker.StopInfo>> aoTracker = new HashMap<>();

            tracker.clear();
            aoTracker.clear();

            int nOfVehicles1 = stream.readInt();
            for (int v = 0; v < nOfVehicles1; v++) {
                Id vehicleId = IdCache.get(Id.create(stream.readUTF()));
                TimeObjects<Id> map = new TimeObjects<>();
                TimeObjects<VehicleAtStopTracker.StopInfo> aoMap = new TimeObjects<>();
                tracker.put(vehicleId, map);
                aoTracker.put(vehicleId, aoMap);

                int nOfEntries = stream.readInt();

                // This counter is scoped to one vehicle's whole timeline rather than to a route,
                // so numbering runs across all entries of that vehicle.
                TObjectIntHashMap<Id> stopCountsForRoute = new TObjectIntHashMap<>(100, 0.75f, 0);

                for (int e = 0; e < nOfEntries; e++) {
                    double time = stream.readDouble();
                    if (stream.readBoolean()) {
                        // It's at a stop
                        Id stopId = IdCache.get(Id.create(stream.readUTF()));
                        map.put(time, stopId);

                        // Example: a vehicle at stop X at t=5 and again at t=50 gets StopInfo
                        // counts 1 and 2.
                        int newCount = stopCountsForRoute.adjustOrPutValue(stopId, 1, 1);

                        aoMap.put(time, new VehicleAtStopTracker.StopInfo(stopId, newCount));

                    } else {
                        // A false flag means no stop id follows. A null value is stored at that
                        // time, and no StopInfo is added to aoMap.
                        map.put(time, null);
                    }
                }
            }
        }

    }

    /**
     * Reader for format version 3, which has the version 2 layout followed by a closing marker.
     */
    private static class DataReader_V3 implements LayerDataReader {
        private final TransitStatsIO layer;

        public DataReader_V3(TransitStatsIO layer) {
            this.layer = layer;
        }

        @Override
        public void setDataDependencies(Map<String, Dataset> dependencies) {

        }

        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {

            String key = StringCache.get(stream.readUTF());
            if ("stopLoad".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream.");
            }

            // Get number of boarding locations
            int numBoardingLocations = stream.readInt();

            key = StringCache.get(stream.readUTF());
            if ("load".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream.");
            }

            Map<Id, Integer> stopsLabels = new HashMap<>();

            // Read the whole data thing
            int size1 = stream.readInt();
            for (int i1=0; i1<size1; i1++) {
                Id lineId = IdCache.get(stream.readUTF());
                int size2 = stream.readInt();
                for (int i2=0; i2<size2; i2++) {
                    Id routeId = IdCache.get(stream.readUTF());

                    int size3 = stream.readInt();

                    TObjectIntHashMap<Id> stopCountsForRoute = new TObjectIntHashMap<>(100, 0.75f, 0);

                    for (int i3=0; i3<size3; i3++) {
                        Id stopFacId = IdCache.get(stream.readUTF());

                        int count = stopCountsForRoute.adjustOrPutValue(stopFacId, 1, 1);

                        TId<TransitRouteStop> stopId = TId.create(stopFacId.toString() + "^" + count);

                        int size4 = stream.readInt();
                        for (int i4=0; i4<size4; i4++) {
                            Id boarding = IdCache.get(stream.readUTF());
                            if (stream.readBoolean()) {
                                double boardingTime = stream.readDouble();
                            }
                            if (stream.readBoolean()) {
                                double alightingTime = stream.readDouble();
                            }
                            // Same short fields as in the older readers, here widened to double.
                            double occupancyAfter = stream.readShort();
                            double totalTravellers = stream.readShort();

                        }
                    }
                }
            }

            // The assignment and stop sections below match DataReader_V2 in layout and in how
            // carried-over ids and stop counts are built.
            key = StringCache.get(stream.readUTF());
            if ("assignment".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream.");
            }

            Map<Id, NavigableMap<Double, VehicleData>> vehsData = new HashMap<>();
            Map<Id, NavigableMap<Double, VehicleData>> driverData = new HashMap<>();

            vehsData.clear();
            driverData.clear();

            int nOfVehicles = stream.readInt();
            for (int v = 0; v < nOfVehicles; v++) {
                Id vehicleId = IdCache.get(Id.create(stream.readUTF()));
                Id driverId = null;
                Id lineId = null;
                NavigableMap<Double, VehicleData> vehData = new TreeMap<>();
                vehsData.put(vehicleId, vehData);

                int nOfEntries = stream.readInt();
                for (int e = 0; e < nOfEntries; e++) {
                    double time = stream.readDouble();
                    if (stream.readBoolean()) {
                        // Contains driver
                        driverId = IdCache.get(Id.create(stream.readUTF()));
                    }
                    if (stream.readBoolean()) {
                        // contains line data
                        lineId = IdCache.get(Id.create(stream.readUTF()));

                    }
                    Id routeId = IdCache.get(Id.create(stream.readUTF()));
                    Id departureId = IdCache.get(Id.create(stream.readUTF()));
                    VehicleData data = new VehicleData(vehicleId, driverId, lineId, routeId, departureId,Double.NaN);
                    vehData.put(time, data);

                    NavigableMap<Double, VehicleData> map = driverData.computeIfAbsent(driverId, k -> new TreeMap<>());
                    map.put(time, data);

                }
            }


            key = StringCache.get(stream.readUTF());
            if ("stop".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream.");
            }

            Map<Id, TimeObjects<Id>> tracker = new HashMap<>();
            Map<Id, TimeObjects<VehicleAtStopTracker.StopInfo>> aoTracker = new HashMap<>();

            tracker.clear();
            aoTracker.clear();

            int nOfVehicles1 = stream.readInt();
            for (int v = 0; v < nOfVehicles1; v++) {
                Id vehicleId = IdCache.get(Id.create(stream.readUTF()));
                TimeObjects<Id> map = new TimeObjects<>();
                TimeObjects<VehicleAtStopTracker.StopInfo> aoMap = new TimeObjects<>();
                tracker.put(vehicleId, map);
                aoTracker.put(vehicleId, aoMap);

                int nOfEntries = stream.readInt();

                TObjectIntHashMap<Id> stopCountsForRoute = new TObjectIntHashMap<>(100, 0.75f, 0);

                for (int e = 0; e < nOfEntries; e++) {
                    double time = stream.readDouble();
                    if (stream.readBoolean()) {
                        // It's at a stop
                        Id stopId = IdCache.get(Id.create(stream.readUTF()));
                        map.put(time, stopId);

                        int newCount = stopCountsForRoute.adjustOrPutValue(stopId, 1, 1);

                        aoMap.put(time, new VehicleAtStopTracker.StopInfo(stopId, newCount));

                    } else {
                        map.put(time, null);
                    }
                }
            }

            // After the stop section, an optional "transittrips" keyword may appear. When it does,
            // the next string is read as the candidate end marker; no other data is read between
            // the two.
            key = StringCache.get(stream.readUTF());
            if ("transittrips".equals(key)) {
                key = StringCache.get(stream.readUTF());
            }
            // Any other string, including a second keyword where the end marker should be, throws
            // IllegalArgumentException, and the message includes the string that was read.
            if ("EOF".equals(key) == false) {
                throw new IllegalArgumentException("did not find expected keyword in data stream, got: "+key);
            }
        }

    }

}
