/*
 * Builds a vehicle load chart and table for one or more transit lines and routes.
 * fillChartAndTable turns per-departure, per-stop passenger counts into one chart series and one
 * table column per departure, and adds flat capacity series. While filling, it adds the load
 * carried between each pair of consecutive stops into relationData, which resetRelationData must
 * first seed with the relation ids to track. updateAttributes then copies those sums into the
 * single numeric relation attribute that getRelationAttributes returns.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.UniqueValue;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayRelationData;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitRelationAttribute;

import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public class VehicleLoadChart extends AbstractVehicleLoadChart {

    /**
     * Summed load per stop-to-stop relation id over all departures filled since the last reset;
     * resetRelationData replaces the map rather than clearing it.
     */
    private TObjectDoubleMap<Id> relationData = new TObjectDoubleHashMap<>();
    private final NumericTransitRelationAttribute vehicleLoadAttribute;

    @Deprecated
    public VehicleLoadChart(Transit transit, TransitLine transitLine, TransitRoute transitRoute, Vehicles vehicles) {
        super(transit,transitLine,transitRoute, vehicles);

        // Each chart gets its own attribute under a random UUID; getName returns a constant, so
        // calling it before construction finishes does not depend on any field of this class.
        vehicleLoadAttribute = new NumericTransitRelationAttribute(builtinAttributesFactory,
                UUID.randomUUID().toString(), getName());
    }

    public VehicleLoadChart(Transit transit, Vehicles vehicles, AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data) {
        super(transit, vehicles, displaySettingsData, data);
        vehicleLoadAttribute = new NumericTransitRelationAttribute(builtinAttributesFactory,
                UUID.randomUUID().toString(), getName());
    }

    @Override
    public String getName() {
        return "Vehicle Load";
    }

    @Override
    <S, T> void fillChartAndTable(Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>>> passengerCounts,
                                  List<S> stops, List<DepartureData> list, Function<S, T> stopIdProvider,
                                  Set<Integer> vehCapacities) {

        // Reset chart data
        while (chartData.getColumnCount() > 0) {
            chartData.removeColumn(0);
        }
        while (chartData.getRowCount() > 0) {
            chartData.removeRow(0);
        }

        // Reset table data
        dataTableModel.resizeTable(stops.size(), list.size() + 2);
        // Rows are stops; the first two columns are stop name and stop ID and each departure adds
        // one more, so 3 departures give 5 columns, which is why depCnt starts at 2.
        dataTable.getColumnModel().getColumn(0).setHeaderValue("Stop Name");
        dataTable.getColumnModel().getColumn(1).setHeaderValue("Stop ID");

        // fill chart and table data
        int depCnt = 2; // the counter for the departures in table and chart
        // More than one line key in passengerCounts adds the line id to every header and series
        // name.
        final boolean hasMultipleTransitLines = passengerCounts.size() > 1;
        // Reads the first line's route map only when there is a line; with several lines, route
        // labels are always added too.
        final boolean hasMultipleTransitRoutes = hasMultipleTransitLines
                || (!passengerCounts.isEmpty() && passengerCounts.values().iterator().next().size() > 1);
        for (DepartureData data : list) {
            // Start with the column headers
            String header = Time.writeTime(data.departure.getDepartureTime());
            // Table headers use writeTime's default format, while chart series names below use
            // HH_MM with ':'.
            if (hasMultipleTransitLines) {
                header = header + " / " + data.transitLineId.toString();
            }
            if (hasMultipleTransitRoutes) {
                header = header + " / " + data.transitRouteId.toString();
            }
            dataTable.getColumnModel().getColumn(depCnt).setHeaderValue(header);

            final Id depId = data.departure.getId();

            String departureTime = Time.writeTime(data.departure.getDepartureTime(), Time.TimeFormat.HH_MM, ':');

            String name = departureTime;
            if (hasMultipleTransitLines) {
                name = name + " / " + data.transitLineId.toString();
            }
            if (hasMultipleTransitRoutes) {
                name = name + " / " + data.transitRouteId.toString();
            }
            // Each departure in list needs an entry under its line and route, since the three
            // lookups are chained without checks.
            final Object2IntOpenHashMap<T> counts = passengerCounts.get(data.transitLineId).get(data.transitRouteId)
                    .get(depId);
            // Series key built from the HH:MM time plus the line and route ids, paired with the
            // readable name built above.
            final UniqueValue<?> rowKey = new UniqueValue<>(
                    departureTime + data.transitLineId.toString() + data.transitRouteId.toString(), name);
            int passengers = 0;
            int stopCnt = 0;
            // fill chart and table data for each row (departure x stop)
            T previousStopId = null;
            for (S stop : stops) {
                T stopId = stopIdProvider.apply(stop);

                // The load leaving the previous stop is credited to the relation from it to this
                // stop; the first stop has no predecessor. For stops A, B, C with counts 5, 8, 0,
                // relation A-B gains 5 and B-C gains 8, summed over departures. Trove's
                // adjustValue changes only ids already seeded by resetRelationData and ignores all
                // others.
                if (previousStopId != null) {
                    
                    relationData.adjustValue(DisplayRelationData.createId(previousStopId, stopId), passengers);
                }
                previousStopId = stopId;
                
                // A stop missing from counts yields the map's default return value, 0 unless it
                // was changed.
                passengers = counts.getInt(stopId);
                // categories is indexed by stop position, so it needs at least stops.size()
                // entries.
                chartData.addValue(passengers, rowKey, categories[stopCnt]);

                dataTableModel.setValueAt(passengers, stopCnt, depCnt);
                stopCnt++;
            }
            depCnt++; // go to next column for new departure
        }

        // Capacities are numbered in the set's iteration order only when there are several: two
        // become Capacity 1 and Capacity 2, a single one is just Capacity, and an empty set adds
        // no series.
        final Function<Integer, String> capNameProvider = vehCapacities.size() > 1
                ? i -> "Capacity " + i
                : i -> "Capacity";

        int capCount = 1;
        for (Integer capacity : vehCapacities) {
            String capName = capNameProvider.apply(capCount);
            for (int stopCnt = 0; stopCnt < stops.size(); stopCnt++) {
                // Each capacity is a flat series with the same value at every stop.
                chartData.addValue(capacity, capName, categories[stopCnt]);
            }
            capCount++;
        }
    }

   
    @Override
    public List<NumericTransitRelationAttribute> getRelationAttributes() {
        return Collections.singletonList(vehicleLoadAttribute);
    }

    @Override
    public void resetRelationData(Set<Id> relationIds) {
        // A fresh map holding each given id at 0.0 replaces the old one, dropping sums and ids
        // from earlier fills.
        TObjectDoubleMap<Id> relationData = new TObjectDoubleHashMap<Id>();
        for (Id id: relationIds) {
            relationData.adjustOrPutValue(id, 0.0, 0.0);
        }
        this.relationData = relationData;
        
        
    }

    @Override
    protected void updateAttributes() {
        // updateData clears the attribute's own map and copies these sums in, so the attribute
        // keeps this snapshot until the next call.
        vehicleLoadAttribute.updateData(relationData);        
    }
    

}
