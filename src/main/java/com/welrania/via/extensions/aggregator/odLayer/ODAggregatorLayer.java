/*
 * Aggregates origin-destination records from point or relation data providers into zones, then
 * draws them as rectangles, symbols, charts, labels and relation lines between zones. The
 * constructor wires three attribute managers together: zone attributes, per-source OD attributes
 * and relation attributes, with listeners that keep them in step. display() checks data versions
 * and the valid time window, starts reloadData() when a reload is needed, and then walks the
 * visible region with display visitors. reloadData() fills a fresh zone set on a background thread
 * and publishes the results only if no newer load has started since. The relation quad tree is
 * replaced and read under the layer's monitor.
 */
package com.welrania.via.extensions.aggregator.odLayer;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.AttributedDataProvider;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesChangeEvent;
import com.welrania.via.data.attributes.AttributesChangeListener;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.data.relations.RelationDataProvider;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.common.AbstractDataSettings;
import com.welrania.via.extensions.aggregator.common.AggregatorShapeExport;
import com.welrania.via.extensions.aggregator.common.Method;
import com.welrania.via.extensions.aggregator.common.SettingsPanel;
import com.welrania.via.extensions.aggregator.common.attributes.AggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.AreaAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.DiscreteShapeZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.NumericShapeZoneAttribute;
import com.welrania.via.extensions.aggregator.common.display.AggregatorChartDisplayVisitor;
import com.welrania.via.extensions.aggregator.common.display.AggregatorLabelDisplayVisitor;
import com.welrania.via.extensions.aggregator.common.display.AggregatorLayerStylesIO;
import com.welrania.via.extensions.aggregator.common.display.AggregatorSymbolDisplayVisitor;
import com.welrania.via.extensions.aggregator.common.display.AggregatorZoneDisplayVisitor;
import com.welrania.via.extensions.aggregator.common.display.DisplayVisitor;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.data.GridAggregation;
import com.welrania.via.extensions.aggregator.odLayer.attributes.DiscreteRelationAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.attributes.NumericRelationAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttributesManager;
import com.welrania.via.extensions.aggregator.odLayer.attributes.RelationAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.attributes.RelationAttributesManager;
import com.welrania.via.extensions.aggregator.odLayer.attributes.RelationODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.ODDataSettings;
import com.welrania.via.extensions.aggregator.odLayer.display.AggregatorRelationCircleDisplayVisitor;
import com.welrania.via.extensions.aggregator.odLayer.display.AggregatorRelationDisplayVisitor;
import com.welrania.via.extensions.aggregator.odLayer.display.ODAggregatorLayerStylesIO;
import com.welrania.via.extensions.aggregator.odLayer.display.ODAggregatorSetupDialog;
import com.welrania.via.extensions.aggregator.odLayer.display.VisibleRelationsIdentifier;
import com.welrania.via.extensions.aggregator.queries.odZoneQuery.ODAggregationZoneQuery;
import com.welrania.via.extensions.aggregator.shapes.ShapeZone;
import com.welrania.via.extensions.aggregator.shapes.ShapesAggregation;
import com.welrania.via.extensions.aggregator.squareGrid.SquareGridAggregation;
import com.welrania.via.extensions.shapeFile.data.Rect;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendEntryCreator;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.ExtentCalculator;
import com.welrania.via.utils.ViaUtils;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * Layer that aggregates origin-destination data (points or relations) into zones.
 */
public class ODAggregatorLayer extends AbstractAggregatorLayer<ODDataSettings> {
    public final static String LAYER_TYPE_NAME = "OD Aggregator";
    /**
     * Sum of provider data versions taken when the last load started; dataOutdated() compares it
     * with the current sum. It starts at -1, so the first check differs unless getSumDataVersion()
     * also returns -1 because a provider is null.
     */
    private long extDataVersion = -1;
    /**
     * Bounding box of the loaded origins and destinations; it stays null until a load completes
     * and is still the latest one.
     */
    private AbstractLayer.Extent extent = null;
    private final ODAggregatorTableExport exportAction;
    private final AggregatorShapeExport shapeExportAction;
    private final RelationAttributesManager relationAttributesManager = new RelationAttributesManager();
    private final ODAggregatorAttributesManager odAttributesManager = new ODAggregatorAttributesManager();
    /**
     * Time window in which the loaded values stay valid; display() reloads when the current time
     * falls outside [start, end).
     */
    protected double validTimeRangeStart = Double.NEGATIVE_INFINITY;
    protected double validTimeRangeEnd = Double.POSITIVE_INFINITY;
    /**
     * NaN marks that the loaded data has no time range; otherwise these hold the published minimum
     * and maximum times.
     */
    private float timeMin = Float.NaN;
    private float timeMax = Float.NaN;
    /**
     * Fixed overlay whose display() asks the model to redraw while the drawn and wanted
     * zone-drawing states differ; removeData() unregisters it.
     */
    private final Overlay redrawOverlay;
    private boolean zoneDrawingEnabled = true;
    private boolean zonesDrawn = true;
    /**
     * Set to false while the relation quad tree is rebuilt and true only once a non-null tree is
     * in place; display() draws relations only while it is true.
     */
    final AtomicBoolean relationQuadTreeValid = new AtomicBoolean(false);
    private VisualAreaQuadTree<ODAggregatorAttribute.DisplayRelationData> relationQuadTree = null;

