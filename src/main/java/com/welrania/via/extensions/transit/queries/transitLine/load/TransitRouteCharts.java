/*
 * Opens a chart window for analyzing transit routes, built either from prepared analysis data or
 * from a single route object turned into such data. When a transit schedule layer exists, six
 * analyses are registered with a settings panel, and their stop and relation attributes are
 * gathered into two filtering attribute managers. A departure or a time range reaches setRange,
 * which rebuilds stop and relation display data and their quadtrees, resets attribute providers,
 * updates every analysis and asks the model to redraw. The last range is kept in fields so that
 * updateAnalysesAndAttributes and setSelectedAnalysis can replay it.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.data.vehicles.VehiclesDataset;
import com.welrania.via.extensions.transit.layers.transitschedule.AnalyzedTransitRoutesDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisDataUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayRelationData;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayStopData;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProviderUtil;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.DiscreteTransitStopOrAreaAttribute;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitRelationAttribute;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitStopOrAreaAttribute;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.RelationAttributeProvider;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.StopAttributeProvider;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.StopOrAreaAttributeUtil;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.TransitStopOrAreaAttribute;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.jfree.chart.JFreeChart;

public class TransitRouteCharts {
    private final ViaModel model;
    private final ChartInfoWindow window;
    TransitRouteObject routeObject;
    TransitRouteAnalysisData data;
    AnalyzedTransitRoutesDisplaySettingsData displaySettingsData;
    private TransitRouteAnalysis selectedAnalysis = null;
    private final RouteSettingsPanel settingsPanel;
    private final TransitRouteChartsQueryResult queryResult;
    /**
     * When non-null, the current range is a single departure; both setRange variants keep this
     * exclusive with the two time fields, which are NaN whenever a departure is set.
     */
    RouteSettingsPanel.DepartureWrapper currentRangeDeparture = null;
    /**
     * NaN until a time range has been set, so an early replay passes NaN bounds to the analyses.
     */
    private double currentRangeStartTime = Double.NaN;
    private double currentRangeEndTime = Double.NaN;
    /**
     * These default suppliers yield empty maps; the constructor replaces them only when the layer
     * exists, so without a layer every refresh produces empty stop and relation data.
     */
    private Supplier<Map<Id, DisplayStopData>> stopDataSupplier = () -> new HashMap<>();
    private Supplier<Map<Id,DisplayRelationData>> relationDataSupplier = () -> new HashMap<>();
    /**
     * Replaced with a fresh map on each updateAttributeData call rather than updated in place.
     */
    private Map<Id, DisplayStopData> stopData = new HashMap<>();
    private Map<Id,DisplayRelationData> relationData = new HashMap<>();
    /**
     * Null until the first range is applied, because only updateAttributeData assigns it.
     */
    private VisualQuadTree<DisplayStopData> stopQuadTree;
    private VisualAreaQuadTree<DisplayRelationData> relationQuadTree;
    private final AttributesManager<TransitStopOrAreaAttribute> stopAttributes;
    private final AttributesManager<NumericTransitRelationAttribute> relationAttributes;
    private final BuiltinAttributesFactory builtinAttributesFactory = new BuiltinAttributesFactory();
    /**
     * Assigned only when the layer exists; updateAttributeData feeds it stop names on every
     * refresh.
     */
    private DiscreteTransitStopOrAreaAttribute stopNameAttribute;

    public TransitRouteCharts(ViaModel model, TransitRouteObject routeObject) {
        // The route object becomes analysis data with all its stops and its route marked selected,
        // and the data constructor then does the rest.
        this(model,buildFromTransitRouteObject(routeObject));
    }

    public TransitRouteCharts(ViaModel model,TransitRouteAnalysisData data){
        this.model = model;
        this.routeObject = null;
        this.data = data;
        window = new ChartInfoWindow(model);
        window.setTitle("Transit Routes Info");

        // The layer may be null; charts, attributes and suppliers are only set up inside the null
        // check further down.
        TransitScheduleLayer layer = model.getLayer(TransitScheduleLayer.class);
        settingsPanel = new RouteSettingsPanel(this,layer);
        window.setGlobalSettings(settingsPanel);

        // Only numeric or discrete stop/area attributes are kept; any other attribute passed to
        // addAttribute is dropped without error.
        stopAttributes = new AttributesManager<TransitStopOrAreaAttribute>() {
            @Override
            public void addAttribute(Attribute attribute) {
                if( attribute instanceof NumericTransitStopOrAreaAttribute){
                    super.add((NumericTransitStopOrAreaAttribute) attribute);
                } else if( attribute instanceof DiscreteTransitStopOrAreaAttribute){
                    super.add((DiscreteTransitStopOrAreaAttribute)attribute);
                }
            }
        };
        // Only numeric relation attributes are kept; anything else is ignored.
        relationAttributes = new AttributesManager<NumericTransitRelationAttribute>(){

            @Override
            public void addAttribute(Attribute attribute) {
                if( attribute instanceof  NumericTransitRelationAttribute){
                    super.add((NumericTransitRelationAttribute) attribute);
                }

            }
        };
        // The lambda turns a stop area generation method into a provider built against the
        // schedule layer.
        displaySettingsData = new AnalyzedTransitRoutesDisplaySettingsData(stopAttributes,relationAttributes,(method)->{
            return StopAreaProviderUtil.updateStopAreaProvider(method,layer);
        });
        queryResult = new TransitRouteChartsQueryResult(model,this);

        if (layer != null) {
            Transit transit = layer.getScenario().transit();
            VehiclesDataset vds = layer.getTransitVehicles();
            Vehicles vehicles = vds != null ? vds.getVehicles() : null;
            // Stop area use and generation method are copied from the layer's display settings, so
            // the charts start with the same grouping as the map layer.
            displaySettingsData.setUseStopAreas(layer.getDisplaySettingsData().useStopAreas());
            displaySettingsData.setStopAreaGenerationMethod(layer.getDisplaySettingsData().getStopAreaGenerationMethod(),layer.getDisplaySettingsData().getStopAreaCoordinateTolerance());
            PassengersEnterLeaveChart passengersEnterLeaveChart = new PassengersEnterLeaveChart(transit, displaySettingsData, this.data);
            VehicleLoadChart vehicleLoadChart = new VehicleLoadChart(transit,vehicles, displaySettingsData, this.data);
            AggregatedVehicleLoadChart aggregatedVehicleLoadChart = new AggregatedVehicleLoadChart(transit, displaySettingsData, this.data);
            RouteGridAnalysis routeGridAnalysis = new RouteGridAnalysis(transit, vehicles, displaySettingsData, this.data);
            RouteFlowAnalysis routeFlowAnalysis = new RouteFlowAnalysis(transit, displaySettingsData, this.data);
            TransitRouteScheduleChart transitRouteScheduleChart = new TransitRouteScheduleChart(transit,displaySettingsData, this.data);

            // Each chart's update runnable replays the stored range, so changing a chart setting
            // recomputes data with the departure or times already chosen.
            Runnable updateChart = () -> {
                updateAnalysesAndAttributes();
            };

            passengersEnterLeaveChart.getChartSettings().setUpdateChartRunnable(updateChart);
            vehicleLoadChart.getChartSettings().setUpdateChartRunnable(updateChart);
            aggregatedVehicleLoadChart.getChartSettings().setUpdateChartRunnable(updateChart);
            routeGridAnalysis.getChartSettings().setUpdateChartRunnable(updateChart);
            transitRouteScheduleChart.getChartSettings().setUpdateChartRunnable(updateChart);

            // Registered with the settings panel, whose getAnalyses list is what setRange and
            // updateAttributeData iterate over.
            addAnalysis(passengersEnterLeaveChart);
            addAnalysis(vehicleLoadChart);
            addAnalysis(aggregatedVehicleLoadChart);
            addAnalysis(routeGridAnalysis);
            addAnalysis(routeFlowAnalysis);
            addAnalysis(transitRouteScheduleChart);

            // Attributes go through the overridden addAttribute, so the type filters above decide
            // which of them are kept.
            passengersEnterLeaveChart.getStopAttributes().stream().forEach(a -> stopAttributes.addAttribute(a));
            vehicleLoadChart.getRelationAttributes().stream().forEach(a -> relationAttributes.addAttribute(a));
            aggregatedVehicleLoadChart.getRelationAttributes().stream().forEach(a -> relationAttributes.addAttribute(a));
            routeFlowAnalysis.getRelationAttributes().stream().forEach(a -> relationAttributes.addAttribute(a));

            // Build 'Name' attribute
            stopNameAttribute = new DiscreteTransitStopOrAreaAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), "Name");
            stopAttributes.addAttribute(stopNameAttribute);

            // The suppliers read this.data and the display settings on each call, so changes to
            // stop area settings show up at the next refresh.
            stopDataSupplier = () -> {
                return TransitRouteAnalysisDataUtils.getStopData(displaySettingsData,this.data);
            };
            relationDataSupplier = () -> {
                return TransitRouteAnalysisDataUtils.getRelationData(displaySettingsData, this.data);
            };

            AnalyzedTransitRoutesDisplaySettingsData.setVehicleLoadDefaultSettings(displaySettingsData,vehicleLoadChart.getName());
        }

        // Runs last, after all analyses and attributes exist, so the initially selected analysis
        // finds everything in place.
        settingsPanel.selectInitialAnalysis();;
    }

    public void addAnalysis(TransitRouteAnalysis analysis) {
        settingsPanel.addAnalysis(analysis);
    }

    public void showAnalysis(Class<? extends TransitRouteAnalysis> analysisClass) {
        settingsPanel.showAnalysis(analysisClass);
    }

    public void showDeparture(Departure d) {
        settingsPanel.showDeparture(d);
    }

    public TransitRouteChartsQueryResult getTransitRouteChartsQueryResult() {
        return queryResult;
    }

    public TransitRouteAnalysisData getTransitRouteAnalysisData() {
        return data;
    }

    public AnalyzedTransitRoutesDisplaySettingsData getDisplaySettingsData() {
        return displaySettingsData;
    }

    public AttributesManager<TransitStopOrAreaAttribute> getStopAttributes() {
        return stopAttributes;
    }

    public AttributesManager<NumericTransitRelationAttribute> getRelationAttributes() {
        return relationAttributes;
    }

    /**
     * Replays the stored range: a departure if one is set, otherwise the stored start and end
     * times, which are NaN before any range was chosen.
     */
    public void updateAnalysesAndAttributes(){
        if( currentRangeDeparture != null ){
            setRange(currentRangeDeparture);
        }
        else{
            setRange(currentRangeStartTime,currentRangeEndTime);
        }
    }

    /**
     * Times are cleared first so a later replay takes the departure branch; attribute data is
     * rebuilt before the analyses update so providers already hold the new stop and relation data.
     */
    void setRange(RouteSettingsPanel.DepartureWrapper d){
        currentRangeDeparture = d;
        currentRangeStartTime = Double.NaN;
        currentRangeEndTime = Double.NaN;
        updateAttributeData();

        for (TransitRouteAnalysis analysis : settingsPanel.getAnalyses()) {
            analysis.update(d.getTransitLine(), d.getTransitRoute(), d.getDeparture());
        }

        // The setup dialog may not be open; when it is, its chart range is refreshed too.
        if (settingsPanel.setupDialog != null) {
            settingsPanel.setupDialog.updateChartRange();
        }

        model.requestRedraw();
    }

    /**
     * Same sequence as the departure variant, but clears the departure so replays use these times.
     */
    void setRange(double startTime, double endTime){
        currentRangeDeparture = null;
        currentRangeStartTime = startTime;
        currentRangeEndTime = endTime;
        updateAttributeData();

        for (TransitRouteAnalysis analysis : settingsPanel.getAnalyses()) {
            analysis.update(startTime, endTime);
        }

        if (settingsPanel.setupDialog != null) {
            settingsPanel.setupDialog.updateChartRange();
        }

        model.requestRedraw();
    }

    /**
     * Order matters: the maps come first, then the quadtrees and provider resets are built from
     * them, and the name attribute is filled last from the stop area setting.
     */
    private void updateAttributeData(){
        stopData = stopDataSupplier.get();
        relationData = relationDataSupplier.get();

        // Update quadTrees
        stopQuadTree = buildStopQuadTree(stopData.values());
        relationQuadTree = buildRelationQuadTree(relationData.values());

        for( TransitRouteAnalysis analysis : settingsPanel.getAnalyses() ){
            // Stop providers get the whole stop map, while relation providers below get only the
            // set of relation ids.
            if( analysis instanceof StopAttributeProvider ){
                ((StopAttributeProvider)analysis).resetStopData(stopData);
            }
            if( analysis instanceof RelationAttributeProvider ){
                ((RelationAttributeProvider)analysis).resetRelationData(relationData.keySet());
            }
        }

        boolean useStopAreas = displaySettingsData.useStopAreas();
        // The provider is fetched only when stop areas are on; otherwise null is passed and names
        // are built per stop.
        StopAreaProvider stopAreaProvider = useStopAreas ? displaySettingsData.getStopAreaProvider() : null;
        stopNameAttribute.updateData(StopOrAreaAttributeUtil.buildStopNameData(useStopAreas,stopAreaProvider,data));
    }

    /**
     * Besides storing the selection, the analysis is brought up to the stored range before its
     * chart and table are shown, so a newly selected view never shows stale data.
     */
    void setSelectedAnalysis(TransitRouteAnalysis analysis ){
        selectedAnalysis = analysis;

        if( analysis != null ){
            
            if( currentRangeDeparture != null ){
                analysis.update(currentRangeDeparture.getTransitLine(),currentRangeDeparture.getTransitRoute(),currentRangeDeparture.getDeparture());
            }
            else{
                analysis.update(currentRangeStartTime,currentRangeEndTime);
            }

            // A JFreeChart is preferred; when the analysis has none, its getSChart result is shown
            // instead with the same chart settings.
            JFreeChart chart = analysis.getChart();
            if( chart != null){
                window.setChart(analysis.getChart(),analysis.getChartSettings());
            } else {
                window.setChart(analysis.getSChart(),analysis.getChartSettings());
            }
            
            window.setTable(analysis.getDataTable(),analysis.getTableSettings());
        }
    }

    /**
     * Read-only view of the map held at call time; since updateAttributeData swaps in a new map, a
     * view taken earlier keeps showing the older data.
     */
    public Map<Id,DisplayRelationData> getRelationData(){
        return Collections.unmodifiableMap(this.relationData);
    }

    public void setVisible(boolean b) {
        window.setVisible(b);
    }

    public VisualQuadTree<DisplayStopData> getStopQuadTree(){
        return stopQuadTree;
    }
    public VisualAreaQuadTree<DisplayRelationData> getRelationQuadTree(){
        return relationQuadTree;
    }

    /**
     * Bounds come from a first pass over all stops, then every stop is inserted; for stops at
     * (0,0) and (4,2) the tree spans 0..4 in x and 0..2 in y. An empty collection leaves the
     * bounds at positive and negative infinity.
     */
    private VisualQuadTree<DisplayStopData> buildStopQuadTree(Collection<DisplayStopData> stops){
        if (stops == null)
            return null;

        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for( DisplayStopData stop : stops){
            // Update x bounds
            minX = Math.min(minX, stop.x());
            maxX = Math.max(maxX, stop.x());
            // Update y bounds
            minY = Math.min(minY,stop.y());
            maxY = Math.max(maxY,stop.y());
        }

        VisualQuadTree<DisplayStopData> quadTree = new VisualQuadTree<>(
                minX,minY,maxX,maxY,new VisualQuadTree.ObjectAdaptor<DisplayStopData>() {
            @Override
            public double getX(DisplayStopData s) {
                return s.x();
            }

            @Override
            public double getY(DisplayStopData s) {
                return s.y();
            }
        });
        for( DisplayStopData stop : stops){
            quadTree.put(stop);
        }
        return quadTree;

    }

    /**
     * Both endpoints of each relation widen the bounds, so every segment lies fully inside the
     * tree area; for a relation from (1,5) to (3,2) the box is 1..3 in x and 2..5 in y.
     */
    private VisualAreaQuadTree<DisplayRelationData> buildRelationQuadTree(Collection<DisplayRelationData> relations){
        if( relations == null)
            return null;

        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for( DisplayRelationData relation : relations){
            // Update x bounds
            minX = Math.min(minX,relation.fromX());
            minX = Math.min(minX,relation.toX());
            maxX = Math.max(maxX,relation.fromX());
            maxX = Math.max(maxX,relation.toX());

            // Update y bounds
            minY = Math.min(minY,relation.fromY());
            minY = Math.min(minY,relation.toY());
            maxY = Math.max(maxY,relation.fromY());
            maxY = Math.max(maxY,relation.toY());
        }

        VisualAreaQuadTree<DisplayRelationData> quadTree = new VisualAreaQuadTree<>(minX,minY,maxX,maxY,new RelationAdaptor(),100);

        for( DisplayRelationData relation : relations){
            quadTree.put(relation);
        }

        return quadTree;

    }

    /**
     * Gives the area quadtree each relation's axis-aligned bounding box and a point-to-segment
     * distance.
     */
    public static class RelationAdaptor implements VisualAreaQuadTree.ObjectAdaptor<DisplayRelationData>{

        @Override
        public VisualAreaQuadTree.Rect getBounds(DisplayRelationData relationData) {
            // Min and max are taken per axis so the rectangle is valid whichever way the relation
            // points.
            return new VisualAreaQuadTree.Rect(
                    Math.min(relationData.fromX(),relationData.toX()),
                    Math.min(relationData.fromY(),relationData.toY()),
                    Math.max(relationData.fromX(),relationData.toX()),
                    Math.max(relationData.fromY(),relationData.toY()));
        }

        @Override
        public double calcDistance(double x, double y, DisplayRelationData relationData) {
            return calcDistanceToLineSegment( x,y,relationData.fromX(),relationData.fromY(),relationData.toX(),relationData.toY());
        }

        /**
         * Calculates the Euclidean distance from a point to a line segment.
         */
        private static double calcDistanceToLineSegment(
                double x, double y, double fromX, double fromY, double toX, double toY) {
            // The square root is taken only here; the helpers below work with squared distances.
            return Math.sqrt(calcSquareDistanceToLineSegment(x, y, fromX, fromY,toX, toY));
        }

        /**
         * Calculates the Euclidean squared distance from a point to a line segment.
         */
        private static double calcSquareDistanceToLineSegment(
                double x, double y, double fromX, double fromY, double toX, double toY) {

            double lineDX = toX - fromX;
            double lineDY = toY - fromY;

            // A zero-length segment would make the projection below divide by zero, so it is
            // treated as a single point.
            if (lineDX == 0 && lineDY == 0) {
                return calcSquareDistance(fromX,fromY,x,y);
            } else {
                // u is the scalar parameter of the line segment producing the point closest to the passed-in point
                double u = ((x - fromX) * lineDX + (y - fromY) * lineDY) / (lineDX * lineDX + lineDY * lineDY);

                // Values of u outside 0..1 are clamped to the endpoints; point (12,1) on the same
                // segment gives u = 1.2, so the end (10,0) is used and the squared distance is 4 +
                // 1 = 5.
                if (u <= 0) {               // point is before line.
                    return calcSquareDistance(fromX,fromY,x,y);
                } else if (u >= 1) {        // point is after line.
                    return calcSquareDistance(fromX + lineDX,fromY + lineDY,x,y);
                } else {                      // point is in between.
                    return calcSquareDistance(
                            (fromX + u * lineDX),
                            (fromY + u * lineDY),
                            x,y);
                }
            }
        }

        /**
         * Finds the square of the Euclidean distance between 2 points.
         */
        private static double calcSquareDistance(double fromX, double fromY,double toX, double toY) {
            double xDiff = toX - fromX;
            double yDiff = toY - fromY;

            return xDiff * xDiff + yDiff * yDiff;
        }
    }

    /**
     * Each stop of the route becomes a selected analyzed stop in route order, and the route with
     * its line becomes the single selected analyzed route.
     */
    private static TransitRouteAnalysisData buildFromTransitRouteObject(TransitRouteObject routeObject){
        TransitRouteAnalysisData data = new TransitRouteAnalysisData();
        routeObject.getRoute().getStops().stream().forEach(
                (s) -> {
                    TransitRouteAnalysisData.AnalyzedTransitStop analyzedTransitStop =
                            new TransitRouteAnalysisData.AnalyzedTransitStop();
                    analyzedTransitStop.isSelected = true;
                    analyzedTransitStop.transitStopFacility = s.getStopFacility();
                    data.analyzedTransitStops.add(analyzedTransitStop);
                }
        );

        TransitRouteAnalysisData.AnalyzedTransitRoute analyzedTransitRoute =
                new TransitRouteAnalysisData.AnalyzedTransitRoute();
        analyzedTransitRoute.isSelected = true;
        analyzedTransitRoute.transitLine = routeObject.getLine();
        analyzedTransitRoute.transitRoute = routeObject.getRoute();
        data.analyzedTransitRoutes.add(analyzedTransitRoute);
        return data;
    }
}
