/*
 * Shows a transport network of links and nodes as a map layer, manages the attributes that style
 * them, and draws them either directly or through an image rendered in the background. loadNetwork
 * wraps the dataset in a layer-data object with spatial quad trees, registers one attribute per
 * object-attribute name, and computes the extent. display may start worker threads that reproject,
 * collapse or re-render, and they share the isUpdatingDatastructures and cacheIsBuilding flags
 * with the drawing thread. A registry listener keeps the link and node attribute factories in
 * step, and removeData detaches it. Nested classes expose the layer to scripts and export it, and
 * static parsers turn coordinate strings into link geometry.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.collections.IntSet;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.FileTypeGuesser;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualIntAreaQuadTree;
import com.welrania.utils.data.csv.CsvReader;
import com.welrania.utils.data.csv.CsvUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.data.objectAttributes.ObjectAttributesXmlReader;
import com.welrania.utils.data.quadtree.VisualIntQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.utils.swing.IconCreator;
import com.welrania.via.Transformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.FileType;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesChangeEvent;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.NetworkImpl;
import com.welrania.via.data.network.Node;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.network.actions.NetworkLayerActionWrapper;
import com.welrania.via.layers.network.actions.attributeManager.DiscreteLinkObjectAttribute;
import com.welrania.via.layers.network.actions.attributeManager.DiscreteNodeObjectAttribute;
import com.welrania.via.layers.network.actions.attributeManager.NumericLinkObjectAttribute;
import com.welrania.via.layers.network.actions.attributeManager.NumericNodeObjectAttribute;
import com.welrania.via.layers.network.actions.netExporter.GeoJsonNetworkExporter;
import com.welrania.via.layers.network.actions.netExporter.MatsimXmlNetworkExporter;
import com.welrania.via.layers.network.actions.netExporter.ShapeLinksExporter;
import com.welrania.via.layers.network.actions.netExporter.ShapeNodesExporter;
import com.welrania.via.layers.network.actions.stats.StatsAction;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.IntegratedLinkAttributeFactory;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttributeFactory;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.CapacityAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.FreespeedAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.LengthAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.LinkIdAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.NumberOfLanesAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.TransportModeAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.WrappedDiscreteNodeAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.WrappedNumericNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.IntegratedNodeAttributeFactory;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.builtin.NodeIdAttribute;
import com.welrania.via.layers.network.nodeattributes.builtin.NumberOfInLinksAttribute;
import com.welrania.via.layers.network.nodeattributes.builtin.NumberOfOutLinksAttribute;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendEntryCreator;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.floats.FloatList;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;

public class NetworkLayerImpl extends AbstractLayer implements NetworkLayer, StylesLayer {

    public static final String LAYER_TYPE_NAME = "Network";
    /**
     * Read once when the class loads. An unset property gives true, and any value other than a
     * case-insensitive "true" gives false.
     */
    static final boolean HAS_LINK_DETAILS = Boolean.parseBoolean(System.getProperty("via.linkDetails", "true"));

    /**
     * Fixed at construction. When true, loadNetwork builds EditableNetworkLayerData plus a
     * NetworkEditor, and getNetwork rebuilds a graph from the editing data on every call.
     */
    final boolean isEditable;
    /**
     * Stays null until loadNetwork runs, and stays null for layers that are not editable.
     */
    private NetworkEditor networkEditor = null;

    private Scenario scenario;
    /**
     * Set by loadNetwork. Drawing, geometry loading and createNetworkLayerData read it, so they
     * need loadNetwork to have run first.
     */
    NetworkDataset networkDataset = null;
    /**
     * Indexed links and nodes in the CRS last used for drawing. display may swap in a new instance
     * from a worker thread after reprojection. The NetworkData accessors return null or 0 while it
     * is null.
     */
    NetworkLayerData networkData = null;
    SettingsPanel settingsPanel = null;
    private Extent extent = null;
    /**
     * NaN until some attribute reports a finite time. recalcTimeExtent writes both fields, and
     * volatile makes the new values visible to other threads.
     */
    private volatile float minTime = Float.NaN;
    private volatile float maxTime = Float.NaN;
    
    /**
     * The last rendered network image. The cache thread writes it, and display reads it once into
     * a local variable so that a frame works on a single object.
     */
    private NetworkImageCache cache = null;
    /**
     * True while a cache-rendering thread runs. updateNetworkImageCache returns null instead of
     * starting a second one, and the thread clears the flag in its finally block.
     */
    private boolean cacheIsBuilding = false;
    private boolean cacheDisabled = false;

    /**
     * Forces a cache rebuild on the next display call. requestRedraw, loadNetwork, loadStyle and a
     * failed cache build set it; starting a rebuild clears it.
     */
    private boolean needsRedraw = false;

    /**
     * Set by calcExtent from the node bounding box. It keeps display off the image cache, switches
     * rounding to thousandths, changes offset and circle-size scaling, and turns off endpoint
     * trimming when geometry is loaded.
     */
    boolean isWGS84 = false;
    /**
     * True while a reprojection or collapse thread runs. display draws nothing until the thread,
     * or its uncaught-exception handler, clears the flag.
     */
    private boolean isUpdatingDatastructures = false;

    /**
     * Kept as a field so that removeData can remove the same listener instance for both registry
     * types.
     */
    private final RegistryListener registryListener;

    /**
     * Created lazily by getLayerActions and disposed in removeData.
     */
    private StatsAction statsAction = null;

    NetworkDisplaySettingsData displaySettingsData;

    /**
     * Null before the first display call. It is also reset to null while the collapse settings are
     * being rebuilt, until the worker thread stores a new instance.
     */
    NetworkCollapseData collapseData = null;

    /**
     * Link count of the last frame, which doDirectDraw uses to choose between direct drawing and
     * the cache. The starting value of Long.MAX_VALUE fails both of its tests, so the first frame
     * tries the cache.
     */
    private long lastDrawnLinksCount = Long.MAX_VALUE;

    private final NetworkLinksAttributesManager linkAttributesManager = new NetworkLinksAttributesManager(this);
    private final NetworkNodesAttributesManager nodeAttributesManager = new NetworkNodesAttributesManager(this);
    /**
     * Keyed by factory key, so a later factory with the same key replaces the earlier one.
     */
    private Map<String, AttributeFactory> linkAttributeFactories = new ConcurrentHashMap<>();
    private Map<String, AttributeFactory> nodeAttributeFactories = new ConcurrentHashMap<>();

    /**
     * Registered in the model registry on the first loadNetwork and removed in removeData. The
     * flag keeps repeated loads from registering a second provider.
     */
    private NodePointDataProvider pointDataProvider = null;
    private boolean pointDataProviderRegistered = false;

    /**
     * Set at the end of loadNetwork; getScriptingLayer waits for it.
     */
    private final AtomicBoolean networkDatasetLoaded = new AtomicBoolean(false);

    /**
     * Wires the layer into the registry and the attribute managers before any network is loaded.
     * Factories already in the registry are copied in: AttributeFactory entries go to both maps
     * and LinkAttributeFactory entries to the link map only. Later registry changes arrive through
     * registryChanged.
     */
    public NetworkLayerImpl(ViaModel model, Scenario scenario, String layerTypeName, boolean isEditable) {
        super(model, layerTypeName, LAYER_TYPE_NAME);
        this.isEditable = isEditable;
        this.scenario = scenario;
        displaySettingsData = new NetworkDisplaySettingsData(this);
        registryListener = this::registryChanged;
        model.registry().addRegistryListener(registryListener, AttributeFactory.class);
        model.registry().addRegistryListener(registryListener, LinkAttributeFactory.class);

        for (AttributeFactory factory : model.registry().findAll(AttributeFactory.class)) {
            linkAttributeFactories.put(factory.getKey(), factory);
            nodeAttributeFactories.put(factory.getKey(), factory);
        }
        for (AttributeFactory factory : model.registry().findAll(LinkAttributeFactory.class)) {
            linkAttributeFactories.put(factory.getKey(), factory);
        }

        // The builtin factory is stored under its key in both maps. The six link attributes and
        // three node attributes created below use fixed UUIDs, so every network layer uses the
        // same UUIDs for them.
        BuiltinAttributesFactory builtinAttributesFactory = new BuiltinAttributesFactory();
        linkAttributeFactories.put(builtinAttributesFactory.getKey(), builtinAttributesFactory);
        linkAttributesManager.addAttribute(new LinkIdAttribute(builtinAttributesFactory, "uuid-linkid", this));
        linkAttributesManager.addAttribute(new TransportModeAttribute(builtinAttributesFactory, "uuid-mode", this));
        linkAttributesManager.addAttribute(new LengthAttribute(builtinAttributesFactory, "uuid-length", this));
        linkAttributesManager.addAttribute(new CapacityAttribute(builtinAttributesFactory, "uuid-capacity", this));
        linkAttributesManager.addAttribute(new FreespeedAttribute(builtinAttributesFactory, "uuid-freespeed", this));
        linkAttributesManager.addAttribute(new NumberOfLanesAttribute(builtinAttributesFactory, "uuid-lanes", this));

        nodeAttributeFactories.put(builtinAttributesFactory.getKey(), builtinAttributesFactory);
        nodeAttributesManager.addAttribute(new NodeIdAttribute(builtinAttributesFactory, "uuid-nodeid", this));
        nodeAttributesManager.addAttribute(new NumberOfInLinksAttribute(builtinAttributesFactory, "uuid-inlinks", this));
        nodeAttributesManager.addAttribute(new NumberOfOutLinksAttribute(builtinAttributesFactory, "uuid-outlinks", this));

        // Each numeric or discrete node attribute added from now on is mirrored as two link
        // attributes: one reads the link's from node and one its to node. The three builtin node
        // attributes were added before this listener existed, so they get no wrappers. Example: a
        // node attribute "elevation" with UUID u yields "[From Node] elevation" (UUID from-u) and
        // "[To Node] elevation" (UUID to-u).
        nodeAttributesManager.addAttributesChangeListener(e -> {
            if (e.changeType == AttributesChangeEvent.ChangeType.ADD) {
                Attribute attribute = e.attribute;
                if (attribute instanceof NumericNodeAttribute) {
                    WrappedNumericNodeAttribute wrappedFrom = new WrappedNumericNodeAttribute(builtinAttributesFactory,
                                                                                              "from-" + attribute.getUUID(),
                                                                                              "[From Node] " + attribute.getName(),
                                                                                              (NumericNodeAttribute) attribute,
                                                                                              true, this);
                    linkAttributesManager.addAttribute(wrappedFrom);
                    WrappedNumericNodeAttribute wrappedTo = new WrappedNumericNodeAttribute(builtinAttributesFactory,
                                                                                            "to-" + attribute.getUUID(),
                                                                                            "[To Node] " + attribute.getName(),
                                                                                            (NumericNodeAttribute) attribute, false, this);
                    linkAttributesManager.addAttribute(wrappedTo);
                } else if (attribute instanceof DiscreteNodeAttribute) {
                    WrappedDiscreteNodeAttribute wrappedFrom = new WrappedDiscreteNodeAttribute(builtinAttributesFactory,
                                                                                                "from-" + attribute.getUUID(),
                                                                                                "[From Node] " + attribute.getName(),
                                                                                                (DiscreteNodeAttribute) attribute,
                                                                                                true, this);
                    linkAttributesManager.addAttribute(wrappedFrom);
                    WrappedDiscreteNodeAttribute wrappedTo = new WrappedDiscreteNodeAttribute(builtinAttributesFactory,
                                                                                              "to-" + attribute.getUUID(),
                                                                                              "[To Node] " + attribute.getName(),
                                                                                              (DiscreteNodeAttribute) attribute,
                                                                                              false, this);
                    linkAttributesManager.addAttribute(wrappedTo);
                }
            } else if (e.changeType == AttributesChangeEvent.ChangeType.REMOVE) {
                Attribute attribute = e.attribute;
                // The loop walks a snapshot list, so removeAttribute calls inside it cannot
                // disturb the iteration. Wrappers are matched to the removed node attribute by
                // identity, not by name.
                List<LinkAttribute> attributes = new ArrayList<>(linkAttributesManager.getAttributes());
                for (LinkAttribute attr : attributes) {
                    if (attr instanceof WrappedNumericNodeAttribute) {
                        if (attribute == ((WrappedNumericNodeAttribute)attr).getNodeAttribute()) {
                            linkAttributesManager.removeAttribute(attr);
                        }
                    } else if (attr instanceof WrappedDiscreteNodeAttribute) {
                        if (attribute == ((WrappedDiscreteNodeAttribute)attr).getNodeAttribute()) {
                            linkAttributesManager.removeAttribute(attr);
                        }
                    }
                }
            }
        });

        // If an attribute named "Allowed Transport Mode" is available, links are coloured through
        // its default colour rules instead of a fixed colour. The cast requires that attribute to
        // be discrete.
        LinkAttribute provider = displaySettingsData.getLinkAttributeProvider().getAttributeByName("Allowed Transport Mode");
        if (provider != null) {
            displaySettingsData.linkColorGroup.type = SelectorGroup.PropertyType.MAPPING;
            displaySettingsData.linkColorGroup.mappingAttributeName = "Allowed Transport Mode";
            displaySettingsData.linkColorGroup.colorMappings.put("Allowed Transport Mode",
                    ((DiscreteAttribute)provider).getDefaultColorRules());
        }

        // Any change to the link or node attributes recomputes the layer's time range.
        linkAttributesManager.addAttributesChangeListener(e -> recalcTimeExtent());
        nodeAttributesManager.addAttributesChangeListener(e -> recalcTimeExtent());

        settingsPanel = new SettingsPanel(this);

        // The legend is built from the initial display settings. The layer becomes the scenario's
        // network layer only if the scenario has none yet, and removeData undoes this only while
        // the scenario still points to this layer.
        updateLegend();
        if (this.scenario.getNetworkLayer() == null) {
            this.scenario.setNetworkLayer(this);
        }
    }

    @Override
    public Scenario getScenario() {
        return scenario;
    }

    public NetworkEditor getNetworkEditor() {
        return networkEditor;
    }

    // functions specific to the network layer

    public void loadNetwork(NetworkDataset networkDataSet) {
        this.networkDataset = networkDataSet;

        // Built with no CRS or coordinate transformation. display compares the data's CRS fields
        // with the painter's and rebuilds in the background when they differ.
        networkData = createNetworkLayerData(networkDataset.getNetwork(), null, null, null);

        if (isEditable) {
            // The cast holds because createNetworkLayerData builds EditableNetworkLayerData
            // whenever isEditable is set.
            this.networkEditor = new NetworkEditor(this, (EditableNetworkLayerData)networkData);
        } else {
            this.networkEditor = null;
        }

        // load obj attributes as node attributes
        if (networkDataSet.getNetwork().getNodeAttributes() != null) {
            // Only the first value seen for each name decides whether the attribute is numeric or
            // discrete. Example: if the first node carrying "height" has a double-compatible
            // value, "height" becomes a numeric attribute with UUID "uuid-height". Adding it also
            // creates the From/To link wrappers through the constructor's listener.
            IntegratedNodeAttributeFactory integratedFactory =
                    model.registry().find(IntegratedNodeAttributeFactory.class);
            ObjectAttributes oa = networkDataSet.getNetwork().getNodeAttributes();
            Set<String> foundAttributes = new HashSet<>();
            for (String id : oa.getObjectIds()) {
                for (String attributeName : oa.getAttributes(id).keySet()) {
                    if (!foundAttributes.contains(attributeName)) {
                        foundAttributes.add(attributeName);
                        Object o = oa.getAttribute(id, attributeName);
                        if (DoubleUtils.isDoubleCompatible(o)) {
                            nodeAttributesManager.addAttribute(new NumericNodeObjectAttribute(integratedFactory,
                                    "uuid-" + attributeName, this,
                                    oa, attributeName));
                        } else {
                            nodeAttributesManager.addAttribute(new DiscreteNodeObjectAttribute(integratedFactory,
                                    "uuid-" + attributeName, this,
                                    oa, attributeName));
                        }
                    }
                }
            }
        }

        // LOAD OBJECT ATTRIBUTES INTO ATTRIBUTE MANAGER
        if (networkDataSet.getNetwork().getLinkAttributes() != null) {
            // Same scan as for nodes, using the link object attributes and the integrated link
            // factory from the registry.
            IntegratedLinkAttributeFactory integratedFactory =
                    model.registry().find(IntegratedLinkAttributeFactory.class);
            ObjectAttributes oa = networkDataSet.getNetwork().getLinkAttributes();
            Set<String> foundAttributes = new HashSet<>();
            for (String id : oa.getObjectIds()) {
                for (String attributeName : oa.getAttributes(id).keySet()) {
                    if (!foundAttributes.contains(attributeName)) {
                        foundAttributes.add(attributeName);
                        Object o = oa.getAttribute(id, attributeName);
                        if (DoubleUtils.isDoubleCompatible(o)) {
                            linkAttributesManager.addAttribute(new NumericLinkObjectAttribute(integratedFactory,
                                    "uuid-" + attributeName, this,
                                    oa, attributeName));
                        } else {
                            linkAttributesManager.addAttribute(new DiscreteLinkObjectAttribute(integratedFactory,
                                    "uuid-" + attributeName, this,
                                    oa, attributeName));
                        }
                    }
                }
            }
        }

        // Computes the hull, extent and isWGS84 from the nodes. It must follow the networkData
        // assignment above because it reads nodes from there.
        calcExtent();

        // For a network with nodes but no links, node display is switched on and the settings
        // panel is refreshed to match.
        if (getLinksCount() == 0 && getNodesCount() > 0) {
            displaySettingsData.showNodes = true;
            settingsPanel.updateGui();
        }

        // needsRedraw forces a fresh cache. The model extent is recomputed because this layer's
        // extent has just changed.
        needsRedraw = true;
        model.recalcExtent();
        model.getView().requestRedraw();

        if (!pointDataProviderRegistered) {
            pointDataProvider = new NodePointDataProvider(this);
            model.registry().register(pointDataProvider);
            pointDataProviderRegistered = true;
        }

        // Set last, so getScriptingLayer returns only once the attributes and extent above exist.
        networkDatasetLoaded.set(true);
    }

    private NetworkLayerData createNetworkLayerData(Network network, Preferences.KnownCrs baseCrs, Preferences.KnownCrs crs,
                                                    CoordinateTransformation transform) {
        // The GUI busy counter is decremented in finally, so an exception while building the data
        // still leaves the count balanced. The link-detail setting is passed only to the
        // non-editable variant.
        getGuiDelegate().incBusyness();
        try {
            NetworkLayerData networkLayerData = null;
            if (isEditable) {
                networkLayerData = new EditableNetworkLayerData(this, networkDataset.getNetwork(), baseCrs, crs, transform);
            } else {
                networkLayerData = new DefaultNetworkLayerData(
                        this, networkDataset.getNetwork(), displaySettingsData.useLinkDetails, baseCrs, crs, transform);
            }
            return networkLayerData;
        } finally {
            getGuiDelegate().decBusyness();
        }
    }

    public NetworkDisplaySettingsData getDisplaySettingsData() {
        return displaySettingsData;
    }

    public NetworkDataset getNetworkDataset() {
        return networkDataset;
    }

    public NetworkLayerData getNetworkLayerData() {
        return networkData;
    }

    @Override
    public Network getNetwork() {
        // For editable layers, returns a new NetworkImpl filled with the current nodes and links
        // of the editing data, so edits are included but each call builds a fresh graph. Otherwise
        // returns the dataset's network object.
        if (isEditable) { // build network graph from util network data
             NetworkImpl network = new NetworkImpl();
             for (Node node : networkData.getNodes()) {
                 network.addNode(node);
             }
             for (com.welrania.via.data.network.Link link : networkData.getLinks()) {
                 network.addLink(link);
             }
             return network;
        } else {
            return networkDataset.getNetwork();
        }
    }

    @Override
    public void display(ViaDrawer drawer, float time) {
        // While a worker thread replaces networkData or collapseData, nothing is drawn, so a frame
        // never uses half-built structures.
        if (isUpdatingDatastructures) {
            return;
        }
        if (networkData != null) {
            // A target transformation means the view reprojects from the base CRS to a target CRS.
            // Without one, both CRS variables stay null.
            boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
            Preferences.KnownCrs baseCrs = null;
            Preferences.KnownCrs crs = null;
            // Captured before applyTargetCrs. The visible rectangle is read again afterwards as
            // targetRectangle, and drawNetwork receives both.
            Rectangle2D baseVisibleRect = drawer.getPainter().getVisibleRect();
            if (useTargetCrs) {
                drawer.getPainter().applyTargetCrs();
                baseCrs = drawer.getPainter().getBaseCrs();
                crs = drawer.getPainter().getTargetCrs();
            }

            boolean hasLinkDetails = displaySettingsData.useLinkDetails;
            // The dataset's network receives the current link-detail setting every frame, before
            // the layer data is compared against it.
            networkDataset.getNetwork().useLinkDetails(hasLinkDetails);
            // A rebuild is needed when either CRS differs by identity or the link-detail setting
            // changed. Example: switching on a target CRS makes crs non-null while the data still
            // holds its old CRS, so a reprojection thread starts.
            if (networkData.getUsedCrs() != crs || networkData.getBaseCrs() != baseCrs ||
                networkData.hasLinkDetails() != hasLinkDetails) {

                // Transforms from the base CRS description to the target CRS description, or is
                // the identity when no target CRS is active.
                final CoordinateTransformation ct = useTargetCrs ? CoordinateTransformationFactory.getTransformation(
                        drawer.getPainter().getBaseCrs().getDescription(),
                        crs.getDescription() ) : new IdentityTransformation();

                // Stops any initialization still running on the current data before its
                // replacement is built.
                networkData.abortInitialization();
                final Preferences.KnownCrs finalBaseCrs = baseCrs;
                final Preferences.KnownCrs finalCrs = crs;
                isUpdatingDatastructures = true;
                // The new data replaces this.networkData only if it finished initializing;
                // otherwise the old data stays. The flag is cleared either way, and a redraw is
                // requested so that the next frame compares again.
                Thread th = new Thread(() -> {
                    NetworkLayerData networkData = createNetworkLayerData(networkDataset.getNetwork(), finalBaseCrs, finalCrs, ct);
                    if (networkData.isInitialized()) {
                        this.networkData = networkData;
                    }
                    isUpdatingDatastructures = false;
                    requestRedraw();
                });
                // If the thread dies with an exception, the flag is still cleared, so display
                // resumes with the old data.
                th.setUncaughtExceptionHandler((t1, e1) -> isUpdatingDatastructures = false);
                th.setName("Network-Reproject");
                th.start();
            }

            // Collapse data is rebuilt when it is absent or when any of the four combine and
            // collapse settings differ from those it was built with. The field is cleared first,
            // so no reader sees outdated collapse data during the rebuild.
            if (collapseData == null ||
                collapseData.needsUpdate(displaySettingsData.combineParallelLinks,
                                         displaySettingsData.collapseNodes,
                                         displaySettingsData.collapseNodesThreshold,
                                         displaySettingsData.combineOppositeLinks)) {
                isUpdatingDatastructures = true;
                collapseData = null;
                Thread th = new Thread(() -> {
                    collapseData = new NetworkCollapseData(this);
                    isUpdatingDatastructures = false;
                    requestRedraw();
                });
                th.setUncaughtExceptionHandler((t1, e1) -> isUpdatingDatastructures = false);
                th.setName("Network-Collapse");
                th.start();
            }

            PApplet p = drawer.getPGraphics();

            final Rectangle2D targetRectangle = drawer.getPainter().getVisibleRect();

            // The image-cache path runs only when the painter allows caching and the network is
            // not in WGS84 coordinates.
            if (drawer.getPainter().getAllowCaching() && !isWGS84) {
                float[] targetMatrix = new float[6];
                Transformation tt = drawer.getPainter().getBaseTransformation();

                if (useTargetCrs) {
                    // display with new coordinate transformation
                    tt = drawer.getPainter().getTargetTransformation();
                }
                // Builds the model-to-screen transform as a translation followed by a scale with a
                // flipped Y axis, then flattens it to six floats: scaleX, shearX, translateX,
                // shearY, scaleY, translateY. Example: zoom 2, deltaX 10, deltaY 5 give translateX
                // -20, translateY 10, scaleX 2 and scaleY -2. isValid compares these six numbers
                // to detect panning or zooming.
                AffineTransform t = new AffineTransform();
                t.setToIdentity();
                t.translate(-tt.deltaX * tt.zoom, tt.deltaY * tt.zoom);
                t.scale(tt.zoom, -tt.zoom);
                targetMatrix[0] = (float)t.getScaleX();
                targetMatrix[1] = (float)t.getShearX();
                targetMatrix[2] = (float)t.getTranslateX();
                targetMatrix[3] = (float)t.getShearY();
                targetMatrix[4] = (float)t.getScaleY();
                targetMatrix[5] = (float)t.getTranslateY();

                // Uses the link count of the previous frame, so this choice lags one frame behind
                // zoom changes.
                boolean preferDirectDraw = doDirectDraw(lastDrawnLinksCount, drawer.getPGraphics().width, drawer.getPGraphics().height);
                NetworkImageCache localCache = cache;

                boolean isUpdatingCache = false;

                // Each provider is null when its property is fixed or, for nodes and labels, when
                // that display is off. Non-null providers are asked below whether they have new
                // data for this time, and a yes triggers a cache rebuild.
                LinkAttribute linkColorValueProvider = (displaySettingsData.linkColorGroup.type == SelectorGroup.PropertyType.FIXED) ? null :
                        displaySettingsData.getLinkAttributeProvider().getAttributeByName(displaySettingsData.linkColorGroup.mappingAttributeName);
                LinkAttribute linkTransparencyValueProvider = (displaySettingsData.linkTransparencyGroup.type == SelectorGroup.PropertyType.FIXED) ? null :
                        displaySettingsData.getLinkAttributeProvider().getAttributeByName(displaySettingsData.linkTransparencyGroup.mappingAttributeName);
                LinkAttribute linkWidthValueProvider = (displaySettingsData.linkWidthGroup.type == SelectorGroup.PropertyType.FIXED) ? null :
                        displaySettingsData.getLinkAttributeProvider().getAttributeByName(displaySettingsData.linkWidthGroup.mappingAttributeName);
                // Label providers are created fresh on every frame from the current label-text
                // settings.
                LinkLabelProvider linkLabelValueProvider =
                        !displaySettingsData.showLinkLabels ? null : new LinkLabelProvider(
                                this, displaySettingsData.linkLabelTextGroup, linkAttributesManager);
                LinkAttribute linkLabelColorValueProvider =
                        !displaySettingsData.showLinkLabels || displaySettingsData.linkLabelColorGroup.type == SelectorGroup.PropertyType.FIXED ? null :
                                displaySettingsData.getLinkAttributeProvider().getAttributeByName(displaySettingsData.linkLabelColorGroup.mappingAttributeName);
                LinkAttribute linkLabelTransparencyValueProvider =
                        !displaySettingsData.showLinkLabels || displaySettingsData.linkLabelTransparencyGroup.type == SelectorGroup.PropertyType.FIXED ? null :
                                displaySettingsData.getLinkAttributeProvider().getAttributeByName(displaySettingsData.linkLabelTransparencyGroup.mappingAttributeName);
                LinkAttribute linkLabelFontValueProvider =
                        !displaySettingsData.showLinkLabels ? null :
                                displaySettingsData.getLinkAttributeProvider().getAttributeByName(displaySettingsData.linkLabelFontGroup.fontName);
                NodeAttribute nodeColorValueProvider =
                        !displaySettingsData.showNodes || displaySettingsData.nodeColorGroup.type == SelectorGroup.PropertyType.FIXED ? null :
                                displaySettingsData.getNodeAttributeProvider().getAttributeByName(displaySettingsData.nodeColorGroup.mappingAttributeName);
                NodeAttribute nodeTransparencyValueProvider =
                        !displaySettingsData.showNodes || displaySettingsData.nodeTransparencyGroup.type == SelectorGroup.PropertyType.FIXED ? null :
                                displaySettingsData.getNodeAttributeProvider().getAttributeByName(displaySettingsData.nodeTransparencyGroup.mappingAttributeName);
                NodeAttribute nodeSizeValueProvider =
                        !displaySettingsData.showNodes || displaySettingsData.nodeSizeGroup.type == SelectorGroup.PropertyType.FIXED ? null :
                                displaySettingsData.getNodeAttributeProvider().getAttributeByName(displaySettingsData.nodeSizeGroup.mappingAttributeName);
                NodeLabelProvider nodeLabelValueProvider =
                        !displaySettingsData.showNodeLabels ? null : new NodeLabelProvider(
                                displaySettingsData.nodeLabelTextGroup, nodeAttributesManager);
                NodeAttribute nodeLabelColorValueProvider =
                        !displaySettingsData.showNodeLabels || displaySettingsData.nodeLabelColorGroup.type == SelectorGroup.PropertyType.FIXED ? null :
                                displaySettingsData.getNodeAttributeProvider().getAttributeByName(displaySettingsData.nodeLabelColorGroup.mappingAttributeName);
                NodeAttribute nodeLabelTransparencyValueProvider =
                        !displaySettingsData.showNodeLabels || displaySettingsData.nodeLabelTransparencyGroup.type == SelectorGroup.PropertyType.FIXED ? null :
                                displaySettingsData.getNodeAttributeProvider().getAttributeByName(displaySettingsData.nodeLabelTransparencyGroup.mappingAttributeName);
                NodeAttribute nodeLabelFontValueProvider =
                        !displaySettingsData.showNodeLabels ? null :
                                displaySettingsData.getNodeAttributeProvider().getAttributeByName(displaySettingsData.nodeLabelFontGroup.fontName);

                // A rebuild starts when caching is preferred and the cache is missing, stale for
                // this view or style, in another CRS or flagged by needsRedraw. It also starts
                // when any active provider reports new data for this time. The || chain stops at
                // the first true term, so later providers are not asked in that frame.
                if (!preferDirectDraw &&
                    (localCache == null || !localCache.isValid(targetRectangle, targetMatrix, this) ||
                     crs != networkData.getUsedCrs() || needsRedraw ||
                     (linkColorValueProvider != null && linkColorValueProvider.hasNewData(time)) ||
                     (linkTransparencyValueProvider != null && linkTransparencyValueProvider.hasNewData(time)) ||
                     (linkWidthValueProvider != null && linkWidthValueProvider.hasNewData(time)) ||
                     (linkLabelValueProvider != null && linkLabelValueProvider.hasNewData(time)) ||
                        (linkLabelColorValueProvider != null && linkLabelColorValueProvider.hasNewData(time)) ||
                        (linkLabelTransparencyValueProvider != null && linkLabelTransparencyValueProvider.hasNewData(time)) ||
                        (linkLabelFontValueProvider != null && linkLabelFontValueProvider.hasNewData(time)) ||
                        (nodeColorValueProvider != null && nodeColorValueProvider.hasNewData(time)) ||
                        (nodeTransparencyValueProvider != null && nodeTransparencyValueProvider.hasNewData(time)) ||
                        (nodeSizeValueProvider != null && nodeSizeValueProvider.hasNewData(time)) ||
                        (nodeLabelColorValueProvider != null && nodeLabelColorValueProvider.hasNewData(time)) ||
                        (nodeLabelTransparencyValueProvider != null && nodeLabelTransparencyValueProvider.hasNewData(time)) ||
                        (nodeLabelFontValueProvider != null && nodeLabelFontValueProvider.hasNewData(time)) ||
                        (nodeLabelValueProvider != null && nodeLabelValueProvider.hasNewData(time))
                    )) {

                    // Cleared before the thread starts. If the build fails, the thread sets it
                    // again so that a later frame retries.
                    needsRedraw = false;
                    // th is null when a build is already running. isUpdatingCache is set in either
                    // case, which keeps this frame from falling back to direct drawing.
                    Thread th = updateNetworkImageCache(targetRectangle, targetMatrix, drawer, displaySettingsData.showNodes, time);
                    isUpdatingCache = true;

                    if (th != null && drawer.getPainter().isRecording()) {
                        // if we are recording and cache is building, wait until we have the new cache
                        try {
                            // localCache is reloaded after the join, so the recorded frame uses
                            // the image that was just built.
                            th.join();
                            localCache = cache;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The image is drawn only if it exists, direct drawing is not preferred, and it
                // was rendered in the same CRS. A cache stored for an oversized view has a null
                // image, so such frames draw directly unless a rebuild was started.
                boolean useCache = localCache != null && localCache.image != null && !preferDirectDraw && localCache.usedCrs == crs;
                if (useCache) {
                    // The image is placed with its top-left corner at displayRect, and the image
                    // mode is then set back to CENTER for other drawing.
                    p.imageMode(PApplet.CORNER);
                    p.image(localCache.image, (float)localCache.displayRect.getX(), (float)localCache.displayRect.getY(),
                            (float)localCache.displayRect.getWidth(), (float)localCache.displayRect.getHeight());
                    p.imageMode(PApplet.CENTER);
                    // Keeps the link count from the cached render, so doDirectDraw has a count
                    // even though no links are drawn individually this frame.
                    lastDrawnLinksCount = localCache.linkCount;
                } else if (!isUpdatingCache) {
                    // no valid images could be found, we draw directly
                    lastDrawnLinksCount = drawNetwork(drawer, baseVisibleRect, targetRectangle, time);
                }
            } else {
                // Without caching, or for WGS84 networks, every frame walks the quad trees.
                lastDrawnLinksCount = drawNetwork(drawer, baseVisibleRect, targetRectangle, time);
            }
        }
    }

    /**
     * Prefers direct drawing for small networks: fewer than 2000 links, or fewer links than one
     * per 400 pixels. Example: a 1920x1080 view gives 2073600 / 400 = 5184, so 4000 links are
     * drawn directly and 6000 go through the cache.
     */
    private boolean doDirectDraw(long linkCount, int imgWidth, int imgHeight) {
        return linkCount < 2000L ||
               linkCount < imgWidth * imgHeight / 400;
    }

    /**
     * Holds a rendered network image together with the settings that shaped it. isValid compares
     * those settings with the layer, so display knows when to render again. The image is null when
     * the view was too large to cache.
     */
    private static class NetworkImageCache {
        public final PImage image;
        final float linkSize;
        public final float offset;
        public final float[] matrix;
        final Rectangle2D.Float displayRect;

        final boolean showNodes;
        final boolean isWGS84;
        final boolean hasLinkDetails;
        final int nodeSizeFactor;
        final float defaultNodeSize;
        final int nodeColor;
        final long linkCount;
        final Preferences.KnownCrs usedCrs;

        /**
         * The style values are read from the layer when this object is created, which happens
         * after rendering has finished, not when rendering began.
         */
        NetworkImageCache(Rectangle2D.Float displayRect, float[] matrix, PImage image, long linkCount, NetworkLayerImpl layer) {
            this.displayRect = displayRect;
            this.linkSize = layer.displaySettingsData.linkSizeFactor;
            this.offset = layer.displaySettingsData.getOffset();
            this.matrix = matrix;
            this.image = image;
            this.showNodes = layer.displaySettingsData.showNodes;
            this.isWGS84 = layer.isWGS84;
            this.hasLinkDetails = layer.getNetworkLayerData().hasLinkDetails();
            this.nodeSizeFactor = layer.displaySettingsData.nodeSizeFactor;
            this.defaultNodeSize = layer.displaySettingsData.nodeSizeGroup.floatFixed;
            this.nodeColor = layer.displaySettingsData.nodeColorGroup.colorFixed;
            this.linkCount = linkCount;
            this.usedCrs = layer.getNetworkLayerData().getUsedCrs();
        }

        /**
         * Any change in link size, offset, matrix, node display, link details, node size or fixed
         * node colour invalidates the image; display checks the CRS separately. The | and &
         * operators evaluate every comparison. The visible rectangle is rounded outward exactly as
         * in updateNetworkImageCache, and the image stays valid only while the rounded view equals
         * displayRect.
         */
        boolean isValid(Rectangle2D visibleRect, float[] matrix, NetworkLayerImpl layer) {
            if (linkSize != layer.displaySettingsData.linkSizeFactor |
                offset != layer.displaySettingsData.getOffset() |
                    this.matrix[0] != matrix[0] |
                    this.matrix[1] != matrix[1] |
                    this.matrix[2] != matrix[2] |
                    this.matrix[3] != matrix[3] |
                    this.matrix[4] != matrix[4] |
                    this.matrix[5] != matrix[5] |
                    showNodes != layer.displaySettingsData.showNodes |
                    hasLinkDetails != layer.networkData.hasLinkDetails() |
                    nodeSizeFactor != layer.displaySettingsData.nodeSizeFactor |
                    defaultNodeSize != layer.displaySettingsData.nodeSizeGroup.floatFixed |
                    nodeColor != layer.displaySettingsData.nodeColorGroup.colorFixed) {
                return false;
            }

            // Example: a projected view from x 12.4 to 98.2 rounds to 12 and 99, giving width 87.
            // In WGS84 mode, 12.3456 rounds down to 12.345.
            float factor = isWGS84 ? 1000f : 1f;
            float minX = (float)Math.floor(visibleRect.getMinX()*factor)/factor;
            float maxX = (float)Math.ceil(visibleRect.getMaxX()*factor)/factor;
            float minY = (float)Math.floor(visibleRect.getMinY()*factor)/factor;
            float maxY = (float)Math.ceil(visibleRect.getMaxY()*factor)/factor;
            return displayRect.x == minX & displayRect.y == minY & displayRect.width == maxX-minX & displayRect.height == maxY-minY;
        }
    }


    /**
     * Draws straight to the painter in this order: links, nodes if shown, link labels, then node
     * labels. Each pass is a quad-tree query over the target rectangle, so later passes paint on
     * top. Returns the number of links counted by the link visitor, which display stores for
     * doDirectDraw.
     */
    private long drawNetwork(ViaDrawer drawer, Rectangle2D baseRect, Rectangle2D targetRect, float time) {
        PGraphics g = drawer.getPainter().g;
        // Links are unfilled strokes with round caps. The node pass below switches to filled
        // shapes without stroke, in the fixed node colour.
        g.noFill();
        g.strokeCap(PApplet.ROUND);
        LinkDisplayVisitorImpl linkDisplayer = new LinkDisplayVisitorImpl(drawer, this, time);
        networkData.getLinkQuadTree()
                .forEachInRegion(targetRect.getMinX(), targetRect.getMinY(), targetRect.getMaxX(), targetRect.getMaxY(),
                                 linkDisplayer);
        if (displaySettingsData.showNodes) {
            g.noStroke();
            g.fill(displaySettingsData.nodeColorGroup.colorFixed);
            networkData.getNodeQuadTree()
                    .forEachInRegion(targetRect.getMinX(), targetRect.getMinY(), targetRect.getMaxX(), targetRect.getMaxY(),
                                     new NodeDisplayVisitorImpl(drawer, this, time));
        }

        if (displaySettingsData.showLinkLabels) {
            LinkLabelDisplayVisitor labelVisitor = new LinkLabelDisplayVisitor(drawer, this, time);
            // A label pass is skipped when its visitor reports that labels are not visible in the
            // current view.
            if (labelVisitor.areLabelsVisible()) {
                networkData.getLinkQuadTree()
                        .forEachInRegion(targetRect.getMinX(), targetRect.getMinY(), targetRect.getMaxX(), targetRect.getMaxY(),
                                         labelVisitor);
            }
        }

        if (displaySettingsData.showNodeLabels) {
            NodeLabelDisplayVisitor labelVisitor = new NodeLabelDisplayVisitor(drawer, this, time);
            if (labelVisitor.areLabelsVisible()) {
                networkData.getNodeQuadTree()
                        .forEachInRegion(targetRect.getMinX(), targetRect.getMinY(), targetRect.getMaxX(), targetRect.getMaxY(),
                                         labelVisitor);
            }
        }
        return linkDisplayer.linkCount;
    }

    /**
     * Marks the cache as stale and asks the model to repaint, so the next display rebuilds the
     * image even if nothing else changed.
     */
    protected void requestRedraw() {
        needsRedraw = true;
        model.requestRedraw();
    }

    /**
     * Returns the attribute that drives link width when width is mapped. Returns null when width
     * is fixed or no attribute has the mapping name. The exporters pair it with
     * getLinkWidthMapping for polygon output.
     */
    public LinkAttribute getWidthLinkAttribute() {
        FloatGroup widthGroup = displaySettingsData.linkWidthGroup;

        if (widthGroup.type == SelectorGroup.PropertyType.MAPPING) {
            return displaySettingsData.getLinkAttributeProvider().getAttributeByName(widthGroup.mappingAttributeName);
        } else {
            return null;
        }
    }

    /**
     * Looks up the mapping stored under the current mapping attribute name. Returns null when
     * width is fixed or nothing is stored under that name.
     */
    public FloatMapping getLinkWidthMapping() {
        FloatGroup widthGroup = displaySettingsData.linkWidthGroup;
        if (widthGroup.type == SelectorGroup.PropertyType.MAPPING) {
            return widthGroup.floatMappings.get(widthGroup.mappingAttributeName);
        } else {
            return null;
        }
    }

    public int getLinkWidth() {
        return displaySettingsData.linkSizeFactor;
    }

    // LinkVisitor -----------------------------------------------------------

    public void forEachLinkInRegion(double minX, double minY, double maxX, double maxY, LinkVisitor visitor) {
        // Converts the quad tree's integer link indices into Link objects before calling the
        // caller's visitor.
        networkData.getLinkQuadTree().forEachInRegion(minX, minY, maxX, maxY, new VisualIntAreaQuadTree.Visitor() {
            public void visit(int index) {
                Link link = networkData.getLink(index);
                visitor.visit(link);
            }
        });
    }

    // NodeVisitor -----------------------------------------------------------

    @Override
    public void forEachNodeInRegion(double minX, double minY, double maxX, double maxY, final NodeVisitor visitor) {
        // Converts node quad-tree indices into Node objects before calling the caller's visitor.
        VisualIntQuadTree.Visitor v = index -> {
            Node node = networkData.getNode(index);
            visitor.visit(node);
        };
        networkData.getNodeQuadTree().forEachInRegion(minX, minY, maxX, maxY, v, true);
    }

    // NETWORK IMAGE CACHE ----------------------------------------------------

    private Thread updateNetworkImageCache(Rectangle2D targetRect, float[] targetMatrix, ViaDrawer drawer,
                                           boolean showNodes, float time) {
        // Starts one background thread that renders links, nodes and labels into an ARGB image
        // covering the visible rectangle, then stores it as the cache and requests a repaint.
        // Returns that thread so that display can join it while recording, or null if a build is
        // already running. CRS and transformation are fixed before the thread starts, so later
        // view changes do not affect this build.
        if (cacheIsBuilding) {
            return null;
        }

        // for thread-safe caching
        final NetworkLayerData networkData = (this.networkData instanceof DefaultNetworkLayerData) ?
                ((DefaultNetworkLayerData)this.networkData).getSafeCopy() : this.networkData;

        // Set on the calling thread before the start, so a display call in between cannot launch a
        // second build.
        cacheIsBuilding = true;

        boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
        final Preferences.KnownCrs targetCrs = useTargetCrs ? drawer.getPainter().getTargetCrs() : null;
        final Preferences.KnownCrs baseCrs = drawer.getPainter().getBaseCrs();
        final CoordinateTransformation ct = useTargetCrs ? CoordinateTransformationFactory.getTransformation(
                baseCrs.getDescription(), targetCrs.getDescription()) : new IdentityTransformation();
        final Preferences prefs = model.getPreferences();

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                getGuiDelegate().incBusyness();
                try {
                    float factor = isWGS84 ? 1000f : 1f;
                    // Example: a rectangle 100 model units wide at zoom 2 gives an image 200
                    // pixels wide. The height negates scaleY because the Y axis is flipped.
                    float minX = (float) Math.floor(targetRect.getMinX() * factor) / factor;
                    float maxX = (float) Math.ceil(targetRect.getMaxX() * factor) / factor;
                    float minY = (float) Math.floor(targetRect.getMinY() * factor) / factor;
                    float maxY = (float) Math.ceil(targetRect.getMaxY() * factor) / factor;
                    Rectangle2D.Float displayRect = new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);
                    int width = (int) (displayRect.width * targetMatrix[0]);
                    int height = (int) (-displayRect.height * targetMatrix[4]);

                    // only image caches that are smaller than 200MB are supported
                    boolean disable = (long) width * height > 50000000L;
                    if (cacheDisabled != disable) {
                        cacheDisabled = disable;
                    }
                    // For a view that is too large, a cache with a null image and link count 0 is
                    // stored, so display falls back to direct drawing instead of rebuilding on
                    // every frame.
                    if (disable) {
                        cache = new NetworkImageCache(displayRect, targetMatrix, null, 0, NetworkLayerImpl.this);
                        return;
                    }

                    if (width <= 0 || height <= 0) { // can happen when zoomed out beyond world (no valid matrix etc)
                        return;
                    }

                    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = (Graphics2D) img.getGraphics();
                    // AffineTransform takes its arguments in the order m00, m10, m01, m11, m02,
                    // m12, so this is the view matrix shifted so that (minX, maxY) lands on pixel
                    // (0,0). Example with scaleY -2: y = maxY maps to row 0, and y = minY maps to
                    // row (maxY - minY) * 2, which is the image height.
                    AffineTransform tt = new AffineTransform(targetMatrix[0], targetMatrix[3], targetMatrix[1], targetMatrix[4],
                                                             -minX * targetMatrix[0], -maxY * targetMatrix[4]);
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

                    // Links are queried over the rounded rectangle. Nodes and labels below use the
                    // unrounded target rectangle.
                    LinkCacheDrawer linkCacheDrawer = new LinkCacheDrawer(drawer, g2, NetworkLayerImpl.this, tt, height, time);
                    networkData.getLinkQuadTree().forEachInRegion(minX, minY, maxX, maxY, linkCacheDrawer);
                    if (showNodes) {
                        NodeCacheDrawer cacheDrawer = new NodeCacheDrawer(drawer, g2, NetworkLayerImpl.this, tt, height, time);
                        networkData.getNodeQuadTree().forEachInRegion(targetRect.getMinX(), targetRect.getMinY(),
                                                                      targetRect.getMaxX(), targetRect.getMaxY(), cacheDrawer);
                    }

                    if (displaySettingsData.showLinkLabels) {
                        LinkLabelCacheDrawer cacheDrawer = new LinkLabelCacheDrawer(drawer, g2, NetworkLayerImpl.this, tt, height, time, prefs);
                        if (cacheDrawer.areLabelsVisible()) {
                            networkData.getLinkQuadTree().forEachInRegion(targetRect.getMinX(), targetRect.getMinY(),
                                                                          targetRect.getMaxX(), targetRect.getMaxY(), cacheDrawer);
                        }
                    }

                    if (displaySettingsData.showNodeLabels) {
                        // Of the four drawers, only the node-label drawer receives the coordinate
                        // transformation.
                        NodeLabelCacheDrawer cacheDrawer = new NodeLabelCacheDrawer(drawer, g2, NetworkLayerImpl.this, ct, tt, height, time, prefs);
                        if (cacheDrawer.areLabelsVisible()) {
                            networkData.getNodeQuadTree().forEachInRegion(targetRect.getMinX(), targetRect.getMinY(),
                                                                          targetRect.getMaxX(), targetRect.getMaxY(), cacheDrawer);
                        }
                    }

                    // Created after rendering; the cache records the style values current at this
                    // moment and the link count from the link drawer.
                    cache = new NetworkImageCache(displayRect, targetMatrix, new PImage(img),
                            linkCacheDrawer.count, NetworkLayerImpl.this);
                    model.requestRedraw();

                    // The Graphics2D and image buffer are released after the PImage has been built
                    // from the image and published.
                    g2.dispose();
                    img.flush();
                } catch (Exception e) {
                    needsRedraw = true;
                } finally {
                    cacheIsBuilding = false;
                    getGuiDelegate().decBusyness();
                }
            }
        }, "Network CacheDrawer");
        th.start();
        return th;
    }

    @Override
    public void drawLink(ViaDrawer drawer, Link link, float width, boolean showDirection) {
        if (!networkData.isInitialized()) {
            return;
        }
        float zoomLevel = drawer.getPainter().getZoomLevel();
        float layerWidth = getLinkWidth(link);

        float basicOffset = NetworkUtils.getAdjustedOffset(displaySettingsData.getOffset(), isWGS84);
        float basicStrokeWidth = NetworkUtils.convertSliderToStrokeWidth(displaySettingsData.linkSizeFactor) / zoomLevel;

        float strokeWidth;
        if (width <= layerWidth) {
            strokeWidth = layerWidth * basicStrokeWidth;
        } else {
            strokeWidth = width * basicStrokeWidth;
        }

        float linkCenterOffset;
        boolean negativeOffset = basicOffset < 0;
        if (negativeOffset) {
            linkCenterOffset = basicOffset - strokeWidth / 2f;
        } else {
            linkCenterOffset = basicOffset + strokeWidth / 2f;
        }

        // The stroke uses the requested width, while the centre offset above was based on the
        // wider of the two widths.
        drawer.getPainter().strokeWeight(width * basicStrokeWidth);
        if (showDirection) {
            link.displayWithDirection(drawer, getCircleSize(), linkCenterOffset);
        } else {
            link.display(drawer, getCircleSize(), linkCenterOffset);
        }
    }

    /**
     * Writes label text at the middle of a link, rotated along the link and pushed sideways beyond
     * the link's drawn edge, in the direction of the offset. A null font name falls back to the
     * preferences' font, which is then matched to an available font. The alignment is reset at the
     * end so that later text drawing starts from LEFT.
     */
    public void drawLinkLabel(ViaDrawer drawer, Link link, float linkWidth, String label, String fontName, float fontSize) {
        if (!networkData.isInitialized()) {
            return;
        }
        ViaPainter painter = drawer.getPainter();
        float zoomLevel = drawer.getPainter().getZoomLevel();
        float linkOffset = NetworkUtils.getAdjustedOffset(displaySettingsData.getOffset(), isWGS84);
        float linkStrokeWidth = NetworkUtils.convertSliderToStrokeWidth(displaySettingsData.linkSizeFactor) / zoomLevel;

        if (fontName == null) {
            fontName = drawer.getPainter().getPreferences().getFontname();
        }
        fontName = FontUtils.getBestFontMatch(fontName);

        PFont font = drawer.getPainter().createFont(fontName, fontSize);
        painter.textFont(font);
        painter.textAlign(PApplet.CENTER);
        fontSize /= zoomLevel;
        painter.textSize(fontSize);

        if (true) {
            float layerWidth = getLinkWidth(link);

            // Half the sum of both widths when the label's link width is at most the layer width,
            // otherwise the full label width; both are in stroke units.
            float linkBoundary;
            if (linkWidth <= layerWidth) {
                linkBoundary = (layerWidth + linkWidth) * 0.5f * linkStrokeWidth;
            } else {
                linkBoundary = linkWidth * linkStrokeWidth;
            }

            // Example at zoom 1 with font height 10 and boundary 2: offset 5 gives spacer 2 and
            // label offset 19, while offset -5 gives spacer -8 and label offset -9. Offset 0 gives
            // signum 0, so the label sits on the link's centre line.
            float fontHeight = font.ascent() * font.getSize() / zoomLevel; // without descent
            float fontSpacer = linkOffset > 0 ? 2f / zoomLevel : 2f / zoomLevel - fontHeight;
            float offset = Math.signum(linkOffset) * (fontHeight + fontSpacer + Math.abs(linkOffset) + linkBoundary);

            com.welrania.via.data.network.Link.Position pos = new com.welrania.via.data.network.Link.Position();
            // The position at 0.5 along the link is shifted sideways by the label offset and
            // follows link geometry when the data has link details. pos also carries the direction
            // dx, dy used for the angle.
            link.getLink().calcPositionOnLink(0.5, pos, offset, networkData.hasLinkDetails());

            // dy is negated because the painter then flips Y with scale(1, -1) before translating
            // to the position.
            float angle = (float) Math.atan2(-pos.dy, pos.dx);

            painter.strokeWeight(2f / zoomLevel);

            painter.pushMatrix();
            painter.scale(1.0f, -1.0f);
            painter.translate((float) pos.x, -(float) pos.y);
            painter.rotate(angle);
            painter.text(label, 0f, offset);
            painter.popMatrix();
        }
        painter.textAlign(PApplet.LEFT); // reset alignment to default
    }

    /**
     * Returns the width factor of one link at the model's current time. This is the fixed width,
     * or the attribute value passed through a numeric or discrete width mapping. When the mapping
     * is neither kind, the fixed width is used. The casts require a numeric mapping to come with a
     * numeric link attribute and a discrete mapping with a discrete one.
     */
    private float getLinkWidth(Link link) {
        float time = model.timeModel().getCurrentTime();
        float layerWidth;

        FloatGroup widthGroup = displaySettingsData.linkWidthGroup;
        LinkAttribute widthValueProvider = null;
        DiscreteFloatMapping discreteWidthMapping;
        NumericFloatMapping numericWidthMapping;
        if (widthGroup.type == SelectorGroup.PropertyType.MAPPING) {
            FloatMapping floatMapping = widthGroup.getFloatMappingProvider().getFloatMappingForAttribute(widthGroup.mappingAttributeName);
            widthValueProvider = displaySettingsData.getLinkAttributeProvider().getAttributeByName(widthGroup.mappingAttributeName);

            if (widthValueProvider != null) {
                // The result is discarded; the call is made for the current time before values are
                // read below.
                widthValueProvider.hasNewData(model.timeModel().getCurrentTime());
            }

            if (floatMapping instanceof NumericFloatMapping) {
                numericWidthMapping = (NumericFloatMapping) floatMapping;
                discreteWidthMapping = null;
            } else if (floatMapping instanceof DiscreteFloatMapping) {
                numericWidthMapping = null;
                discreteWidthMapping = (DiscreteFloatMapping) floatMapping;
            } else {
                numericWidthMapping = null;
                discreteWidthMapping = null;
            }
        } else {
            numericWidthMapping = null;
            discreteWidthMapping = null;
            widthValueProvider = null;
        }

        layerWidth = widthGroup.floatFixed;
        if (numericWidthMapping != null) {
            layerWidth = numericWidthMapping.getValue(((NumericLinkAttribute) widthValueProvider).getValue(link, time));
        } else if (discreteWidthMapping != null) {
            layerWidth = discreteWidthMapping.getValue(((DiscreteLinkAttribute) widthValueProvider).getValue(link, time));
        }
        return layerWidth;
    }

    /**
     * Keeps the factory maps in step with the registry. LinkAttributeFactory is tested first, so
     * such a factory goes only into the link map even though it is also an AttributeFactory. Any
     * other AttributeFactory goes into both maps. Removal deletes by key, so it also drops
     * whatever factory is currently stored under that key.
     */
    private void registryChanged(RegistryChangeEvent event) {
        if (event.objectsAreAdded()) {
            for (Object o : event.getChangedObjects()) {
                if (o instanceof LinkAttributeFactory) {
                    LinkAttributeFactory factory = (LinkAttributeFactory)o;
                    linkAttributeFactories.put(factory.getKey(), factory);
                } else if (o instanceof AttributeFactory) {
                    AttributeFactory factory = (AttributeFactory)o;
                    linkAttributeFactories.put(factory.getKey(), factory);
                    nodeAttributeFactories.put(factory.getKey(), factory);
                }
            }
        } else {
            for (Object o : event.getChangedObjects()) {
                if (o instanceof LinkAttributeFactory) {
                    LinkAttributeFactory factory = (LinkAttributeFactory)o;
                    linkAttributeFactories.remove(factory.getKey());
                } else if (o instanceof AttributeFactory) {
                    AttributeFactory factory = (AttributeFactory)o;
                    linkAttributeFactories.remove(factory.getKey());
                    nodeAttributeFactories.remove(factory.getKey());
                }
            }
        }
    }

    public Collection<? extends LinkAttribute> getLinkAttributes() {
        return linkAttributesManager.getAttributes();
    }

    public Collection<? extends NodeAttribute> getNodeAttributes() {
        return nodeAttributesManager.getAttributes();
    }

    @Override
    public NetworkLinksAttributesManager getLinkAttributesManager() {
        return linkAttributesManager;
    }

    @Override
    public NetworkNodesAttributesManager getNodeAttributesManager() {
        return nodeAttributesManager;
    }

    /**
     * Live views of the map values, used within the package.
     */
    Collection<? extends AttributeFactory> getLinkAttributeFactories() {
        return linkAttributeFactories.values();
    }

    Collection<? extends AttributeFactory> getNodeAttributeFactories() {
        return nodeAttributeFactories.values();
    }

    public ScriptLayer<? extends Layer> getScriptingLayer(ScriptContext context) {
        // Polls every 100 ms until loadNetwork has completed, so scripts never get a layer without
        // data. An interrupt only ends the current sleep, and the loop goes on.
        while (!networkDatasetLoaded.get()) {
            try { Thread.sleep(100); } catch (InterruptedException ex) { /* ok */ }
        }
        return new NetworkScriptLayer(context);
    }

    public AttributeFactory getLinkAttributeFactory(String key) {
        return linkAttributeFactories.get(key);
    }

    public AttributeFactory getNodeAttributeFactory(String key) {
        return nodeAttributeFactories.get(key);
    }

    /**
     * Script-facing wrapper. Link size, offset, node display and node size go through the settings
     * panel's widgets. Node colour and link geometry act on displaySettingsData directly and
     * request the redraw themselves.
     */
    public class NetworkScriptLayer extends ScriptLayer<NetworkLayerImpl> {

        NetworkScriptLayer(ScriptContext context) {
            super(NetworkLayerImpl.this, context);
        }

        public int getLinkSize() {
            return settingsPanel.widthSlider.getValue();
        }

        public void setLinkSize(int width) {
            settingsPanel.widthSlider.setValue(width);
        }

        public int getOffset() {
            return settingsPanel.offsetSlider.getValue();
        }

        public void setOffset(int offset) {
            settingsPanel.offsetSlider.setValue(offset);
        }

        public boolean getShowNodes() {
            return settingsPanel.chckbxDisplayNodes.isSelected();
        }

        public void setShowNodes(boolean showNodes) {
            settingsPanel.chckbxDisplayNodes.setSelected(showNodes);
        }

        public int getNodeSize() { return settingsPanel.nodeSizeSlider.getValue(); }

        public void setNodeSize(int size) { settingsPanel.nodeSizeSlider.setValue(size); }

        public int getNodeColor() { return displaySettingsData.nodeColorGroup.colorFixed; }

        public void setNodeColor(int color) {
            // An int colour whose alpha byte is zero is made fully opaque. Example: 0x00FF0000
            // becomes 0xFFFF0000, while 0x80FF0000 is kept.
            if ((color & 0xFF_000000) == 0) {
                displaySettingsData.nodeColorGroup.colorFixed = color | (255 << 24);
            } else {
                displaySettingsData.nodeColorGroup.colorFixed = color;
            }
            requestRedraw();
        }

        public void setNodeColor(long color) {
            // Accepts colours beyond int range, such as 0xFF00FF00L. When only the low 24 bits are
            // set, alpha 255 is added: 255 << 24 is a negative int that widens to a long with all
            // high bits set, and the cast back keeps the low 32 bits. Example: 0xFF0000L becomes
            // 0xFFFF0000.
            if ((color & ~0xFF_FF_FFL) == 0L) {
                displaySettingsData.nodeColorGroup.colorFixed = (int)(color | (255 << 24));
            } else {
                displaySettingsData.nodeColorGroup.colorFixed = (int) color;
            }
            requestRedraw();
        }

        public void setNodeColor(int r, int g, int b) {
            // The colour is built with alpha 255, so this variant always gives an opaque colour.
            displaySettingsData.nodeColorGroup.colorFixed = ColorUtils.color2int(r,g,b,255);
            requestRedraw();
        }

        public void loadLinkGeometry(String filename, String idName, String geometryName) {
            // Loads the file through the layer and then switches link details on so that the
            // geometry is drawn.
            NetworkLayerImpl.this.loadLinkGeometry(filename, idName, geometryName);
            setUseLinkGeometry(true);
        }

        public void setUseLinkGeometry(boolean useGeometry) {
            // Only changes the setting. On its next call, display sees that the data's link-detail
            // state differs and rebuilds the layer data in the background.
            layer.displaySettingsData.useLinkDetails = useGeometry;
            layer.requestRedraw();
        }

        public Link getLink(String linkId) {
            // The string is wrapped into an Id before the lookup, and null comes back when no data
            // is loaded.
            return layer.getLink(Id.create(linkId));
        }

        public Node getNode(String nodeId) {
            return layer.getNode(Id.create(nodeId));
        }

        public Link[] getLinks() {
            // The array is sized from the link count and filled from the iterator, so the count
            // and the iteration must match.
            Link[] links = new Link[layer.getLinksCount()];
            int i = 0;
            LinkIterator li = layer.linkIterator();
            while(li.hasNext()) {
                links[i++] = li.next();
            }
            return links;
        }

        public Node[] getNodes() {
            Node[] nodes = new Node[layer.getNodesCount()];
            int i = 0;
            NodeIterator ni = layer.nodeIterator();
            while(ni.hasNext()) {
                nodes[i++] = ni.next();
            }
            return nodes;
        }

        public ScriptNetworkExporter getExporter() {
            return new ScriptNetworkExporter();
        }
    }

    /**
     * Collects export options through setters, then writes with one of three exporters. Every
     * option starts false, and convertCRS stays null until setConvertToWgs84 is called.
     */
    public class ScriptNetworkExporter {
        private boolean visibleOnly = false;
        private boolean customAttrs = false;
        private boolean exportNodes = false;
        private boolean exportLinks = false;
        private boolean offsetLinks = false;
        private boolean exportAsPolygons = false;
        private String convertCRS = null;

        public void setExportVisibleOnly(boolean visibleOnly) {
            this.visibleOnly = visibleOnly;
        }

        public void setExportCustomAttributes(boolean customAttrs) {
            this.customAttrs = customAttrs;
        }

        public void setExportNodes(boolean exportNodes) {
            this.exportNodes = exportNodes;
        }

        public void setExportLinks(boolean exportLinks) {
            this.exportLinks = exportLinks;
        }

        public void setOffsetLinks(boolean offsetLinks) {
            this.offsetLinks = offsetLinks;
        }

        public void setExportLinksAsPolygons(boolean exportAsPolygons) {
            this.exportAsPolygons = exportAsPolygons;
        }

        /**
         * Takes the name of the source CRS. exportAsGeoJson looks it up and converts to WGS84; the
         * shapefile and MATSim exports do not read it.
         */
        public void setConvertToWgs84(String fromCrs) {
            this.convertCRS = fromCrs;
        }

        private Path2D getRegion() {
            // With visibleOnly, the four view corners are mapped from screen to model coordinates
            // one by one and joined into a closed path, so a rotated view still yields its true
            // quadrilateral. Without it the region is null.
            Path2D region = null;
            if (visibleOnly) {
                int width = model.getView().getWidth();
                int height = model.getView().getHeight();

                double x1 = model.getView().screenToModelX(0.0, 0.0);
                double x2 = model.getView().screenToModelX(width, 0.0);
                double x3 = model.getView().screenToModelX(width, height);
                double x4 = model.getView().screenToModelX(0.0, height);

                double y1 = model.getView().screenToModelY(0.0, 0.0);
                double y2 = model.getView().screenToModelY(width, 0.0);
                double y3 = model.getView().screenToModelY(width, height);
                double y4 = model.getView().screenToModelY(0.0, height);

                region = new Path2D.Double();
                region.moveTo(x1, y1);
                region.lineTo(x2, y2);
                region.lineTo(x3, y3);
                region.lineTo(x4, y4);
                region.lineTo(x1, y1);
            }
            return region;
        }

        public void exportAsMatsimXml(String filename) {
            // Uses only the region option. The network comes from getNetwork, which for editable
            // layers is rebuilt from the current edits. The progress listener discards all
            // updates.
            ProgressListener listener = (current, max) -> {};

            MatsimXmlNetworkExporter exporter = new MatsimXmlNetworkExporter();
            exporter.configure(filename, this.getRegion());
            exporter.writeNetwork(NetworkLayerImpl.this.getNetwork(), listener);
        }

        public void exportAsGeoJson(String filename) {
            // Only containment is checked, so "roads.geojsonl" and "roads.geojsonl.gz" both select
            // the newline-delimited form.
            boolean newlineDelimited = filename.toLowerCase(Locale.ROOT).contains(".geojsonl");

            ProgressListener listener = (current, max) -> {};
            GeoJsonNetworkExporter exporter = new GeoJsonNetworkExporter(NetworkLayerImpl.this,
                    exportNodes,
                    exportLinks,
                    newlineDelimited);
            // The link offset is the layer's offset only when offsetLinks is set. The width
            // attribute and mapping are passed only for polygon export, and they are null when
            // width is fixed.
            int offset = offsetLinks ? NetworkLayerImpl.this.getOffset() : 0;
            LinkAttribute linkAttribute = exportAsPolygons ? NetworkLayerImpl.this.getWidthLinkAttribute() : null;
            FloatMapping widthMapping = exportAsPolygons ? NetworkLayerImpl.this.getLinkWidthMapping() : null;
            exporter.setOptions(offset, customAttrs, linkAttribute, widthMapping);
            if (convertCRS != null) {
                CoordinateReferenceSystem crs = CoordinateTransformationFactory.findCRS(convertCRS);
                exporter.setConvertToWGS84(crs);
            }

            exporter.configure(filename, getRegion());
            exporter.writeNetwork(NetworkLayerImpl.this.getNetwork(), listener);
        }

        public void exportAsShapefile(String filename) {
            ProgressListener listener = (current, max) -> {};

            // Links take precedence: nodes are written only when link export is off. With neither
            // option set, nothing is written.
            if (exportLinks) {
                ShapeLinksExporter exporter = new ShapeLinksExporter(NetworkLayerImpl.this);
                int offset = offsetLinks ? NetworkLayerImpl.this.getOffset() : 0;
                LinkAttribute linkAttribute = exportAsPolygons ? NetworkLayerImpl.this.getWidthLinkAttribute() : null;
                FloatMapping widthMapping = exportAsPolygons ? NetworkLayerImpl.this.getLinkWidthMapping() : null;
                exporter.setOptions(offset, customAttrs, linkAttribute, widthMapping);

                exporter.configure(filename, getRegion());
                exporter.writeNetwork(NetworkLayerImpl.this.getNetwork(), listener);
            } else if (exportNodes) {
                ShapeNodesExporter exporter = new ShapeNodesExporter();
                exporter.configure(filename, getRegion());
                exporter.writeNetwork(NetworkLayerImpl.this.getNetwork(), listener);
            }
        }
    }

    private void recalcTimeExtent() {
        // Finds the smallest finite start and the largest finite end over all link and node
        // attributes, skipping NaN and infinite values. Example: attributes spanning 0-3600 and
        // 1800-7200 give 0 and 7200. With no finite times, both stay NaN.
        float min = Float.NaN;
        float max = Float.NaN;

        for (Attribute attribute : linkAttributesManager.getAttributes()) {
            float minAttribute = attribute.getMinTime();
            float maxAttribute = attribute.getMaxTime();
            if (Float.isFinite(minAttribute) && (minAttribute < min || !Float.isFinite(min))) {
                min = minAttribute;
            }
            if (Float.isFinite(maxAttribute) && (maxAttribute > max || !Float.isFinite(max))) {
                max = maxAttribute;
            }
        }

        for (Attribute attribute : nodeAttributesManager.getAttributes()) {
            float minAttribute = attribute.getMinTime();
            float maxAttribute = attribute.getMaxTime();
            if (Float.isFinite(minAttribute) && (minAttribute < min || !Float.isFinite(min))) {
                min = minAttribute;
            }
            if (Float.isFinite(maxAttribute) && (maxAttribute > max || !Float.isFinite(max))) {
                max = maxAttribute;
            }
        }

        boolean isDifferent = min != minTime || max != maxTime;
        if (isDifferent) {
            minTime = min;
            maxTime = max;
            model.recalcExtent();
        }
    }

    @Override
    public float getMinTime() {
        return minTime;
    }

    @Override
    public float getMaxTime() {
        return maxTime;
    }

    public void updateLegend() {
        // Rebuilds this layer's legend entries from scratch. Earlier entries are removed, node
        // entries are added only while nodes are shown, and link entries are always added. Keys
        // include the layer UUID, so entries from several network layers stay apart.
        ViaLegend legend = model.getLegend();
        legend.removeAll(this);
        if (displaySettingsData.showNodes) {
            String key = "network:nodes" + getUUID();
            ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
            groupProvider.colorGroup = displaySettingsData.nodeColorGroup;
            groupProvider.transparencyGroup = displaySettingsData.nodeTransparencyGroup;
            groupProvider.sizeGroup = displaySettingsData.nodeSizeGroup;
            ViaLegendEntryCreator.LegendIconCreator iconCreator = new ViaLegendEntryCreator.LegendIconCreator() {
                @Override
                public Icon createIcon(int color, float size, float width, float angle) {
                    int iconWidth = ViaLegendEntryCreator.iconWidth, iconHeight = ViaLegendEntryCreator.iconHeight;
                    return createNodeIcon(iconWidth, iconHeight, color, (int)size);
                }
            };
            ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key, getName(), groupProvider);
        }

        String key = "network:links" + getUUID();
        ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
        groupProvider.colorGroup = displaySettingsData.linkColorGroup;
        groupProvider.transparencyGroup = displaySettingsData.linkTransparencyGroup;
        groupProvider.widthGroup = displaySettingsData.linkWidthGroup;
        ViaLegendEntryCreator.LegendIconCreator iconCreator = new ViaLegendEntryCreator.LegendIconCreator() {
            @Override
            public Icon createIcon(int color, float size, float width, float angle) {
                int iconWidth = ViaLegendEntryCreator.iconWidth, iconHeight = ViaLegendEntryCreator.iconHeight;
                return createLinkIcon(iconWidth, iconHeight, color, width);
            }
        };
        ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key, getName(), groupProvider);
    }

    /**
     * Draws a diamond around (8,8) whose corners lie size pixels from the centre. Example: size 4
     * puts the corners at x 4 and 12 and at y 4 and 12.
     */
    private Icon createNodeIcon(int width, int height, int color, int size) {
        Icon icon = IconCreator.createIcon(width, height, new IconCreator.IconPainter() {
            @Override
            public void paint(Graphics2D g) {
                g.setColor(ColorUtils.int2color(color));
                g.fillPolygon(new int[]{8 - size, 8, 8 + size, 8},
                        new int[]{8, 8 - size, 8, 8 + size}, 4);
            }
        });
        return icon;
    }

    /**
     * Draws a diagonal from the lower left to the upper right of the icon, with the legend's width
     * as stroke width.
     */
    private Icon createLinkIcon(int width, int height, int color, final float linkWidth) {
        Icon icon = IconCreator.createIcon(width, height, new IconCreator.IconPainter() {
            @Override
            public void paint(Graphics2D g) {
                g.setColor(ColorUtils.int2color(color));
                g.setStroke(new BasicStroke(linkWidth));
                g.drawLine(2, 14, 14, 2);
            }
        });
        return icon;
    }

    @Override
    public JPanel getSettingsPanel() {
        return settingsPanel;
    }

    public Action[] getLayerActions() {
        // The stats action comes first; it is created once and reused. Each registered
        // NetworkLayerAction is wrapped again on every call, so the array has one more entry than
        // there are registered actions.
        Collection<? extends NetworkLayerAction> registeredActions = model.registry().findAll(NetworkLayerAction.class);
        Action[] actions = new Action[1 + registeredActions.size()];
        if (statsAction == null) {
            statsAction = new StatsAction(this);
        }
        actions[0] = statsAction;
        int idx = 1;
        for (NetworkLayerAction a : registeredActions) {
            actions[idx++] = new NetworkLayerActionWrapper(a, this);
        }
        return actions;
    }

    void setOffset(int offset) {
        // Ignored until network data exists. Otherwise it updates both the layer data and the
        // settings, then forces a cache rebuild.
        if (networkData != null) {
            networkData.setOffset(offset);
            displaySettingsData.setOffset(offset);
            requestRedraw();
        }
    }

    @Override
    public int getOffset() {
        return displaySettingsData.getOffset();
    }

    public float getCircleSize() {
        // Scales the offset to the coordinate system. Example: offset 10 gives 5 units in
        // projected coordinates, or 0.00001 degrees in WGS84.
        if (isWGS84) {
            return displaySettingsData.getOffset() * 1e-6f;
        }
        return displaySettingsData.getOffset() * 0.5f;
    }

    @Override
    public Preferences.KnownCrs getUsedCrs() {
        return networkData.getUsedCrs();
    }

    boolean isWGS84() {
        return isWGS84;
    }

    // Bounds handling
    void calcExtent() {
        // note that coordinates for WGS84 can be in lat or lon degrees
        createConvexHull();
        // Scans all nodes for their bounding box after the hull has been built from the same layer
        // data.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Node node : getNodes()) {
            double x = node.getX();
            double y = node.getY();
            if (x < minX) { minX = x; }
            if (x > maxX) { maxX = x; }
            if (y < minY) { minY = y; }
            if (y > maxY) { maxY = y; }
        }
        extent = new Extent((float)minX, (float)minY, (float)maxX, (float)maxY);

        // The network counts as WGS84 when every x lies within ±720 and every y within ±180.
        // Example: nodes with x between 5.9 and 10.5 and y between 45.8 and 47.8 qualify;
        // projected coordinates such as x 600000 do not.
        isWGS84 = maxX <= 720.0 && minX >= -720.0 &&
                  maxY <= 180.0 && minY >= -180.0;
    }

    private void createConvexHull() {
        // Adds every node to a ConvexHull and copies the hull's vertices, in iteration order, into
        // convexHullPoints, which is sized from the hull's point count.
        ConvexHull convexHull = new ConvexHull();
        NetworkLayer.NodeIterator iter = networkData.nodeIterator();
        while (iter.hasNext()) {
            Node node = iter.next();
            double x = node.getX();
            double y = node.getY();
            convexHull.addPoint(x,y);
        }
        ConvexHull.PointIterator pti = convexHull.getHull();
        convexHullPoints = new Point2D[pti.pointsCount()];
        int i = 0;
        while (pti.hasNext()) {
            pti.next();
            convexHullPoints[i] = new Point2D.Double(pti.x(), pti.y());
            i++;
        }
    }

    @Override
    public Extent getExtent() {
        return extent;
    }

    @Override
    public void removeData() {
        // Releases what the constructor and loadNetwork attached: the stats action, the settings
        // panel, the scenario link if it points here, both registry listeners and the point data
        // provider.
        super.removeData();
        if (statsAction != null) {
            statsAction.dispose();
        }
        if (settingsPanel != null) {
            settingsPanel.dispose();
            settingsPanel = null;
        }

        if (scenario.getNetworkLayer() == this) {
            scenario.setNetworkLayer(null);
        }

        model.registry().removeRegistryListener(registryListener, AttributeFactory.class);
        model.registry().removeRegistryListener(registryListener, LinkAttributeFactory.class);

        if (pointDataProviderRegistered) {
            model.registry().remove(pointDataProvider);
            pointDataProviderRegistered = false;
            pointDataProvider = null;
        }
    }

    // NetworkData -----------------------------------------------------------

    @Override
    public final LinkIterator linkIterator() {
        // Returns null, not an empty iterator, before any network is loaded. The NetworkData
        // accessors below follow the same rule, and the counts return 0.
        if (networkData == null) {
            return null;
        }
        return networkData.linkIterator();
    }

    int getLinksCount() {
        if (networkData == null) {
            return 0;
        }
        return networkData.getLinksCount();
    }

    int getNodesCount() {
        if (networkData == null) {
            return 0;
        }
        return networkData.getNodesCount();
    }

    @Override
    public NodeIterator nodeIterator() {
        if (networkData == null) {
            return null;
        }
        return networkData.nodeIterator();
    }

    @Override
    public Node[] getNodes() {
        if (networkData == null) {
            return null;
        }
        return networkData.getNodes();
    }

    @Override
    public Link getLink(Id id) {
        if (networkData == null) {
            return null;
        }
        return networkData.getLink(id);
    }

    @Override
    public Link getNearestLink(float x, float y) {
        if (networkData == null) {
            return null;
        }
        // The quad tree returns a link index, and the layer data turns it into the Link.
        int index = networkData.getLinkQuadTree().getNearest(x, y);
        return networkData.getLink(index);
    }

    @Override
    public Collection<Link> getAllNearestLinks(float x, float y) {
        if (networkData == null) {
            return null;
        }
        // Collects every link that the quad tree reports as nearest, in the set's iteration order.
        IntSet indices = networkData.getLinkQuadTree().getAllNearest(x, y);
        List<Link> links = new ArrayList<>();
        IntSet.IntIterator iter = indices.iterator();
        while (iter.hasNext()) {
            links.add(networkData.getLink(iter.next()));
        }
        return links;
    }

    @Override
    public Node getNode(Id id) {
        if (networkData == null) {
            return null;
        }
        return networkData.getNode(id);
    }

    @Override
    public Node getNearestNode(float x, float y) {
        if (networkData == null) {
            return null;
        }
        int index = networkData.getNodeQuadTree().getNearest(x, y);
        return networkData.getNode(index);
    }

    @Override
    public Collection<Node> getAllNearestNodes(float x, float y) {
        if (networkData == null) {
            return null;
        }
        IntSet indices = networkData.getNodeQuadTree().getAllNearest(x, y);
        List<Node> nodes = new ArrayList<>();
        IntSet.IntIterator iter = indices.iterator();
        while (iter.hasNext()) {
            nodes.add(networkData.getNode(iter.next()));
        }
        return nodes;
    }

    // Layer -----------------------------------------------------------------

    @Override
    public LayerDataWriter getDataWriter() {
        return new NetworkLayerIO.DataWriter_V4(this);
    }

    @Override
    public LayerDataReader getDataReader(long writerVersion) {
        // Picks the reader for the version that wrote the saved data, 1 to 4, and hands other
        // versions to the superclass. getDataWriter always writes version 4.
        if (writerVersion == 4L) {
            return new NetworkLayerIO.DataReader_V4(this);
        } else if (writerVersion == 3L) {
            return new NetworkLayerIO.DataReader_V3(this);
        } else if (writerVersion == 2L) {
            return new NetworkLayerIO.DataReader_V2(this);
        } else if (writerVersion == 1L) {
            return new NetworkLayerIO.DataReader_V1(this);
        }
        return super.getDataReader(writerVersion);
    }

    @Override
    public void storeConfiguration(Group config) {
        super.storeConfiguration(config);
        NetworkLayerStyleIO.storeConfiguration(config, this);
    }

    @Override
    public void loadConfiguration(Group config) {
        super.loadConfiguration(config);
        NetworkLayerStyleIO.loadConfiguration(config, this);

        // The panel and legend are refreshed after loading so they show the restored settings.
        settingsPanel.updateGui();
        updateLegend();
    }

    @Override
    public void saveStyle(Group style) {
        NetworkLayerStyleIO.saveStyle(style, this);
    }

    @Override
    public void loadStyle(Group style) {
        NetworkLayerStyleIO.loadStyle(style, this);

        // Link colour and transparency settings are not among the values isValid compares, so this
        // flag is what makes the next frame render a new image.
        needsRedraw = true;

        settingsPanel.updateGui();
        updateLegend();
    }

    // LINK GEOMETRY IO --------------------

    void loadLinkGeometry(String filename, String idAttribute, String geometryAttribute) {
        // Chooses a reader by file extension after removing a .gz, .bz2 or .zip suffix. .xml is
        // read as object attributes, .txt/.tab/.tsv as tab-separated, .csv with a guessed
        // separator, and other names are ignored without notice. Example: "shapes.CSV.gz" reduces
        // to "shapes.csv" and is read as CSV, with the unchanged file name passed on.
        String lcFilename = filename.toLowerCase(Locale.ROOT);
        if (lcFilename.endsWith(".gz")) {
            lcFilename = lcFilename.substring(0, lcFilename.length() - 3);
        } else if (lcFilename.endsWith(".bz2") || lcFilename.endsWith(".zip")) {
            lcFilename = lcFilename.substring(0, lcFilename.length() - 4);
        }
        String type;
        if (lcFilename.endsWith(".xml")) {
            type = "oa";
        } else if (lcFilename.endsWith(".txt") || lcFilename.endsWith(".tab") || lcFilename.endsWith(".tsv")) {
            type = "txt";
        } else if (lcFilename.endsWith(".csv")) {
            type = "csv";
        } else {
            type = "unknown";
        }

        if ("oa".equals(type)) {
            loadObjectAttributes(filename, idAttribute, geometryAttribute);
        } else if ("txt".equals(type)) {
            loadText(filename, idAttribute, geometryAttribute);
        } else if ("csv".equals(type)) {
            loadCsv(filename, idAttribute, geometryAttribute);
        }
    }

    private void loadObjectAttributes(String filename, String idAttribute, String geometryAttribute) {
        // Reads an object-attributes XML file; a read error is printed, and whatever was parsed is
        // still used. An object is skipped unless it has both the id and the geometry attribute
        // and names an existing link.
        ObjectAttributes oa = new ObjectAttributes();
        try {
            new ObjectAttributesXmlReader(oa).parse(filename);
        } catch (UncheckedIOException e) {
            e.printStackTrace();
        }

        Network network = networkDataset.getNetwork();
        for (String objId : oa.getObjectIds()) {
            Map<String, Object> oAttributes = oa.getAttributes(objId);
            if (oAttributes == null) {
                continue;
            }
            Object linkIdValue = oAttributes.get(idAttribute);
            Object linkDetailsValue = oAttributes.get(geometryAttribute);
            String linkId = linkIdValue == null ? null : linkIdValue.toString();
            String linkDetails = linkDetailsValue == null ? null : linkDetailsValue.toString();
            if (linkId == null || linkDetails == null) {
                continue;
            }

            com.welrania.via.data.network.Link link = network.getLink(Id.create(linkId));
            if (link == null) {
                continue;
            }

            float[] xys = parseLinkDetails(linkDetails);
            if (xys == null || xys.length == 0) {
                continue;
            }
            // In projected coordinates, when the first point lies within 1 unit of the from node
            // and the last within 1 unit of the to node, the endpoints are dropped and only the
            // inner points are stored. Example: from (0,0), to (100,0) and geometry 0,0 50,10
            // 100,0 store [50,10]. Otherwise, and always in WGS84, the whole list is stored.
            if (!isWGS84 &&
                Math.abs(xys[0] - link.getFromNode().getX()) < 1.0 &&
                Math.abs(xys[1] - link.getFromNode().getY()) < 1.0 &&
                Math.abs(xys[xys.length - 2] - link.getToNode().getX()) < 1.0 &&
                Math.abs(xys[xys.length - 1] - link.getToNode().getY()) < 1.0) {
                ((com.welrania.via.data.network.LinkImpl) link).setLinkDetails(
                        Arrays.copyOfRange(xys, 2, xys.length - 2));
            } else {
                ((com.welrania.via.data.network.LinkImpl) link).setLinkDetails(xys);
            }
        }
    }

    private void loadText(String filename, String idAttribute, String geometryAttribute) {
        try {
            // Text files are read as tab-separated, and I/O errors are printed.
            char separator = '\t';
            loadCsv(filename, separator, idAttribute, geometryAttribute);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadCsv(String filename, String idAttribute, String geometryAttribute) {
        // Chooses between semicolon and comma from the file's first lines, then reads the file;
        // I/O errors are printed and end the load.
        try {
            FileTypeGuesser guesser = new FileTypeGuesser(filename);
            FileType info = new FileType(filename, guesser.isXml(), guesser.getXmlSystemId(), guesser.getXmlRootElement());
            String[] lines = info.getFirstLines();
            char separator = CsvUtils.isLikelySemicolonSeparated(lines) ? ';' : ',';
            loadCsv(filename, separator, idAttribute, geometryAttribute);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadCsv(String filename, char separator, String idAttribute, String geometryAttribute) throws IOException {
        // The first record is the header and gives the column indices of the id and geometry
        // fields. Each later row updates the named link if it exists and its geometry parses to at
        // least one value.
        Network network = networkDataset.getNetwork();
        CsvReader reader = new CsvReader(filename);
        reader.setFieldSeparator(separator);
        String[] row = reader.readRecord();
        int[] indices = CsvUtils.findFieldIndices(row, new String[] {idAttribute, geometryAttribute});
        int linkIdIdx = indices[0], linkDetailIdx = indices[1];
        while ((row = reader.readRecord()) != null) {
            String linkId = row[linkIdIdx];
            String linkDetails = row[linkDetailIdx];

            com.welrania.via.data.network.Link link = network.getLink(Id.create(linkId));
            if (link == null) {
                continue;
            }

            float[] xys = parseLinkDetails(linkDetails);
            if (xys == null || xys.length == 0) {
                continue;
            }
            if (!isWGS84 &&
                Math.abs(xys[0] - link.getFromNode().getX()) < 1.0 &&
                Math.abs(xys[1] - link.getFromNode().getY()) < 1.0 &&
                Math.abs(xys[xys.length - 2] - link.getToNode().getX()) < 1.0 &&
                Math.abs(xys[xys.length - 1] - link.getToNode().getY()) < 1.0) {
                // When the endpoints match, a geometry that holds only the two endpoints leaves
                // the link's existing details unchanged, and a longer one keeps just the inner
                // points.
                if (xys.length > 4) {
                    ((com.welrania.via.data.network.LinkImpl) link).setLinkDetails(
                            Arrays.copyOfRange(xys, 2, xys.length - 2));
                }
            } else {
                ((com.welrania.via.data.network.LinkImpl) link).setLinkDetails(xys);
            }
        }
    }

    public void loadGeometryFromAttribute(String geometryAttribute) {
        // Works like the file loaders, but the geometry string comes from a link attribute of the
        // loaded network, looked up by the link id's string. Links without a value keep their
        // details.
        Network network = networkDataset.getNetwork();
        for (com.welrania.via.data.network.Link link : networkData.getLinks()) {
            Object value = network.getLinkAttributes().getAttribute(link.getId().toString(), geometryAttribute);
            if (value != null) {
                float[] xys = parseLinkDetails(value.toString());
                if (xys == null || xys.length == 0) {
                    continue;
                }
                if (!isWGS84 &&
                    Math.abs(xys[0] - link.getFromNode().getX()) < 1.0 &&
                    Math.abs(xys[1] - link.getFromNode().getY()) < 1.0 &&
                    Math.abs(xys[xys.length - 2] - link.getToNode().getX()) < 1.0 &&
                    Math.abs(xys[xys.length - 1] - link.getToNode().getY()) < 1.0) {
                    // Same endpoint rule as in the CSV loader: two-point geometries that match the
                    // nodes change nothing.
                    if (xys.length > 4) {
                        ((com.welrania.via.data.network.LinkImpl) link).setLinkDetails(
                                Arrays.copyOfRange(xys, 2, xys.length - 2));
                    }
                } else {
                    ((com.welrania.via.data.network.LinkImpl) link).setLinkDetails(xys);
                }
            }
        }
    }

    /**
     * Parses coordinate text into a flat x,y,x,y array. Text starting with "linestring", in any
     * case, goes to the WKT parser. Otherwise a number is a run of digits, signs, dots and e/E,
     * and brackets, angle brackets and semicolons mark group boundaries. Example: "1 2,3 4",
     * "(1,2)(3,4)" and "1,2,3,4" all give [1,2,3,4].
     */
    public static float[] parseLinkDetails(String coords) {
        if (coords.toLowerCase(Locale.ROOT).startsWith("linestring")) {
            return parseLinkDetailsWKT(coords);
        }
        FloatArrayList list = new FloatArrayList();

        int firstDigitIdx = -1, lastDigitIdx = -1;
        boolean collectDigits = false;
        boolean foundX = false, foundY = false;

        // The character following the first x value decides the format: if it
        // is a comma, x and y are separated by commas. Otherwise, x and y are
        // separated by other characters and commas separate coordinate pairs.

        boolean usesCommaAsXYSeparator = true;
        // Tracks whether the scan is inside a bracket group. In the comma layout, this decides
        // whether a comma after y ends the pair.
        boolean inGroup = false;
        final int n = coords.length();
        for (int i = 0; i < n; i++) {
            char ch = coords.charAt(i);
            // Signs, the decimal point and exponent letters count as part of a number, so "-1.5e3"
            // is read as one value.
            boolean isDigitChar = ch == '-' || ch == '+' || ch == '.' || ch == 'e' || ch == 'E' || (ch >= '0' && ch <= '9');
            boolean isClosingParent = ch == ')' || ch == ']' || ch == '}' || ch == '>' || ch == ';';
            if (ch == '(' || ch == '[' || ch == '{' || ch == '<') {
                inGroup = true;
            } else if (isClosingParent) {
                inGroup = false;
            }
            if (isDigitChar && !collectDigits) {
                firstDigitIdx = i;
                collectDigits = true;
            }

            // A number ends at the first character that cannot belong to a number. The first
            // number of a pair becomes x and the second y; further numbers before the pair is
            // closed are dropped.
            if (collectDigits && !isDigitChar) {
                lastDigitIdx = i;
                collectDigits = false;
                if (!foundX) {
                    float x = Float.parseFloat(coords.substring(firstDigitIdx, lastDigitIdx));
                    list.add(x);
                    foundX = true;
                    // Example: in "1 2,3 4" the space after 1 selects the space layout, while in
                    // "1,2,3,4" the comma after 1 selects the comma layout.
                    usesCommaAsXYSeparator = ch == ',';
                } else if (!foundY) {
                    float y = Float.parseFloat(coords.substring(firstDigitIdx, lastDigitIdx));
                    list.add(y);
                    foundY = true;

                    // In the space-separated layout, or in the comma layout outside a group, a
                    // comma directly after y closes the pair, so the next number starts a new x.
                    if (ch == ',' && (!usesCommaAsXYSeparator || !inGroup)) {
                        isClosingParent = true;
                    }
                }
            } else if (!usesCommaAsXYSeparator && ch == ',') {
                isClosingParent = true;
            }

            // Closing a pair resets both flags, so the next number is read as a new x.
            if (isClosingParent) {
                foundX = false;
                foundY = false;
            }
        }

        // A number that runs to the end of the string is appended only when the current pair still
        // lacks its y. In "1 2,3 4" the final 4 is added here.
        if (collectDigits && !foundY) {
            float y = Float.parseFloat(coords.substring(firstDigitIdx));
            list.add(y);
        }

        return list.toArray(new float[0]);
    }

    static float[] parseLinkDetailsWKT(String wkt) {
        // Reads the text between the first '(' and the first ')' and parses "x y, x y" pairs,
        // where each comma closes a pair. Example: "LINESTRING (1 2, 3 4)" gives [1,2,3,4]. A
        // third value per point, as in "1 2 5", is read but not stored.
        int begin = wkt.indexOf('(');
        int end = wkt.indexOf(')');
        String coords = wkt.substring(begin + 1, end);

        FloatArrayList list = new FloatArrayList();

        int firstDigitIdx = -1, lastDigitIdx = -1;
        boolean collectDigits = false;
        boolean foundX = false, foundY = false;

        final int n = coords.length();
        for (int i = 0; i < n; i++) {
            char ch = coords.charAt(i);
            boolean isDigitChar = ch == '-' || ch == '+' || ch == '.' || ch == 'e' || ch == 'E' || (ch >= '0' && ch <= '9');
            boolean isClosing = ch == ',';
            if (isDigitChar && !collectDigits) {
                firstDigitIdx = i;
                collectDigits = true;
            }

            if (collectDigits && !isDigitChar) {
                lastDigitIdx = i;
                collectDigits = false;
                if (!foundX) {
                    float x = Float.parseFloat(coords.substring(firstDigitIdx, lastDigitIdx));
                    list.add(x);
                    foundX = true;
                } else if (!foundY) {
                    float y = Float.parseFloat(coords.substring(firstDigitIdx, lastDigitIdx));
                    list.add(y);
                    foundY = true;
                }
            }

            if (isClosing) {
                foundX = false;
                foundY = false;
            }
        }

        // As in parseLinkDetails, a final number is added only when its pair still lacks a y, such
        // as the 4 in "1 2, 3 4".
        if (collectDigits && !foundY) {
            float y = Float.parseFloat(coords.substring(firstDigitIdx));
            list.add(y);
        }

        return list.toArray(new float[0]);
    }

}