    public ODAggregatorLayer(ViaModel model, boolean loadNow) {
        super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
        displaySettingsData = new ODAggregatorDisplaySettingsData(this);
        exportAction = new ODAggregatorTableExport(this);
        shapeExportAction = new AggregatorShapeExport(this);
        // The overlay is drawn on each model repaint, so comparing the two flags there causes a
        // further redraw until they match.
        redrawOverlay = new Overlay(model, "ODRedrawFixer") {
            @Override
            public void display(ViaDrawer drawer) {
                if (zonesDrawn != zoneDrawingEnabled) {
                    model.requestRedraw();
                }
            }

            @Override
            public void saveStyle(Group style) {
                // NOTHING TODO
            }

            @Override
            public void loadStyle(Group style) {
                // NOTHING TODO
            }
        };
        model.addFixedOverlay(redrawOverlay);
        // Mirrors each numeric or discrete shape-zone attribute as a pair of relation attributes,
        // one for the origin side (FROM) and one for the destination side (TO).
        attributesManager.addAttributesChangeListener(new AttributesChangeListener() {
            @Override
            public void attributesChanged(AttributesChangeEvent event) {
                // Events without an attribute carry nothing to mirror, so they are ignored.
                if (event.attribute == null) {
                    return;
                }
                switch (event.changeType) {
                    case ADD:
                        if (event.attribute instanceof NumericShapeZoneAttribute) {
                            relationAttributesManager.addAttribute(new NumericRelationAggregatorAttribute((NumericShapeZoneAttribute) event.attribute, RelationAggregatorAttribute.RelationAttributeType.FROM));
                            relationAttributesManager.addAttribute(new NumericRelationAggregatorAttribute((NumericShapeZoneAttribute) event.attribute, RelationAggregatorAttribute.RelationAttributeType.TO));
                        } else if (event.attribute instanceof DiscreteShapeZoneAttribute) {
                            relationAttributesManager.addAttribute(new DiscreteRelationAggregatorAttribute((DiscreteShapeZoneAttribute) event.attribute, RelationAggregatorAttribute.RelationAttributeType.FROM));
                            relationAttributesManager.addAttribute(new DiscreteRelationAggregatorAttribute((DiscreteShapeZoneAttribute) event.attribute, RelationAggregatorAttribute.RelationAttributeType.TO));
                        }
                        break;
                    case REMOVE:
                        // On removal, all three derived names are looked up (from, to and
                        // unknown). A name that is not registered gives null and is skipped, so
                        // removing an attribute that only had FROM and TO variants works.
                        if (event.attribute instanceof NumericShapeZoneAttribute || event.attribute instanceof DiscreteShapeZoneAttribute) {
                            List<Attribute> attributesToRemove = new ArrayList<>();
                            attributesToRemove.add(relationAttributesManager.getAttributeByName(RelationAggregatorAttribute.getFromAttributeName(event.attribute.getName())));
                            attributesToRemove.add(relationAttributesManager.getAttributeByName(RelationAggregatorAttribute.getToAttributeName(event.attribute.getName())));
                            attributesToRemove.add(relationAttributesManager.getAttributeByName(RelationAggregatorAttribute.getUnknownAttributeName(event.attribute.getName())));
                            attributesToRemove.stream().forEach(a -> {
                                if (a != null) {
                                    relationAttributesManager.removeAttribute(a);
                                }
                            });
                        }
                        break;
                }
            }
        });
        // Keeps the relation display's selected attribute name valid. The first relation OD
        // attribute added becomes the selection, and removing the selected one switches to the
        // first remaining OD attribute in name order.
        relationAttributesManager.addAttributesChangeListener(new AttributesChangeListener() {
            @Override
            public void attributesChanged(AttributesChangeEvent event) {
                // Only relation OD attributes can be selected for relation display; other relation
                // attributes do not change the selection.
                if (event.attribute == null || !(event.attribute instanceof RelationODAggregatorAttribute)) {
                    return;
                }
                switch (event.changeType) {
                    case ADD:
                        if (getDisplaySettingsData().relationAttributeGroup.attributeAttributeName == null) {
                            getDisplaySettingsData().relationAttributeGroup.attributeAttributeName = event.attribute.getName();
                        }
                        break;
                    case REMOVE:
                        if (event.attribute.getName().equals(getDisplaySettingsData().relationAttributeGroup.attributeAttributeName)) {
                            List<ODAggregatorAttribute> remainingAttributes = getODAggregatorAttributes();
                            getDisplaySettingsData().relationAttributeGroup.attributeAttributeName = remainingAttributes.get(0).getName();
                        }
                        break;
                }
            }
        });
        // creates the default area attribute
        AreaAttribute areaAttribute = new AreaAttribute(attributesFactory, UUID.randomUUID().toString(), this);
        attributesManager.addAttribute(areaAttribute);
        relationAttributesManager.addAttribute(new NumericRelationAggregatorAttribute(areaAttribute, RelationAggregatorAttribute.RelationAttributeType.FROM));
        relationAttributesManager.addAttribute(new NumericRelationAggregatorAttribute(areaAttribute, RelationAggregatorAttribute.RelationAttributeType.TO));
        // With loadNow the layer starts with a 500-unit square grid and a Count source, and begins
        // loading at once; otherwise the settings come later, for example from
        // loadConfiguration().
        if (loadNow) {
            loadDefaults();
            reloadData();
        }
    }

