/*
 * Map layer that draws a scenario's facilities as point symbols, with optional labels, and serves
 * their attributes, legend, charts, scripting and persistence. loadFacilities is the entry point
 * for data. It computes the extent and convex hull, collects activity types and the opening-time
 * range, and registers built-in and custom attributes. It then builds a spatial quadtree in
 * updateVisualizationCache. display and the lookup methods read that quadtree, which is replaced
 * as a whole; setFilterType rebuilds it on a background thread. A listener added in the
 * constructor mirrors attribute factories from the model registry, and removeData removes it,
 * unregisters the point data provider and clears the scenario's link to this layer.
 */
package com.welrania.via.layers.facilities;

import com.welrania.utils.data.CollectionUtils;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributefactories.filebased.DoubleObjectAttribute;
import com.welrania.via.data.attributefactories.filebased.StringObjectAttribute;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.TimeAttribute;
import com.welrania.via.data.facilities.ActivityOption;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.facilities.actions.FacilitiesCutterAction;
import com.welrania.via.layers.facilities.actions.facilityExport.FacilitiesExportAction;
import com.welrania.via.layers.facilities.attributes.ActivityOptionAttribute;
import com.welrania.via.layers.facilities.attributes.CapacityAttribute;
import com.welrania.via.layers.facilities.attributes.FacilityAttributeFactory;
import com.welrania.via.layers.facilities.attributes.FacilityIdAttribute;
import com.welrania.via.layers.facilities.attributes.IntegratedAttributeFactory;
import com.welrania.via.layers.facilities.attributes.TotalCapacityAttribute;
import com.welrania.via.layers.facilities.stats.stats.StatsAction;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendEntryCreator;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.queries.facilityCharts.FacilityCharts;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.ExtentCalculator;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FacilitiesLayerImpl extends AbstractLayer implements FacilitiesLayer {
    private static final Logger log = LogManager.getLogger(FacilitiesLayerImpl.class);

    public static final String LAYER_TYPE_NAME = "Facilities";

    /**
     * Scenario this layer belongs to. The constructor takes its facilities slot only if that slot
     * is empty, and removeData frees the slot only if this layer still holds it.
     */
    private Scenario scenario;

    /**
     * Facility data
     */
    private FacilitiesDataset facilitiesDS = null;
    /**
     * Network this layer is tied to. getNetworkLayer and display resolve it lazily to the network
     * layer that holds this exact dataset instance.
     */
    private NetworkDataset networkDS = null;
    private NetworkLayer networkLayer = null;

    /**
     * Data structure for visualization purpose
     */
    private VisualQuadTree<Facility> vqt = null;

    /**
     * Extent of this layer
     */
    private AbstractLayer.Extent extent = null;

    /**
     * The settings panel for this kind of layer
     */
    private SettingsPanel settingsPanel = null;

    /**
     * Earliest opening and latest closing time over all activity options. Both stay NaN when the
     * loaded facilities carry no times.
     */
    private float minTime = Float.NaN;
    private float maxTime = Float.NaN;

    private FacilityCharts facilityCharts = null;

    private FacilitiesPointDataProvider pointDataProvider = null;
    /**
     * Keeps a second point data provider from being registered when loadFacilities runs more than
     * once; removeData resets it.
     */
    private boolean pointDataProviderRegistered = false;
    private FacilitiesAttributesManager attributesManager = new FacilitiesAttributesManager(this);

    /**
     * Attribute factories keyed by getKey. The constructor seeds them and registryChanged keeps
     * them in step with the registry; a factory with an existing key replaces the earlier one.
     */
    private Map<String, AttributeFactory> facilityAttributeFactories = new ConcurrentHashMap<>();

    /**
     * The styles and other display settings this layer uses for visualization.
     */
    final FacilitiesDisplaySettingsData displaySettingsData;

    /**
     * Shared factory tag for the built-in attributes this layer creates itself.
     */
    private final BuiltinAttributesFactory builtinAttributeFactory = new BuiltinAttributesFactory();


    /**
     * Registers the id and time attributes before any data is loaded and builds the first legend.
     * It links itself as the scenario's facilities layer unless another layer already holds that
     * slot.
     */
    public FacilitiesLayerImpl(ViaModel model, Scenario scenario) {
        super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
        this.scenario = scenario;
        displaySettingsData = new FacilitiesDisplaySettingsData(this);
        attributesManager.addAttribute(new FacilityIdAttribute(builtinAttributeFactory, "facility:id", this));
        attributesManager.addAttribute(new TimeAttribute(model, builtinAttributeFactory));
        updateLegend();
        if (this.scenario.getFacilitiesLayer() == null) {
            this.scenario.setFacilitiesLayer(this);
        }

        // Listeners are added before the registry scan, so factories registered afterwards reach
        // the map through registryChanged. Any overlap with the scan only overwrites the same key.
        this.model.registry().addRegistryListener(regListener, AttributeFactory.class);
        this.model.registry().addRegistryListener(regListener, FacilityAttributeFactory.class);

        for (AttributeFactory factory: this.model.registry().findAll(AttributeFactory.class)) {
            facilityAttributeFactories.put(factory.getKey(), factory);
        }
        // Facility-specific factories are scanned second, so they win over a general factory with
        // the same key.
        for (AttributeFactory factory: this.model.registry().findAll(FacilityAttributeFactory.class)) {
            facilityAttributeFactories.put(factory.getKey(), factory);
        }
    }

    public Scenario getScenario() {
        return scenario;
    }

    public FacilitiesDisplaySettingsData getDisplaySettingsData() {
        return displaySettingsData;
    }

    /**
     * Only stores the dataset; loadNetworkLayer later finds the matching network layer.
     */
    public void setNetworkDataSet( NetworkDataset dataset ) {
        networkDS = dataset;
    }

    /**
     * Resolves the network layer on first use. If none matches, the field stays null and the
     * search runs again on the next call.
     */
    public NetworkLayer getNetworkLayer() {
        if (networkLayer != null) {
            return networkLayer;
        }
        loadNetworkLayer();
        return networkLayer;
    }

    /**
     * Compares datasets by identity, so only a layer owning the same dataset object matches, and
     * the first such layer is used.
     */
    private void loadNetworkLayer() {
        for (Layer layer : model.getLayers()) {
            if (layer instanceof NetworkLayerImpl) {
                NetworkLayerImpl nl = (NetworkLayerImpl)layer;
                if (nl.getNetworkDataset() == networkDS) {
                    this.networkLayer = nl;
                    return;
                }
            }
        }
        // Cleared when nothing matches, so an earlier match is not kept after the dataset changes.
        this.networkLayer = null;
    }

    /**
     * Must run before display or any lookup. It sets facilitiesDS and extent, which
     * updateVisualizationCache needs. It ends by rebuilding the quadtree, refreshing the form,
     * recomputing the model extent and asking for a redraw.
     */
    void loadFacilities(FacilitiesDataset dataset) {
        facilitiesDS = dataset;

        calculateExtent();
        createConvexHull();

        // Sorted sets give ordered, duplicate-free type lists for the settings form and the
        // show-type mappings.
        TreeSet<String> actTypes = new TreeSet<>();
        TreeSet<String> combinedActTypes = new TreeSet<>();
        float earliestOpen = Float.POSITIVE_INFINITY;
        float latestClose = Float.NEGATIVE_INFINITY;

        for (Facility f : facilitiesDS.getFacilities().values()) {
            for (ActivityOption ao : f.getActivityOptions()) {
                actTypes.add(ao.getType());
                // Times alternate between opening and closing. For [8, 12, 14, 18] the openings
                // are 8 and 14 and the closings 12 and 18, giving an earliest opening of 8 and a
                // latest closing of 18.
                boolean isOpening = true;
                for (float time : ao.getOpeningClosingTimes()) {
                    if (isOpening) {
                        if (time < earliestOpen) {
                            earliestOpen = time;
                        }
                    } else {
                        if (time > latestClose) {
                            latestClose = time;
                        }
                    }
                    isOpening = !isOpening;
                }
            }

            // This key for a facility's whole set of options is what the COMBINED filter mode
            // matches on.
            String s = f.getCombinedActivtyOptions();
            combinedActTypes.add(s);
        }

        // The type arrays replace any earlier ones, and every type found starts out visible in the
        // show mappings.
        this.displaySettingsData.allActTypes = actTypes.toArray(new String[]{});
        this.displaySettingsData.allCombinedActTypes = combinedActTypes.toArray(new String[]{});

        for (String actType : displaySettingsData.allActTypes) {
            this.displaySettingsData.showActTypes.addMapping(actType, true);
        }

        for (String actType : displaySettingsData.allCombinedActTypes) {
            this.displaySettingsData.showCombinedActTypes.addMapping(actType, true);
        }

        // Infinity means no opening or closing time was seen, so the NaN defaults are kept.
        if (!Double.isInfinite(earliestOpen)) {
            this.minTime = earliestOpen;
        }
        if (!Double.isInfinite(latestClose)) {
            this.maxTime = latestClose;
        }

        attributesManager.addAttribute(
                new TotalCapacityAttribute(builtinAttributeFactory, "facilities:totalCapacity", facilitiesDS));

        // One capacity attribute per activity type, keyed by appending the type, so type shop gets
        // facilities:capacity:shop.
        for (String activityType : this.displaySettingsData.allActTypes) {
            attributesManager.addAttribute(new CapacityAttribute(builtinAttributeFactory,
                    "facilities:capacity:" + activityType, facilitiesDS, activityType));
        }

        attributesManager.addAttribute(
                new ActivityOptionAttribute(builtinAttributeFactory, "facilities:options", facilitiesDS));

        if (!pointDataProviderRegistered) {
            pointDataProvider = new FacilitiesPointDataProvider(this);
            model.registry().register(pointDataProvider);
            pointDataProviderRegistered = true;
        }

        // Custom attributes
        IntegratedAttributeFactory factory = model.registry().find(IntegratedAttributeFactory.class);
        // Each custom attribute name is registered once. Its kind is decided by the value of the
        // first object id seen that has it: a double-compatible value gives a double attribute,
        // anything else a string attribute. Keys are random UUIDs, so they differ on every load.
        if (dataset.getFacilities().getFacilityAttributes() != null) {
            ObjectAttributes oa = dataset.getFacilities().getFacilityAttributes();
            Set<String> foundAttributes = new HashSet<String>();
            for (String id: oa.getObjectIds()) {
                for (String attributeName: oa.getAttributes(id).keySet()) {
                    if (!foundAttributes.contains(attributeName)) {
                        foundAttributes.add(attributeName);
                        Object o = oa.getAttribute(id, attributeName);
                        if (DoubleUtils.isDoubleCompatible(o)) {
                            attributesManager.addAttribute(
                                    new DoubleObjectAttribute(
                                            factory, UUID.randomUUID().toString(),
                                            oa, attributeName));
                        }
                        else {
                            attributesManager.addAttribute(
                                    new StringObjectAttribute(
                                            factory, UUID.randomUUID().toString(),
                                            oa, attributeName));
                        }
                    }
                }
            }
        }

        // The tree is rebuilt on the calling thread here, unlike in setFilterType, so it is in
        // place when this method returns, provided the filter did not change meanwhile.
        updateVisualizationCache();
        updateSettingsPanel();
        model.recalcExtent();
        model.getView().requestRedraw();
    }

    @Override
    public FacilitiesDataset getFacilitiesDataset() {
        return facilitiesDS;
    }

    /**
     * Replaces the dataset without recomputing the extent, hull, types or attributes. Only the
     * quadtree is rebuilt, on a background thread through setFilterType with the current filter
     * mode.
     */
    public void setFacilitiesDataset( FacilitiesDataset facilitiesDS ) {
        this.facilitiesDS = facilitiesDS;
        setFilterType(displaySettingsData.filterType);
    }

    /**
     * Bounding box of all facility coordinates, narrowed to float. It sets the bounds of every
     * quadtree built afterwards, so it must be computed before updateVisualizationCache.
     */
    private void calculateExtent() {
        ExtentCalculator ec = new ExtentCalculator();

        for (Facility f : facilitiesDS.getFacilities().values()) {
            double x = f.getX();
            double y = f.getY();
            ec.addPoint(x, y);
        }

        this.extent = new AbstractLayer.Extent((float) ec.getMinX(), (float) ec.getMinY(),
                (float) ec.getMaxX(), (float) ec.getMaxY());
    }

    /**
     * Returns early when there is no dataset or facility map. Otherwise it stores the hull
     * vertices in convexHullPoints in the iterator's order, with the array sized from pointsCount.
     */
    private void createConvexHull() {
        if (facilitiesDS == null) return;
        if (facilitiesDS.getFacilities() == null) return;

        ConvexHull convexHull = new ConvexHull();
        for (Facility f : facilitiesDS.getFacilities().values()) {
            double x = f.getX();
            double y = f.getY();
            convexHull.addPoint(x, y);
        }

        ConvexHull.PointIterator pti = convexHull.getHull();
        this.convexHullPoints = new Point2D[pti.pointsCount()];
        int i = 0;
        while(pti.hasNext()) {
            // next advances the iterator, and x and y then read the current vertex.
            pti.next();
            this.convexHullPoints[i++] = new Point2D.Double(pti.x(), pti.y());
        }
    }

    @Override
    public float getMinTime() {
        return this.minTime;
    }

    @Override
    public float getMaxTime() {
        return this.maxTime;
    }

    @Override
    public void display(final ViaDrawer drawer, final float time) {
        // Nothing is drawn until a quadtree exists and a fixed symbol option is set.
        if (vqt == null) return;
        if (displaySettingsData.facilityOptionGroup.optionFixed == null) return;
        if (displaySettingsData.facilityOptionGroup.optionFixed.get() == null) return;

        // The fixed symbol size divided by the zoom level gives the size in map units; for
        // example, 10 at zoom 2 is 5 units.
        float size = displaySettingsData.facilitySizeGroup.floatFixed / drawer.getPainter().getZoomLevel();

        // The network layer may be added after this one, so the lookup is retried on every draw
        // until it succeeds, and the spider button is enabled to match.
        if (networkLayer == null && networkDS != null) {
            loadNetworkLayer();
            if (networkLayer != null && settingsPanel != null) {
                this.settingsPanel.setSpiderButtonEnabled(true);
            } else if (settingsPanel != null) {
                this.settingsPanel.setSpiderButtonEnabled(false);
            }
        }

        // The visible area is widened by one symbol size on each side, so facilities centred just
        // outside the view still draw the part that overlaps it.
        Rectangle2D r2 = drawer.getPainter().getVisibleRect();
        final Rectangle2D r = new Rectangle2D.Double(
                r2.getX() - size,
                r2.getY() - size,
                r2.getWidth() + 2 * size,
                r2.getHeight() + 2 * size);

        final float zoomLevel = drawer.getPainter().getZoomLevel();

        // Thinning factor from the cell's area in screen pixels. Below 64 pixels it is elements
        // per pixel: 16 pixels with 100 elements gives 6. Otherwise it applies only when elements
        // exceed twice the pixels: 100 pixels with 500 elements gives 2. Else it is 1, and any
        // result below 1 is raised to 1. A zero-area cell with elements divides to infinity, which
        // casts to Integer.MAX_VALUE. With no elements it gives NaN, which casts to 0 and is
        // raised to 1.
        VisualQuadTree.Thinner thinner = new VisualQuadTree.Thinner() {
            @Override
            public int getThinningFactor(VisualQuadTree.Rect bounds, int elementCount) {
                double minX = bounds.minX * zoomLevel;
                double minY = bounds.minY * zoomLevel;
                double maxX = bounds.maxX * zoomLevel;
                double maxY = bounds.maxY * zoomLevel;

                double pixelCount = ((maxX - minX) * (maxY - minY));

                int factor = 1;
                if (pixelCount < 64) {
                    factor = (int)Math.floor(elementCount / pixelCount);
                } else if (2 * pixelCount < elementCount) {
                    factor = (int)Math.floor(elementCount / (2 * pixelCount));
                } else {
                    factor = 1;
                }

                if (factor < 1) {
                    factor = 1;
                }
                return factor;
            }
        };

        // A transformation is built only when both base and target CRS are set; otherwise the
        // visitors receive null.
        CoordinateTransformation ct = null;
        if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
            ct = CoordinateTransformationFactory.getTransformation(
                    drawer.getPainter().getBaseCrs().getDescription(),
                    drawer.getPainter().getTargetCrs().getDescription());
            drawer.getPainter().applyTargetCrs();
        }

        vqt.forEachInRegion(
                r.getMinX(), r.getMinY(),
                r.getMaxX(), r.getMaxY(),
                new FacilityDisplayVisitor(drawer, this, ct, time), thinner);

        // Labels take a second pass over the same region with the same thinner, skipped when the
        // visitor reports labels hidden.
        if (displaySettingsData.showFacilityLabels) {
            FacilityLabelDisplayVisitor labelsVisitor =
                    new FacilityLabelDisplayVisitor(drawer, this, ct, time);
            if (labelsVisitor.getLabelsVisisble()) {
                vqt.forEachInRegion(
                        r.getMinX(), r.getMinY(),
                        r.getMaxX(), r.getMaxY(), labelsVisitor, thinner);
            }
        }
    }

    @Override
    public JPanel getSettingsPanel() {
        // The panel is created lazily; until then updateSettingsPanel does nothing.
        if( settingsPanel == null ) {
            settingsPanel = new SettingsPanel( this );
        }
        return settingsPanel;
    }

    private void updateSettingsPanel() {
        if (settingsPanel != null) {
            settingsPanel.updateForm();
        }
    }

    /**
     * Stores the mode at once, then rebuilds the quadtree on a named worker thread so the caller
     * does not wait. The busyness counter is decremented in finally, so it stays balanced if the
     * rebuild throws.
     */
    void setFilterType(final FacilitiesDisplaySettingsData.FilterType filterType) {
        this.displaySettingsData.filterType = filterType;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                getGuiDelegate().incBusyness();

                try {
                    updateVisualizationCache();
                } finally {
                    getGuiDelegate().decBusyness();
                }
            }
        }, "FacilitiesUpdateVisCache");
        t.start();
    }

    /**
     * Builds a fresh quadtree over the stored extent and swaps it in only at the end, so display
     * keeps drawing the previous tree meanwhile. NONE adds every facility; SINGLE adds those with
     * at least one option type in the filter; COMBINED adds those whose combined key is in the
     * filter.
     */
    private void updateVisualizationCache() {
        log.info("updating visualization cache");

        // This local tree shadows the field until the final swap.
        VisualQuadTree<Facility> vqt =
                new VisualQuadTree<>(extent.minX, extent.minY, extent.maxX, extent.maxY,
                new VisualQuadTree.ObjectAdaptor<Facility>() {
                    @Override
                    public double getX(Facility f) {
                        return f.getX();
                    }

                    @Override
                    public double getY(Facility f) {
                        return f.getY();
                    }
                });

        // Snapshot of the filter taken before the build, to compare against the current filter
        // once the build is done.
        Set<String> filter = this.displaySettingsData.getFilter();

        for (Facility f : facilitiesDS.getFacilities().values()) {
            if (displaySettingsData.filterType == FacilitiesDisplaySettingsData.FilterType.NONE) {
                vqt.put(f);
            } else if (displaySettingsData.filterType == FacilitiesDisplaySettingsData.FilterType.SINGLE) {
                for (ActivityOption ao : f.getActivityOptions()) {
                    if (filter.contains(ao.getType())) {
                        vqt.put(f);
                        break;
                    }
                }
            } else if (displaySettingsData.filterType == FacilitiesDisplaySettingsData.FilterType.COMBINED) {
                if (filter.contains(f.getCombinedActivtyOptions())) {
                    vqt.put(f);
                }
            }
        }

        // The sets are compared by their string form, and a null on only one side also counts as a
        // change, which keeps the old tree.
        Set<String> currentFilter = this.displaySettingsData.getFilter();

        // only use the new tree if the filter did not change while it was built
        if (filter == null && currentFilter == null
                || filter != null && currentFilter != null && CollectionUtils.setToString(filter).equals(CollectionUtils.setToString(currentFilter))) {
            this.vqt = vqt;
            model.requestRedraw();
        }
    }

    /**
     * The chart window is created once. Its owner is the frame holding the settings panel if that
     * panel exists yet; otherwise it has no parent.
     */
    public FacilityCharts getFacilityCharts() {
        if (this.facilityCharts == null) {
            JFrame parent = null;
            if (settingsPanel != null) {
                parent = SwingUtils.getOwningJFrame(settingsPanel);
            }
            this.facilityCharts = new FacilityCharts(this.model, parent);
        }
        return this.facilityCharts;
    }

    public AbstractLayer.Extent getExtent() {
        return extent;
    }

    /**
     * Reads the quadtree, so only facilities that passed the current filter can be returned.
     */
    public Facility getNearestFacility(double x, double y) {
        return vqt.getNearest(x, y);
    }

    FacilitiesAttributesManager getAttributesManager() {
        return this.attributesManager;
    }

    Collection<? extends AttributeFactory> getFacilityAttributeFactories() {
        return this.facilityAttributeFactories.values();
    }

    /**
     * Uses a strict region test, whereas display passes a thinner instead.
     */
    public void forEachFacilityInRegion(double minX, double minY, double maxX, double maxY,
                          VisualQuadTree.Visitor<Facility> visitor) {
        boolean strict = true;
        vqt.forEachInRegion(minX, minY, maxX, maxY, visitor, strict);
    }

    /**
     * Orders the result by facility id when the quadtree returns a List; any other collection type
     * keeps its own order.
     */
    public Collection<Facility> getAllNearestFacility(double x, double y) {
        Collection<Facility> c = vqt.getAllNearest(x, y);
        if (c instanceof List) {
            ((List<Facility>)c).sort( (f1, f2) -> {
                return f1.getId().compareTo(f2.getId());
            });
        }

        return c;
    }

    /**
     * Held in a field so removeData can unregister the same instance that the constructor added.
     */
    private RegistryListener regListener = new RegistryListener() {
        @Override
        public void registryChanged(RegistryChangeEvent event) {
            FacilitiesLayerImpl.this.registryChanged(event);
        }
    };

    /**
     * Added factories are stored by key and removed ones deleted by key. The
     * FacilityAttributeFactory check comes first, and continue skips the general check for such
     * objects.
     */
    private void registryChanged(RegistryChangeEvent event) {
        if (event.objectsAreAdded()) {
            for (Object o : event.getChangedObjects()) {
                if (o instanceof FacilityAttributeFactory) {
                    FacilityAttributeFactory factory = (FacilityAttributeFactory)o;
                    facilityAttributeFactories.put(factory.getKey(), factory);
                    continue;
                }
                if (o instanceof AttributeFactory) {
                    AttributeFactory factory = (AttributeFactory)o;
                    facilityAttributeFactories.put(factory.getKey(), factory);
                }
            }
        } else {
            for (Object o : event.getChangedObjects()) {
                if (o instanceof FacilityAttributeFactory) {
                    FacilityAttributeFactory factory = (FacilityAttributeFactory)o;
                    facilityAttributeFactories.remove(factory.getKey());
                    continue;
                }
                if (o instanceof AttributeFactory) {
                    AttributeFactory factory = (AttributeFactory)o;
                    facilityAttributeFactories.remove(factory.getKey());
                }
            }
        }
    }

    void requestRedraw() {
        model.requestRedraw();
    }


    /**
     * Undoes the registrations made by the constructor and loadFacilities before the base class
     * clears the rest.
     */
    @Override
    public void removeData() {
        model.registry().removeRegistryListener(regListener, AttributeFactory.class);
        model.registry().removeRegistryListener(regListener, FacilityAttributeFactory.class);

        if (pointDataProviderRegistered) {
            model.registry().remove(pointDataProvider);
            pointDataProviderRegistered = false;
            pointDataProvider = null;
        }

        // Detaches only while the scenario still points at this layer, so any other facilities
        // layer stays in place.
        if (scenario.getFacilitiesLayer() == this) {
            scenario.setFacilitiesLayer(null);
        }

        super.removeData();
    }

    /**
     * Replaces this layer's legend entries. The key carries the layer UUID, so several facilities
     * layers keep separate entries.
     */
    public void updateLegend() {
        ViaLegend legend = this.model.getLegend();
        legend.removeAll(this);

        String key = "facilities:" + getUUID();

        ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
        groupProvider.optionGroup = displaySettingsData.facilityOptionGroup;
        groupProvider.colorGroup = displaySettingsData.facilityColorGroup;
        groupProvider.transparencyGroup = displaySettingsData.facilityTransparencyGroup;
        groupProvider.sizeGroup = displaySettingsData.facilitySizeGroup;

        // Icons are drawn with the default symbol option, filled and sized to the legend's icon
        // dimensions; with no default option an empty ImageIcon is returned.
        ViaLegendEntryCreator.LegendIconCreator iconCreator = new ViaLegendEntryCreator.LegendIconCreator() {
            @Override
            public Icon createIcon(int color, float size, float width, float angle) {
                int iconWidth = ViaLegendEntryCreator.iconWidth;
                int iconHeight = ViaLegendEntryCreator.iconHeight;
                boolean fill = true;

                Option<SymbolPainter> defaultOption =
                  FacilitiesLayerImpl.this.displaySettingsData.getDefaultOption();

                if (defaultOption == null) {
                    return new ImageIcon();// no default symbol, so an empty icon
                } else {
                    return defaultOption.get().
                            getIcon(iconWidth, iconHeight, color, size, fill, angle);
                }
            }};

        ViaLegendEntryCreator.
                createEntries(legend, this, iconCreator, key, getName(), groupProvider);
    }

    /**
     * Looks facilities up directly in the dataset and ignores the display filter, unlike the
     * quadtree-based lookups.
     */
    public Facility getFacility( Id id ) {
        return facilitiesDS.getFacilities().getFacility( id );
    }

    public final Iterable<? extends Facility> getFacilities() {
        return facilitiesDS.getFacilities().values();
    }

    @Override
    public AttributesManager<? extends Attribute> attributes() {
        return attributesManager;
    }


    @Override
    public LayerDataWriter getDataWriter() {
        // Always writes format version 2.
        return new FacilitiesLayerIO.DataWriter_V2(this);
    }

    @Override
    public void storeConfiguration(Group config) {
        super.storeConfiguration(config);
        FacilitiesLayerStylesIO.storeConfiguration(config, this);
    }

    /**
     * The form is refreshed after the styles are read so that it shows the loaded values;
     * loadStyle does the same.
     */
    @Override
    public void loadConfiguration(Group config) {
        super.loadConfiguration(config);
        FacilitiesLayerStylesIO.loadConfiguration(config, this);
        updateSettingsPanel();
    }

    public void saveStyle(Group style) {
        FacilitiesLayerStylesIO.saveStyle( style, this );
    }

    public void loadStyle(Group style) {
        FacilitiesLayerStylesIO.loadStyle(style, this);
        updateSettingsPanel();
    }

    /**
     * Versions 1 and 2 have their own readers; any other version goes to the base class.
     */
    @Override
    public LayerDataReader getDataReader( long writerVersion ) {
        if (writerVersion == 1) {
            return new FacilitiesLayerIO.DataReader_V1(this);
        }
        if (writerVersion == 2) {
            return new FacilitiesLayerIO.DataReader_V2(this);
        }
        return super.getDataReader(writerVersion);
    }

    /**
     * Builds a new set of action objects on every call.
     */
    public Action[] getLayerActions() {
        return new Action[] {
                new StatsAction(this),
                new FacilitiesCutterAction(this, model),
                new FacilitiesExportAction(this, model)
        };
    }

    public ScriptLayer<FacilitiesLayerImpl> getScriptingLayer(ScriptContext context) {
        return new FacilitiesScriptLayer(this, context);
    }

    /**
     * Gives scripts the settings panel's raw scale value as a size property they can read and
     * write.
     */
    public static class FacilitiesScriptLayer extends ScriptLayer<FacilitiesLayerImpl> {
        FacilitiesScriptLayer(FacilitiesLayerImpl layer, ScriptContext context) {
            super(layer, context);
        }

        public int getSize() {
            return getLayer().settingsPanel.getRawScaleValue();
        }

        public void setSize(int size) {
            getLayer().settingsPanel.setRawScaleValue(size);
        }
    }
}
