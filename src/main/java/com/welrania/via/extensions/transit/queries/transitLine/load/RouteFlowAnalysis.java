/*
 * Counts transit legs between boarding and leaving stops into a from/to matrix, shows that matrix
 * on a matrix linear flow chart, copies it into a read-only table, and tallies the same counts per
 * stop relation for a numeric relation attribute. A constructor picks either one given route or
 * the routes and stop areas from display settings, and the matching init method sets the chart
 * title and labels. Each update call first chooses between the single-route path (route stop
 * indices, legs matched by line, route and departure) and the multi-route path (facility indices,
 * departures grouped as line, route, departure ids). It then pushes the accumulated relation
 * counts into the attribute. The table is built from the chart's labels and subtitle, so the chart
 * is always filled before the table.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.scharts.api.SChart;
import com.welrania.scharts.matrixflow.MatrixLinearFlowChart;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.TId;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.vehicles.Vehicle;
import com.welrania.via.data.vehicles.VehicleType;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisDataUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayRelationData;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitRelationAttribute;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.RelationAttributeProvider;

import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.JFreeChart;

/**
 * Transit Line Analyses Implementation for Route Flows
 * <br>
 * A Matrix Flow Chart showing the passenger flow along the stop locations.
 * The analysis considers the selected route(s) and the aggregated over some departures.
 * <br>
 * Supports either a single selected route or multiple ones provided
 * through the queries settings, as well as stop areas.
 */
public class RouteFlowAnalysis implements TransitRouteAnalysis, RelationAttributeProvider {
    /**
     * Scenario data scanned on every update: its assignments select departures and vehicles, and
     * its legs are counted into flows.
     */
    private final Transit transit;
    /**
     * Null for the deprecated constructor; otherwise the source of the stop-area switch, the
     * provider and the area list read by initMultipleRoutes.
     */
    private final AbstractDisplaySettingsData displaySettingsData;
    /**
     * Holds the selected routes; the single-route path uses only the first selected route.
     */
    private final TransitRouteAnalysisData data;

    // display
    private final MatrixLinearFlowChart chart;
    /**
     * Set only by the deprecated constructor and used to look up a vehicle's capacity for a single
     * departure; left null otherwise, so no capacity maximum is applied.
     */
    private final Vehicles vehicles;
    /**
     * Created lazily by getChartSettings and reused afterwards.
     */
    private RouteFlowAnalysisSettings settings = null;
    private final JTable table;
    /**
     * Null in the deprecated constructor; otherwise cleared and refilled on each
     * initMultipleRoutes call.
     */
    private final List<StopArea> transitStopAreas;
    private final List<TransitStopFacility> transitStopFacilities;
    /**
     * The gradient colours are kept in fields so setUseColors(true) can restore them after a flat
     * colour was set.
     */
    private Color fromColor = new Color(0xff3300);
    private Color peakColor = new Color(0xf7f7f7);
    private Color toColor = new Color(0x3399ff);
    /**
     * Matrix size for the multi-route path, set from the area or facility count in
     * initMultipleRoutes; stays 0 in the deprecated constructor.
     */
    private int stopCount;
    /**
     * Set from display settings in initMultipleRoutes; when true, the single-route path is never
     * taken.
     */
    private boolean useStopAreas;
    private StopAreaProvider stopAreaProvider;

    // data
    private TObjectDoubleMap<Id> relationData = new TObjectDoubleHashMap<>();
    private final BuiltinAttributesFactory builtinAttributesFactory = new BuiltinAttributesFactory();
    /**
     * Published through getRelationAttributes and refreshed from relationData after every update.
     */
    private final NumericTransitRelationAttribute routeFlowAttribute;