    @Override
    public ODAggregatorSetupDialog getAggregatorSetupDialog() {
        return new ODAggregatorSetupDialog(this);
    }

    @Override
    public ODAggregatorDisplaySettingsData getDisplaySettingsData() {
        return (ODAggregatorDisplaySettingsData) displaySettingsData;
    }

    public RelationAttributesManager getRelationAttributesManager() {
        return relationAttributesManager;
    }

    public ODAggregatorAttributesManager getODAttributesManager() {
        return odAttributesManager;
    }

    /**
     * One data source produces one OD attribute, keyed by the source's UUID, which reloadData()
     * and updateAggregatorAttribute() use to find it again. Its incoming and outgoing views are
     * registered as zone attributes, and its relation view as a relation attribute.
     */
    @Override
    public void addAggregatorAttribute(ODDataSettings dataSettings) {
        ODAggregatorAttribute attribute = new ODAggregatorAttribute(attributesFactory, dataSettings.uuid.toString(), dataSettings.name, getDisplaySettingsData());
        odAttributesManager.addAttribute(attribute);
        attributesManager.addAttribute(attribute.getIncomingAttribute());
        attributesManager.addAttribute(attribute.getOutgoingAttribute());
        relationAttributesManager.addAttribute(attribute.getRelationAttribute());
    }

    @Override
    public void updateAggregatorAttribute(ODDataSettings dataSettings) {
        // Only the name follows the settings; an unknown UUID is ignored.
        ODAggregatorAttribute attribute = odAttributesManager.getAttributeByUUID(dataSettings.uuid.toString());
        if (attribute != null) {
            attribute.setName(dataSettings.name);
        }
    }

    /**
     * Returns the circle size in meter for the provided zone id.
     * This depends on the used aggregation type and the zone size.
     */
    public float getCircleSize(Id zoneId) {
        // A grid gives every zone a quarter of the cell size, for example 500 becomes 125.
        if (aggregation instanceof GridAggregation) {
            return (float) (((GridAggregation) aggregation).getGridSize() * 0.25);
        } else if (aggregation instanceof ShapesAggregation) {
            // A shape zone uses a quarter of the longer side of its bounding box: an extent 1000
            // wide and 400 high gives 250. A zone with no shape or extent gives 0.
            ShapeZone shapeZone = (ShapeZone) ((ShapesAggregation) aggregation).getZone(zoneId);
            if (shapeZone == null || shapeZone.getShape() == null || shapeZone.getShape().getExtent() == null) {
                return 0.0f;
            }
            Rect extent = shapeZone.getShape().getExtent();
            return (float) (Math.max(extent.maxX - extent.minX, extent.maxY - extent.minY) * 0.25);
        }
        return 0.0f;
    }

    public long getIntDataVersion() {
        return intDataVersion.get();
    }

    /**
     * Returns only OD attributes, sorted by name in a read-only list. The relation-attribute
     * listener takes element 0 of this list as the fallback selection.
     */
    public List<ODAggregatorAttribute> getODAggregatorAttributes() {
        return Collections.unmodifiableList(odAttributesManager.getAttributes()
                .stream()
                .filter(ODAggregatorAttribute.class::isInstance)
                .map(ODAggregatorAttribute.class::cast)
                .sorted((a1, a2) -> a1.getName().compareTo(a2.getName()))
                .collect(Collectors.toList()));
    }

    /**
     * Returns the zone data of the provided zone id for every odAggregatorAttribute.
     */
    public Map<String, ODZoneData> getZoneData(Id zoneId) {
        // Keys are attribute names. Collectors.toMap throws IllegalStateException on a duplicate
        // key, so OD attribute names must be unique for this call.
        return odAttributesManager.getAttributes().stream()
                .filter(ODAggregatorAttribute.class::isInstance)
                .map(ODAggregatorAttribute.class::cast)
                .collect(Collectors.toMap(attribute -> attribute.getName(), attribute -> attribute.getODZoneData(zoneId)));
    }

    @Override
    public void removeData() {
        // now remove fixed overlay
        model.removeFixedOverlay(redrawOverlay);
    }

    private void loadDefaults() {
        // Default aggregation is a square grid of size 500; aggregationChanged() is called
        // straight after the assignment.
        aggregation = new SquareGridAggregation(500.0);
        aggregationChanged();
        ODDataSettings dataSettings = new ODDataSettings();
        dataSettings.method = Method.COUNT;
        // A relation provider is preferred, and a point provider is used only when the registry
        // has no relation provider.
        dataSettings.provider = model.registry().find(RelationDataProvider.class);
        if (dataSettings.provider == null) {
            // no relation provider found - now use point provider
            dataSettings.provider = model.registry().find(PointDataProvider.class);
        }
        dataSettings.name = "Count";
        dataSettings.uuid = UUID.randomUUID();
        dataSettings.guessDestinationAttributes();
        // Without any provider the default source is not registered, so the layer has no data
        // settings and reloadData() returns without loading.
        if (dataSettings.provider != null) {
            displaySettingsData.addOrUpdateDataSettings(dataSettings);
            displaySettingsData.zoneColorGroup.mappingAttributeName = "Count (in)";
            displaySettingsData.zoneColorGroup.type = SelectorGroup.PropertyType.MAPPING;
        }
    }

    @Override
    public void display(ViaDrawer drawer, float time) {
        // A reload is triggered when the time leaves the valid window, provider versions moved, or
        // aggregationChanged() reports true.
        if (time < validTimeRangeStart || time >= validTimeRangeEnd || dataOutdated() || aggregationChanged()) {
            displaySettingsData.checkDataTypes();
            Thread th = reloadData();
            // While the painter records output, the draw waits for the load so the recorded frame
            // holds the new data rather than the previous zones. For interactive drawing the load
            // runs on, and its end requests a redraw.
            if (th != null && drawer.getPainter().isRecording()) {
                try {
                    th.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (displaySettingsData.showChart) {
            updateChartCacheIfNecessary(time);
        }

        // Draw order is rectangles, symbols, charts, relations, then labels. All passes use the
        // same visible rectangle and coordinate transformation.
        if (getDisplaySettingsData().zoneDrawingEnabled) {
            final Rectangle2D r = drawer.getPainter().getVisibleRect();
            // Identity is used unless both painter CRSs are set; in that case the base-to-target
            // transformation is built from their descriptions and the painter switches to the
            // target CRS.
            CoordinateTransformation ct = new IdentityTransformation();
            if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
                ct = CoordinateTransformationFactory.getTransformation(
                        drawer.getPainter().getBaseCrs().getDescription(),
                        drawer.getPainter().getTargetCrs().getDescription());
                drawer.getPainter().applyTargetCrs();
            }

            // draw zone rectangle
            if (displaySettingsData.showZone) {
                DisplayVisitor<?> visitor = new AggregatorZoneDisplayVisitor<>(drawer, this, ct, time);
                aggregation.forAllZoneInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor);
            }

            // draw zone symbol
            if (displaySettingsData.showSymbol) {
                DisplayVisitor<?> visitor = new AggregatorSymbolDisplayVisitor<>(drawer, this, ct, time);
                aggregation.forAllZoneInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor);
            }

            // draw zone chart
            if (displaySettingsData.showChart) {
                DisplayVisitor<?> visitor = new AggregatorChartDisplayVisitor<>(drawer, this, ct, time);
                aggregation.forAllZoneInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor);
            }

            // draw relation
            // The relations are drawn under the layer's lock, which a load also takes to replace them.
            synchronized (this) {
                if (displaySettingsData instanceof ODAggregatorDisplaySettingsData &&
                        ((ODAggregatorDisplaySettingsData) displaySettingsData).showRelation && relationQuadTree != null && relationQuadTreeValid.get()) {
                    // The identifier pass goes first over the visible relations; the circle and
                    // line visitors then get it, so they work from the same set that pass found.
                    VisibleRelationsIdentifier identifier = new VisibleRelationsIdentifier(drawer, this, time);
                    relationQuadTree.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), identifier, false);

                    // Circles are drawn only when enabled and the radius is not negative, and
                    // before the lines of the same pass.
                    if (getDisplaySettingsData().drawCircle && getDisplaySettingsData().circleRadius >= 0) {
                        AggregatorRelationCircleDisplayVisitor visitor = new AggregatorRelationCircleDisplayVisitor(drawer, this, ct, time, identifier);
                        relationQuadTree.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor, false);
                    }