    /**
     * Constructor for Single route analysis
     *
     * @param transitLine The selected transid line
     * @param transitRoute The selected transit route
     * @param vehicles A list of all vehicles
     * @param transit The Transit data
     */
    @Deprecated
    public RouteFlowAnalysis(TransitLine transitLine, TransitRoute transitRoute, Vehicles vehicles, Transit transit) {
        this.vehicles = vehicles;
        this.transit = transit;
        this.displaySettingsData = null;
        // Wraps the one line and route so the shared single-route code can read them back as the
        // first selected route.
        this.data = TransitRouteAnalysisDataUtils.buildTransitRouteAnalysisData(transitLine, transitRoute);
        this.useStopAreas = false;
        this.stopAreaProvider = null;
        this.transitStopAreas = null;
        this.transitStopFacilities = null;
        this.stopCount = 0;

        // The attribute id is a fresh random UUID, so each analysis instance gets a distinct
        // attribute; getName supplies its display name.
        routeFlowAttribute = new NumericTransitRelationAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), getName());

        chart = new MatrixLinearFlowChart();
        // Both constructors apply the same chart styling before their init method sets the title
        // and labels.
        chart.setArcGradient(fromColor, peakColor, toColor);
        chart.setOverlapping(false);
        chart.setInsets(40,20);
        initSingleRoute();

        // The model starts empty; updateTable casts it to DefaultTableModel and resizes it on each
        // update.
        table = new JTable(new CustomTableModel(0, 0).makeReadOnly());
    }

    /**
     * Generic constructor
     *
     * @param transit The global transit data
     * @param displaySettingsData The transit transitRouteAnalysisData display data
     * @param data The transitRouteAnalysisData on the transit's routes and associated analyses
     */
    public RouteFlowAnalysis(Transit transit, AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data) {
        this.transit = transit;
        this.displaySettingsData = displaySettingsData;
        this.data = data;
        this.vehicles = null;
        // stopAreaProvider is not yet assigned here; initMultipleRoutes overwrites both fields
        // from the display settings.
        this.useStopAreas = stopAreaProvider != null;
        this.transitStopAreas = new ArrayList<>();
        this.transitStopFacilities = new ArrayList<>();

        routeFlowAttribute = new NumericTransitRelationAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), getName());

        chart = new MatrixLinearFlowChart();
        chart.setArcGradient(fromColor, peakColor, toColor);
        chart.setOverlapping(false);
        chart.setInsets(40,20);
        initMultipleRoutes();

        table = new JTable(new CustomTableModel(0, 0).makeReadOnly());
    }

    private void initSingleRoute() {
        // Labels come one per route stop, in stop order, which is the same order getStopIndices
        // uses for matrix indices.
        final TransitRouteAnalysisData.AnalyzedTransitRoute analyzedTransitRoute = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).get(0);

        chart.setTitle(analyzedTransitRoute.transitLine.getId() + " / "+ analyzedTransitRoute.transitRoute.getId());
        // shows stop facility names or IDs as labels
        initChartLabels(analyzedTransitRoute.transitRoute.getStops(),
                stop -> stop.getStopFacility().getName(), stop -> stop.getStopFacility().getId().toString());
    }

    private void initMultipleRoutes() {
        // Re-reads the stop-area switch on every call, so a change in the display settings takes
        // effect on the next update.
        this.useStopAreas = displaySettingsData.useStopAreas();
        this.stopAreaProvider = useStopAreas ? displaySettingsData.getStopAreaProvider() : null;

        chart.setTitle("Multiple Transit Routes");

        // Both lists are cleared before refilling, so repeated calls do not duplicate entries.
        this.transitStopAreas.clear();
        this.transitStopFacilities.clear();
        // Facilities are collected even when stop areas are used, because updateMultipleRoutes
        // passes them to getStopIndices.
        this.transitStopFacilities.addAll(TransitRouteAnalysisDataUtils.getSelectedStopFacilities(data));
        if (useStopAreas) {
            this.transitStopAreas.addAll(displaySettingsData.getStopAreas());

            // shows stop area names or IDs as labels
            initChartLabels(transitStopAreas, (stopArea) -> stopArea.getName(), stopArea -> stopArea.getId().toString());
            // stopCount must match the label count, since calculateFlowsMultipleRoutes sizes the
            // matrix from it.
            this.stopCount = this.transitStopAreas.size();
        } else {
            initChartLabels(transitStopFacilities, (stop) -> stop.getName(), stop -> stop.getId().toString());
            this.stopCount = this.transitStopFacilities.size();
        }
    }

    /**
     * Builds parallel label and sub-label arrays in list order, so label i names matrix row and
     * column i.
     */
    private <A> void initChartLabels(List<A> list, Function<A, String> labelCreator, Function<A, String> subLabelCreator) {
        final String[] labels = new String[list.size()];
        final String[] sublabels = new String[list.size()];

        int cnt = 0;
        for(A item : list) {
            labels[cnt] = labelCreator.apply(item);
            sublabels[cnt] = subLabelCreator.apply(item);
            // An item with a null or empty name shows its id as the label and gets an empty
            // sub-label; for example, name "" and id "S7" give label "S7" and sub-label "".
            if(labels[cnt] == null || labels[cnt].isEmpty()) {
                labels[cnt] = sublabels[cnt];
                sublabels[cnt] = "";
            }
            cnt++;
        }

        chart.setLabels(labels);
        chart.setSublabels(sublabels);
    }

    @Override
    public String getName() {
        return "Route Flows";
    }

    @Override
    public JFreeChart getChart() {
        // No JFreeChart is produced; the chart is exposed through getSChart.
        return null;
    }

    @Override
    public SChart getSChart() {
        return chart;
    }

    @Override
    public JPanel getChartSettings() {
        // Built once and cached, so the same settings panel is returned on every call.
        if(settings == null) {
            settings = new RouteFlowAnalysisSettings(this, chart);
        }
        return settings;
    }

    @Override
    public JTable getDataTable() {
        return table;
    }

    @Override
    public JPanel getTableSettings() {
        return null;
    }

    /**
     * Updates the matrix flow chart data for the selected departures within a certain time range
     * @param startTime the start time of the analysis period
     * @param stopTime the end time of the analysis period
     */
    @Override
    public void update(double startTime, double stopTime) {
        // Stop areas force the multi-route path even when only one route is selected.
        final boolean useSingleRouteAnalysis = !useStopAreas && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data);
        if(useSingleRouteAnalysis) {
            updateSingleRoute(startTime, stopTime);
        } else {
            updateMultipleRoutes(startTime, stopTime);
        }
        // Runs after either path, so the attribute sees the leg counts just added.
        routeFlowAttribute.updateData(relationData);
    }

    private void updateSingleRoute(double startTime, double stopTime) {
        final TransitRouteAnalysisData.AnalyzedTransitRoute analyzedTransitRoute = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).get(0);
        // Resets the title and labels from the route, because updateTable later reads them from
        // the chart.
        initSingleRoute();

        final Id transitLineId = analyzedTransitRoute.transitLine.getId();
        final Id transitRouteId = analyzedTransitRoute.transitRoute.getId();

        // departure ids that match the selected line and route
        final Set<Id> validDepartureIds = new HashSet<>();
        for(Entry<Id, List<TransitAssignment>> e: transit.getTransitAssignmentsPerVehicle().entrySet()) {
            final List<TransitAssignment> assignments = e.getValue();
            for(TransitAssignment assignment: assignments) {
                // Keeps assignments of the selected line and route whose departure time lies in
                // the half-open window [startTime, stopTime); a departure exactly at stopTime is
                // left out.
                if(transitLineId.equals(assignment.lineId) && transitRouteId.equals(assignment.routeId)
                        && assignment.departureTime >= startTime && assignment.departureTime < stopTime) {
                    // A set, so a departure id listed under several vehicles is counted once in
                    // the subtitle.
                    validDepartureIds.add(assignment.departureId);
                }
            }
        }

        final Object2IntOpenHashMap<TId<TransitRouteStop>> stopIndices = getStopIndices(analyzedTransitRoute.transitRoute);

        // compute flows
        double[][] flows = calculateFlowsSingleRoute(analyzedTransitRoute.transitLine, analyzedTransitRoute.transitRoute, validDepartureIds, stopIndices);

        // compute coordinates
        final Coord[] coordinates = new Coord[stopIndices.size()];
        analyzedTransitRoute.transitRoute.getStops().stream().forEach((stop) -> {
            int index = stopIndices.getInt(stop.getRouteStopId());
            coordinates[index] = stop.getStopFacility().getCoord();
        });

        // Resets the custom maximum to NaN, replacing any vehicle capacity set by a
        // single-departure update.
        chart.setCustomMaxValue(Double.NaN);
        int cnt = validDepartureIds.size();
        // Pluralises the count: 1 gives "1 departure", 4 gives "4 departures".
        chart.setSubtitle(cnt + " departure" + (cnt == 1? "":"s")
                + " between "  + Time.writeTime(startTime) + " and " + Time.writeTime(stopTime));
        chart.setData(flows);
        updateTable(flows, transitLineId.toString(), transitRouteId.toString());
    }

    /**
     * Updates the matrix flow chart data for the selected departure
     * @param transitLine the selected line
     * @param transitRoute the selected route
     * @param d the departure to be shown
     */
    private void updateSingleRoute(TransitLine transitLine, TransitRoute transitRoute, Departure d) {
        initSingleRoute();

        final Id transitLineId = transitLine.getId();
        final Id transitRouteId = transitRoute.getId();
        final Id departureId = d.getId();

        final Object2IntOpenHashMap<TId<TransitRouteStop>> stopIndices = getStopIndices(transitRoute);
        // Reuses the flow calculation with a one-element departure set.
        double[][] flows = calculateFlowsSingleRoute(transitLine, transitRoute, Collections.singleton(d.getId()), stopIndices);

        final Coord[] coordinates = new Coord[stopIndices.size()];
        transitRoute.getStops().stream().forEach((stop) -> {
            int index = stopIndices.getInt(stop.getRouteStopId());
            coordinates[index] = stop.getStopFacility().getCoord();
        });

        // set custom max value to the number of seats+standing room of the vehicle used
        Id vehicleId = null;
        // Finds the vehicle serving this departure. break leaves only the inner loop, so the scan
        // continues over the remaining vehicles' lists, and a later match would replace the
        // vehicle id.
        for(Entry<Id, List<TransitAssignment>> e: transit.getTransitAssignmentsPerVehicle().entrySet()) {
            final List<TransitAssignment> assignments = e.getValue();
            for(TransitAssignment assignment: assignments) {
                if(transitLineId.equals(assignment.lineId)  && transitRouteId.equals(assignment.routeId) && departureId.equals(assignment.departureId)) {
                    vehicleId = assignment.vehicleId;
                    break;
                }
            }
        }
        if(vehicleId != null) {
            // vehicles is null unless the deprecated constructor was used; in that case no
            // capacity is set.
            final Vehicle vehicle = vehicles == null?null: vehicles.getVehicle(vehicleId);
            if(vehicle != null && vehicle.getVehicleType() != null) {
                final VehicleType vt = vehicle.getVehicleType();
                // The chart maximum becomes the vehicle's total capacity; for example, 40 seats
                // plus 60 standing places give 100.
                chart.setCustomMaxValue(vt.getSeats() + vt.getStandingRoom());
            }
        }
        chart.setSubtitle("Departure at " + Time.writeTime(d.getDepartureTime()));

        chart.setData(flows);
        updateTable(flows, transitLineId.toString(), transitRouteId.toString());
    }

    /**
     * Numbers route stops 0, 1, 2, ... in stop order. A repeated route stop id keeps the index of
     * its first occurrence, so the map size equals the count of distinct ids.
     */
    private Object2IntOpenHashMap<TId<TransitRouteStop>> getStopIndices(TransitRoute transitRoute) {
        final Object2IntOpenHashMap<TId<TransitRouteStop>> stopIndices = new Object2IntOpenHashMap<>();
        for(TransitRouteStop stop: transitRoute.getStops()) {
            TId<TransitRouteStop> id = stop.getRouteStopId();
            if(!stopIndices.containsKey(id)) {
                int cnt = stopIndices.size();
                stopIndices.put(id, cnt);
            }
        }
        return stopIndices;
    }

    private double[][] calculateFlowsSingleRoute(TransitLine transitLine, TransitRoute transitRoute, Set<Id> departureIds, Object2IntOpenHashMap<TId<TransitRouteStop>> stopIndices) {
        final int stopCount = transitRoute.getStops().size();
        // Rows are boarding indices and columns are leaving indices from getStopIndices; for
        // example, a route with 4 stops gives a 3 by 4 matrix.
        final double[][] flows = new double[stopCount - 1][stopCount]; // last stop is not a boarding stop

        final Id transitLineId = transitLine.getId();
        final Id transitRouteId = transitRoute.getId();

        for(final Entry<Id, List<TransitLeg>> e: transit.getTransitLegs().entrySet()) {
            for(final TransitLeg leg: e.getValue()) {
                // Each leg that matches the line, the route and one of the chosen departures adds
                // 1 to its boarding/leaving cell, so cells count legs.
                if(transitLineId.equals(leg.lineId) && transitRouteId.equals( leg.routeId)
                        && departureIds.contains(leg.departureId)) {
                    // there is at least one passenger on this departure on this link
                    final int enterIdx = stopIndices.getInt(leg.boardingStopId);
                    final int leaveIdx = stopIndices.getInt(leg.leavingStopId);
                    flows[enterIdx][leaveIdx]++;
                    // Keyed by route stop ids here, while the multi-route path keys by stop
                    // facility ids.
                    relationData.adjustValue(DisplayRelationData.createId(leg.boardingStopId, leg.leavingStopId), 1.0);
                }
            }
        }
        return flows;
    }


    /**
     * Updates the matrix flow chart data for a certain departure
     *
     * @param l The selected line
     * @param r The selected route
     * @param d The departure to be shown
     */
    private void updateMultipleRoutes(TransitLine l, TransitRoute r, Departure d) {
        // Wraps the one departure in the line, route and departure-id map shape that the shared
        // multi-route method expects.
        final Map<Id, Map<Id, Set<Id>>> departures = Collections.singletonMap(l.getId(), Collections.singletonMap(r.getId(), Collections.singleton(d.getId())));
        final String subtitle = "Departure at " + Time.writeTime(d.getDepartureTime());

        updateMultipleRoutes(departures, subtitle);
    }

    /**
     * Updates the matrix flow chart data for the selected departures within a certain time range
     * @param startTime the start time of the analysis period
     * @param stopTime the end time of the analysis period
     */
    private void updateMultipleRoutes(double startTime, double stopTime) {
        final Map<Id, Map<Id, Set<Id>>> departures = TransitRouteAnalysisDataUtils.getDepartures(data, transit, startTime, stopTime);
        // Counts departure ids over all lines and routes; for example, route R1 with 2 departures
        // and route R2 with 1 give 3.
        final long cnt = departures.values().stream().flatMap(map->map.values().stream()).flatMap(set->set.stream()).count();
        final String subtitle = cnt + " departure" + (cnt == 1? "":"s") + " between "  + Time.writeTime(startTime) + " and " + Time.writeTime(stopTime);

        updateMultipleRoutes(departures, subtitle);
    }

    /**
     * Re-running initMultipleRoutes first refreshes stopCount, the labels and the facility list,
     * which the index lookup, the matrix size and the table below all depend on.
     */
    private void updateMultipleRoutes(Map<Id, Map<Id, Set<Id>>> departures, String subtitle) {
        // reset chart
        initMultipleRoutes();

        // Maps stop facility ids to matrix indices; the provider passed here is null unless stop
        // areas are on.
        final Object2IntOpenHashMap<Id> stopIndices = TransitRouteAnalysisDataUtils.getStopIndices(data, transitStopFacilities, stopAreaProvider);

        // compute flows
        double[][] flows = calculateFlowsMultipleRoutes(departures, stopIndices);

        // compute coordinates
        final Coord[] coordinates = new Coord[stopIndices.size()];
        transitStopFacilities.stream().forEach((stop) -> {
            int index = stopIndices.getInt(stop.getId());
            coordinates[index] = stop.getCoord();
        });

        // The multi-route path sets no vehicle capacity, so any custom maximum is cleared.
        chart.setCustomMaxValue(Double.NaN);
        chart.setSubtitle(subtitle);
        chart.setData(flows);
        updateTable(flows, TransitRouteAnalysisDataUtils.getTransitLineLabel(data), TransitRouteAnalysisDataUtils.getTransitRoutesLabel(data));
    }

    /**
     * Builds a stopCount by stopCount matrix, so every index in stopIndices must be below
     * stopCount.
     */
    private double[][] calculateFlowsMultipleRoutes(Map<Id, Map<Id, Set<Id>>> departures, Object2IntOpenHashMap<Id> stopIndices) {
        // if no stops are available, don't create any flows
        if(stopCount == 0) {
            // An empty matrix makes updateTable use zero stop columns.
            return new double[0][0];
        }

        // calculate stop flows matrix
        final double[][] flows = new double[stopCount][stopCount];

        // The empty fallbacks let the nested lookup skip legs of unselected lines or routes
        // without null checks.
        final Map<Id, Set<Id>> emptyMap = new HashMap<>();
        final Set<Id> emptySet = new HashSet<>();

        for(final Entry<Id, List<TransitLeg>> e: transit.getTransitLegs().entrySet()) {
            for(final TransitLeg leg: e.getValue()) {
                if(departures.getOrDefault(leg.lineId, emptyMap).getOrDefault(leg.routeId, emptySet).contains(leg.departureId)) {
                    // there is at least one passenger on this departure on this trip
                    final int enterIdx = stopIndices.getOrDefault(leg.getBoardingStopFacilityId(transit), -1);
                    final int leaveIdx = stopIndices.getOrDefault(leg.getLeavingStopFacilityId(transit), -1);
                    // Legs whose boarding or leaving facility has no index (-1) are skipped rather
                    // than counted.
                    if(enterIdx >= 0 && leaveIdx >= 0) {
                        flows[enterIdx][leaveIdx]++;
                        // Keys by the same facility ids that were used for the matrix lookup.
                        relationData.adjustValue(DisplayRelationData.createId(leg.getBoardingStopFacilityId(transit), leg.getLeavingStopFacilityId(transit)), 1.0);
                    }
                }
            }
        }
        return flows;
    }

    @Override
    public void update(TransitLine l, TransitRoute r, Departure d) {
        // Same path choice as the time-range update, applied to one departure.
        final boolean useSingleRouteAnalysis = !useStopAreas && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data);
        if(useSingleRouteAnalysis) {
            updateSingleRoute(l, r, d);
        } else {
            updateMultipleRoutes(l, r, d);
        }
        routeFlowAttribute.updateData(relationData);
    }

    private void updateTable(double[][] flows, String lineId, String routeId) {
        // The column count comes from the row length, because single-route matrices have one row
        // fewer than columns; an empty matrix gives zero.
        final int stopCount = flows.length == 0 ? 0 : flows[0].length;
        final DefaultTableModel model = (DefaultTableModel) table.getModel();
        // Setting the row count to zero first drops the old cells before the new size is set.
        model.setRowCount(0);
        model.setColumnCount(stopCount + 2);
        // Rows 0 to 2 hold line, route and subtitle, row 4 the destination names, row 5 their ids,
        // and each row from 6 on one origin. Columns 0 and 1 hold origin names and ids, and stop
        // columns start at 2. For example, 3 stops give 5 columns and 9 rows.
        model.setRowCount(stopCount + 6);

        // write line, route and subtitle
        model.setValueAt(lineId, 0, 0);
        model.setValueAt(routeId, 1, 0);
        model.setValueAt(chart.getSubtitle(), 2, 0);

        // write labels
        final String[] labels = chart.getLabels();
        final String[] sublabels = chart.getSublabels();
        for(int i=0; i<labels.length; i++) {
            model.setValueAt(labels[i], 4, 2 + i); // to names
            model.setValueAt(labels[i], 6 + i, 0); // from names
        }
        for(int i=0; i<sublabels.length; i++) {
            model.setValueAt(sublabels[i], 5, 2 + i); // to ids
            model.setValueAt(sublabels[i], 6 + i, 1); // from ids
        }

        // "from" / "to" labels
        model.setValueAt("from", 5, 0);
        model.setValueAt("to", 4, 1);

        int fromIdx = 0;
        for(final double[] flow: flows) {
            // Only cells after the diagonal are written, so a leg leaving at or before its
            // boarding index never reaches the table and those cells stay empty.
            for(int toIdx = fromIdx + 1; toIdx < flow.length; toIdx++) {
                final double f = flow[toIdx];
                model.setValueAt(f, 6 + fromIdx, 2 + toIdx);
            }
            fromIdx++;
        }
    }

    /**
     * Stores the three gradient colours and applies them at once; they are kept for setUseColors
     * and getColors.
     */
    public void setColors(Color color1, Color color2, Color color3) {
        fromColor = color1;
        peakColor = color2;
        toColor = color3;
        chart.setArcGradient(fromColor, peakColor, toColor);
    }
    /**
     * Returns a fresh array in from, peak, to order.
     */
    public Color[] getColors() {
        return new Color[] {fromColor, peakColor, toColor};
    }
    public void setUseColors(boolean useColors) {
        if(useColors) {
            chart.setArcGradient(fromColor,  peakColor,toColor);
        } else {
            // A flat black with alpha 0x7F, about half opaque, replaces the gradient; the stored
            // colours are left untouched.
            chart.setArcColor(new Color(0x7F000000, true));
        }
    }

    @Override
    public List<NumericTransitRelationAttribute> getRelationAttributes() {
        return Collections.singletonList(routeFlowAttribute); // immutable collection
    }

    @Override
    public void resetRelationData(Set<Id> relationIds) {
        // Builds a new map instead of clearing the old one, and swaps it in at the end.
        TObjectDoubleMap<Id> relationData = new TObjectDoubleHashMap<>();
        // initialize all given relations with values=0.0
        for(Id id : relationIds) {
            // Puts 0.0 for a new id and adds 0.0 to an existing one, so duplicate ids are
            // harmless; these keys are the only ones later counts can change.
            relationData.adjustOrPutValue(id, 0.0, 0.0);
        }
        this.relationData = relationData;
    }
}