                    AggregatorRelationDisplayVisitor visitor = new AggregatorRelationDisplayVisitor(drawer, this, ct, time, identifier);
                    relationQuadTree.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor, false);
                }
            }

            // draw zone label
            if (displaySettingsData.showLabel && !displaySettingsData.showSymbol && !displaySettingsData.showChart) {
                DisplayVisitor<?> visitor = new AggregatorLabelDisplayVisitor<>(drawer, this, ct, time);
                aggregation.forAllZoneInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor);
            }
        }
    }

    @Override
    public JPanel getSettingsPanel() {
        // The panel and its zone query handler are built on first request only. updateInfo() runs
        // right after, because it does nothing while the panel is null.
        if (settingsPanel == null) {
            ODAggregationZoneQuery queryHandler = new ODAggregationZoneQuery(model, this);
            settingsPanel = new SettingsPanel<>(this, queryHandler);
            updateInfo();
        }
        return settingsPanel;
    }

    @Override
    public AbstractLayer.Extent getExtent() {
        return extent;
    }

    @Override
    public float getMinTime() {
        return timeMin;
    }

    @Override
    public float getMaxTime() {
        return timeMax;
    }

    private boolean dataOutdated() {
        // With no data sources, version changes never force a reload.
        if (displaySettingsData.dataSettings == null || displaySettingsData.dataSettings.size() == 0) {
            return false;
        }
        long sumDataVersion = getSumDataVersion();
        return extDataVersion != sumDataVersion;
    }

    /**
     * The settings' version offset plus each provider's data version: an offset of 3 with
     * providers at 10 and 7 gives 20. Any source without a provider yields -1, whatever the others
     * hold.
     */
    private long getSumDataVersion() {
        long sumDataVersion = displaySettingsData.getDataVersionOffset();
        for (ODDataSettings dataSettings : displaySettingsData.dataSettings) {
            if (dataSettings.provider == null) {
                return -1;
            }
            sumDataVersion += dataSettings.provider.getDataVersion();
        }
        return sumDataVersion;
    }

    /**
     * Returns the started load thread, or null when there are no data sources or no aggregation,
     * in which case display() has nothing to wait for.
     */
    private Thread reloadData() {
        double currentTime = model.timeModel().getCurrentTime();
        updateInfo();
        // update aggregation
        aggregationChanged();

        if (displaySettingsData.dataSettings == null || displaySettingsData.dataSettings.size() == 0 || aggregation == null) {
            return null;
        }
        // load zones in the background - remember the version of this load
        extDataVersion = getSumDataVersion();
        // Each load takes a new internal version. A load that finds a higher version at its end
        // has been superseded and does not publish its zones, extent or time range.
        final long thisVersion = intDataVersion.incrementAndGet();
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The valid window is reset to unbounded; the loaders narrow it to the time window
                // of their time-dependent filtering.
                validTimeRangeStart = Double.NEGATIVE_INFINITY;
                validTimeRangeEnd = Double.POSITIVE_INFINITY;
                // The aggregation is reset before the sources are loaded, so zones from the
                // previous load do not add into the new sums.
                aggregation.reset();
                ExtentCalculator extentCalculator = new ExtentCalculator();
                ConvexHull convexHull = new ConvexHull();
                double timeMin = Double.POSITIVE_INFINITY;
                double timeMax = Double.NEGATIVE_INFINITY;
                boolean hasTimeAttribute = false;
                double defaultZoneValue = 0;
                // Only grids with empty-zone filling pass the configured empty value to the
                // loaders; otherwise empty zones default to 0.
                if (aggregation instanceof GridAggregation && displaySettingsData.includeEmptyZones) {
                    defaultZoneValue = displaySettingsData.valueForEmptyZones;
                }
                // Shared by all sources of this load: each loader adds its zones here and extends
                // the common extent and convex hull.
                Set<AggregationZone> zones = new LinkedHashSet<>();
                Set<ODAggregatorAttribute> attributes = new LinkedHashSet<>();
                // load the data of every data source into its attribute
                for (ODDataSettings dataSettings : displaySettingsData.getDataSettings()) {
                    if (dataSettings.provider == null) {
                        continue;
                    }
                    // Sources whose UUID has no matching OD attribute are skipped, as are sources
                    // without a provider.
                    AggregationZoneAttribute zoneAttribute = (AggregationZoneAttribute) odAttributesManager.getAttributeByUUID(dataSettings.uuid.toString());
                    if (null == zoneAttribute || !(zoneAttribute instanceof ODAggregatorAttribute)) {
                        continue;
                    }
                    ODAggregatorAttribute attribute = (ODAggregatorAttribute) zoneAttribute;

                    attributes.add(attribute);

                    // load attribute values for zone
                    if (dataSettings.provider instanceof PointDataProvider) {
                        // Point sources need both destination coordinate indices; if either is
                        // negative the source is skipped. The loaders run synchronously inside
                        // this thread, one after another.
                        if (dataSettings.destXAttributeIndex >= 0 && dataSettings.destYAttributeIndex >= 0) {
                            // point data
                            new PointDataLoader(ODAggregatorLayer.this, dataSettings, attribute, zones, defaultZoneValue, thisVersion, currentTime, extentCalculator, convexHull, (PointDataProvider) dataSettings.provider).run();
                        }
                    } else if (dataSettings.provider instanceof RelationDataProvider) {
                        // relation data
                        new RelationDataLoader(ODAggregatorLayer.this, dataSettings, attribute, zones, defaultZoneValue, thisVersion, currentTime, extentCalculator, convexHull, (RelationDataProvider) dataSettings.provider).run();
                    }

                }

                // For grids, empty zones are created across the combined extent and their count is
                // set on every loaded attribute; without empty-zone filling the count is 0. The
                // grid's quad tree is built after all zones exist.
                if (aggregation instanceof GridAggregation) {
                    int numZones = 0;
                    if (displaySettingsData.includeEmptyZones) {
                        ((GridAggregation) aggregation).createZonesInExtent(extentCalculator.getMinX(), extentCalculator.getMaxX(),
                                extentCalculator.getMinY(),
                                extentCalculator.getMaxY());
                        numZones = ((GridAggregation) aggregation).getNumberOfZones();
                    }
                    for (ODAggregatorAttribute attribute : attributes) {
                        attribute.setNumberOfZones(numZones);
                    }

                    ((GridAggregation) aggregation).initQuadTree();
                }

                // check version
                if (intDataVersion.get() == thisVersion) {
                    // yes, still relevant

                    // create convex hull point array
                    createConvexHull(convexHull);

                    // Published state is replaced as a whole set of new objects, and a redraw and
                    // extent recalculation are requested so the view picks them up.
                    ODAggregatorLayer.this.zones = zones;
                    ODAggregatorLayer.this.extent = new AbstractLayer.Extent((float) extentCalculator.getMinX(), (float) extentCalculator.getMinY(), (float) extentCalculator.getMaxX(),
                            (float) extentCalculator.getMaxY());
                    model.requestRedraw();
                    if (hasTimeAttribute) {
                        ODAggregatorLayer.this.timeMin = (float) timeMin;
                        ODAggregatorLayer.this.timeMax = (float) timeMax;
                    } else {
                        ODAggregatorLayer.this.timeMin = Float.NaN;
                        ODAggregatorLayer.this.timeMax = Float.NaN;
                    }
                    model.recalcExtent();
                }
                // create new chart range
                ODAggregatorLayer.this.displaySettingsData.setChartRange(new ChartRange());

                // update relation
                String relationAttributeName = getDisplaySettingsData().relationAttributeGroup.attributeAttributeName;
                // The relation tree is built from the attribute selected for relation display.
                // Without one, the thresholds are reset and relation drawing stays off.
                ODAggregatorAttribute relationAttribute = getODAttributesManager().getAttributeByName(relationAttributeName);
                if (relationAttribute != null) {
                    getDisplaySettingsData().relationSettings.fetchThresholds(relationAttribute);
                    initRelationQuadTree(relationAttribute);
                } else {
                    // reset tresholds
                    getDisplaySettingsData().relationSettings.resetTresholds();
                    relationQuadTreeValid.set(false);
                }
                updateLegend();
            }

            // Copies the hull points into an array sized by the iterator's point count, filled in
            // iteration order.
            private void createConvexHull(ConvexHull convexHull) {
                ConvexHull.PointIterator pti = convexHull.getHull();
                convexHullPoints = new Point2D[pti.pointsCount()];
                for (int i = 0; pti.hasNext(); i++) {
                    pti.next();
                    convexHullPoints[i] = new Point2D.Double(pti.x(), pti.y());
                }
            }
        });
        th.start();
        return th;
    }

    /**
     * Init the relation quad tree from the provided attribute.
     */
    private synchronized void initRelationQuadTree(ODAggregatorAttribute relationAttribute) {
        // Runs under the same monitor as the relation pass in display(), so a draw never sees a
        // half-replaced tree. The flag stays false if building returns null.
        relationQuadTreeValid.set(false);
        relationQuadTree = relationAttribute.buildRelationQuadTree(zones);
        relationQuadTreeValid.set(relationQuadTree != null);
    }

    /**
     * Shows why nothing can load: a missing data source is reported before a missing aggregation.
     * An empty text clears the label.
     */
    private void updateInfo() {
        if (settingsPanel == null) {
            return;
        }
        String text;
        if (displaySettingsData.dataSettings == null || displaySettingsData.dataSettings.size() == 0) {
            text = "No data source selected.";
        } else if (aggregation == null) {
            text = "No aggregation specified.";
        } else {
            text = "";
        }
        settingsPanel.setInfoLabel(text);
    }

    /**
     * Shape export comes first, then table export.
     */
    public Action[] getLayerActions() {
        return new Action[]{
                shapeExportAction,
                exportAction
        };
    }

    /**
     * Returns null when no aggregation is set; otherwise the aggregation maps the coordinate to
     * its zone.
     */
    public AggregationZone getZone(double x, double y) {
        if (aggregation == null) {
            return null;
        }
        return aggregation.getZoneForCoord(x, y);
    }

    @Override
    public void storeConfiguration(Group config) {
        // Base settings load first, then the OD-specific styles through the handler. Loading
        // refreshes an existing form and then starts a reload, and loadStyle() follows the same
        // order.
        super.storeConfiguration(config);
        ODAggregatorLayerStylesIO.storeConfiguration(config, this, new ODAggregatorLayerStylesHandler(this));
    }

    @Override
    public void loadConfiguration(Group config) {
        super.loadConfiguration(config);
        ODAggregatorLayerStylesIO.loadConfiguration(config, this, new ODAggregatorLayerStylesHandler(this));
        if (settingsPanel != null) {
            settingsPanel.updateForm();
        }
        reloadData();
    }

    public void saveStyle(Group style) {
        ODAggregatorLayerStylesIO.saveStyle(style, this, new ODAggregatorLayerStylesHandler(this));
    }

    public void loadStyle(Group style) {
        ODAggregatorLayerStylesIO.loadStyle(style, this, new ODAggregatorLayerStylesHandler(this));
        if (settingsPanel != null) {
            settingsPanel.updateForm();
        }
        reloadData();
    }

    @Override
    public AttributedDataProvider findProviderByName(String name) {
        // Relation providers are searched before point providers, so on a shared name the relation
        // provider wins. The name must not be null, because it is the receiver of equals.
        for (RelationDataProvider provider : model.registry().findAll(RelationDataProvider.class)) {
            if (name.equals(provider.getName())) {
                return provider;
            }
        }
        for (PointDataProvider provider : model.registry().findAll(PointDataProvider.class)) {
            if (name.equals(provider.getName())) {
                return provider;
            }
        }
        return null;
    }

    @Override
    public void updateLegend() {
        ViaLegend legend = model.getLegend();
        // All entries of this layer are removed first, so repeated calls replace the legend rather
        // than adding to it. Without an aggregation the layer ends up with no entries.
        legend.removeAll(this);
        if (aggregation == null) {
            return;
        }
        if (displaySettingsData.showZone) {
            // Keys carry the layer UUID, so entries of different aggregator layers stay apart.
            String key = "aggregator:zones:" + getUUID();
            ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
            groupProvider.colorGroup = displaySettingsData.zoneColorGroup;
            groupProvider.transparencyGroup = displaySettingsData.zoneTransparencyGroup;
            ViaLegendEntryCreator.LegendIconCreator iconCreator = (color, size, width, angle) -> {
                return IconCreator.createIcon(16, 16, g -> {
                    g.setColor(ColorUtils.int2color(color));
                    g.fillRect(0, 0, 16, 16);
                });
            };
            ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key, getName(), groupProvider);
        }
        if (displaySettingsData.showSymbol) {
            String key = "aggregator:symbols:" + getUUID();
            ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
            groupProvider.optionGroup = displaySettingsData.symbolOptionGroup;
            groupProvider.colorGroup = displaySettingsData.symbolColorGroup;
            groupProvider.sizeGroup = displaySettingsData.symbolSizeGroup;
            groupProvider.transparencyGroup = displaySettingsData.symbolTransparencyGroup;
            ViaLegendEntryCreator.LegendIconCreator iconCreator = (color, size, width, angle) -> {
                return IconCreator.createIcon(16, 16, g -> {
                    g.setColor(ColorUtils.int2color(color));
                    // The icon side is twice the size, capped at 16 and centred: size 3 gives a
                    // 6-pixel square from 5 to 11, and size 10 fills the whole 16-pixel icon.
                    int s = Math.min((int) (size * 2), 16);
                    g.fillRect(8 - s / 2, 8 - s / 2, s, s);
                });
            };
            ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key, getName(), groupProvider);
        }
        if (displaySettingsData.showChart) {
            String key = "aggregator:charts:" + getUUID();
            ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
            // Chart groups are converted into symbol option and color groups so the shared legend
            // creator can handle them the same way as symbols.
            groupProvider.optionGroup = ViaLegendEntryCreator.createSymbolOptionGroupFromChartOptionGroup(displaySettingsData.chartOptionGroup);
            groupProvider.colorGroup = ViaLegendEntryCreator.createColorGroupFromAttributesGroup(displaySettingsData.chartColorGroup);
            groupProvider.sizeGroup = displaySettingsData.chartSizeGroup;
            groupProvider.transparencyGroup = displaySettingsData.chartTransparencyGroup;
            ViaLegendEntryCreator.LegendIconCreator iconCreator = (color, size, width, angle) -> {
                return IconCreator.createIcon(16, 16, g -> {
                    g.setColor(ColorUtils.int2color(color));
                    int s = Math.min((int) (size * 2), 16);
                    g.fillRect(8 - s / 2, 8 - s / 2, s, s);
                });
            };
            ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key, getName(), groupProvider);
        }

    }

    /**
     * Supplies the OD-specific parts of configuration and style I/O: it creates OD data settings,
     * resolves providers by name, and reads and writes the destination indices and CRS settings.
     */
    private static class ODAggregatorLayerStylesHandler implements AggregatorLayerStylesIO.LayerStylesHandler {
        private final ODAggregatorLayer layer;

        public ODAggregatorLayerStylesHandler(ODAggregatorLayer layer) {
            this.layer = layer;
        }

        @Override
        public void loadProvider(Group data, AbstractDataSettings<?> dataSettings) {
            // The provider is stored by name and resolved against the current registry; a name
            // with no match leaves the provider null, so reloadData() skips that source.
            String provider = data.getParamValue("provider");
            ((ODDataSettings) dataSettings).provider = layer.findProviderByName(provider);
        }

        @Override
        public void addOrUpdateDataSettings(AbstractDataSettings<?> dataSettings) {
            layer.getDisplaySettingsData().addOrUpdateDataSettings((ODDataSettings) dataSettings);
        }

        @Override
        public AbstractDataSettings<?> createDataSettings() {
            return new ODDataSettings();
        }

        @Override
        public void loadDataSettings(Group data, AbstractDataSettings<?> abstractDataSettings) {
            if (abstractDataSettings instanceof ODDataSettings) {
                ODDataSettings dataSettings = (ODDataSettings) abstractDataSettings;
                // Both indices are required: Integer.parseInt throws NumberFormatException when a
                // parameter is missing or not a number.
                dataSettings.destXAttributeIndex = Integer.parseInt(data.getParamValue("destX"));
                dataSettings.destYAttributeIndex = Integer.parseInt(data.getParamValue("destY"));
                String convert = data.getParamValue("convertCoords");
                // CRS settings are read only when convertCoords is present; each CRS is restored
                // only when its description was written, together with its stored name.
                if (convert != null) {
                    dataSettings.convertCRS = Boolean.parseBoolean(convert);
                    String v = data.getParamValue("fromCRS:desc");
                    if (v != null) {
                        dataSettings.fromCRS = ViaUtils.findOrCreateCrs(layer.getModel(), data.getParamValue("fromCRS:name"), v);
                    }
                    v = data.getParamValue("toCRS:desc");
                    if (v != null) {
                        dataSettings.toCRS = ViaUtils.findOrCreateCrs(layer.getModel(), data.getParamValue("toCRS:name"), v);
                    }
                }
            }
        }

        @Override
        public void saveDataSettings(Group data, AbstractDataSettings<?> abstractDataSettings) {
            if (abstractDataSettings instanceof ODDataSettings) {
                ODDataSettings dataSettings = (ODDataSettings) abstractDataSettings;
                // Written under the same keys that loadDataSettings() reads. The CRS name and
                // description are written only for CRSs that are set, matching the null checks on
                // load.
                data.addParam("destX", Integer.toString(dataSettings.destXAttributeIndex));
                data.addParam("destY", Integer.toString(dataSettings.destYAttributeIndex));
                data.addParam("convertCoords", Boolean.toString(dataSettings.convertCRS));
                if (dataSettings.fromCRS != null) {
                    data.addParam("fromCRS:name", dataSettings.fromCRS.getName());
                    data.addParam("fromCRS:desc", dataSettings.fromCRS.getDescription());
                }
                if (dataSettings.toCRS != null) {
                    data.addParam("toCRS:name", dataSettings.toCRS.getName());
                    data.addParam("toCRS:desc", dataSettings.toCRS.getDescription());
                }
            }
        }
    }
}
