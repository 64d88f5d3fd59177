/*
 * Animates vehicles along network links over simulation time as a map layer. Vehicle trips from
 * the scenario's tracks are cut into per-link stays for each time bin by rebuildDisplayCache,
 * which TimeBinCache calls through AQTCacheProvider2. display then takes the link quadtree built
 * by setNetwork, visits the links in view, and draws each stay covering the current time with the
 * style of the first matching display group. Nothing is drawn until setNetwork has built the
 * quadtree and calcExtent has set the extent, because both display and the cache provider return
 * early without them. Registry listeners keep painters, id sets and attribute factories in step,
 * and versioned style groups store and restore the display groups.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.data.coords.BoundingBoxCalculator;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.TimeBinCache;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Node;
import com.welrania.via.data.population.MatsimPopulationDataset;
import com.welrania.via.data.scenario.AbsoluteVehicleSpeedAttribute;
import com.welrania.via.data.scenario.RelativeVehicleSpeedAttribute;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.data.scenario.VehicleTracks;
import com.welrania.via.gui.setupdialog.GroupSetupDialog;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;
import com.welrania.via.gui.setupdialog.providers.LabelProvider;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.io.config.Param;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.layers.vehicles.attributes.vehiclesfile.VehiclesAttributeFactory;
import com.welrania.via.layers.vehicles.occupancy.VehicleOccupancyAttributeFactory;
import com.welrania.via.layers.vehicles.trajectoryexport.TrajectoriesExportAction;
import com.welrania.via.layers.vehicles.tripStats.TripStatisticsAction;
import com.welrania.via.layers.vehicles.triphistogram.TripHistogramAction;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendGroup;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.mapping.option.OptionMapping;
import com.welrania.via.queries.VehicleQueryObject;
import com.welrania.via.queries.followVehicle.VehicleFollowerAction;
import com.welrania.via.queries.linkvolumes.LinkVolumesAction;
import com.welrania.via.scripting.EventsLoadingScriptLayer;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Besides drawing, the layer acts as the scenario's vehicles layer if none is set, and it
 * registers link-volume and vehicle-follower query actions that removeData takes back out.
 */
public class VehiclesLayerImpl extends AbstractLayer implements RegistryListener, VehiclesLayer {
	private static final Logger log = LogManager.getLogger(VehiclesLayerImpl.class);

	/**
	 * Passed to the superclass as both name and type, and also used as the legend group title
	 * whenever exactly one display group is active.
	 */
	public static final String LAYER_TYPE_NAME = "Vehicles";
	static final String LEG_MODE_ATTRIBUTE = "leg mode";

	/**
	 * The three datasets stay null until their setters run; the reload action and the script layer
	 * need eventsDataSet to be set.
	 */
	final Scenario scenario;
	NetworkDataset networkDataSet = null;
	EventsDataset eventsDataSet = null;
	MatsimPopulationDataset populationDataset = null;
	
	private final SettingsPanel settingsPanel;

	/**
	 * Both stay NaN until calcExtent finds at least one trip, so callers must allow for a NaN time
	 * range on an empty layer.
	 */
	private float minTime = Float.NaN;
	private float maxTime = Float.NaN;

	/**
	 * Raw offset as set by the slider, a style or a script; networkOffset is the value actually
	 * passed to calcPositionOnLink, and setOffset derives it using the model's WGS84 flag.
	 */
	int offset = 2;
	/**
	 * Starts out computed with the WGS84 flag false; it changes only when setOffset recomputes it.
	 */
	private float networkOffset = NetworkUtils.getAdjustedOffset(2, false);
	
	/**
	 * Both handlers are created by setEventsDataset and set back to null by
	 * DataLoaderEventsHandler once the final event arrives.
	 */
	private VehicleTracksDataCollector dataCollector = null;
	private DataLoaderEventsHandler dataLoaderHandler = null;

	/**
	 * Keyed by factory key, so a later put under the same key replaces the earlier factory; the
	 * order of puts in the constructor decides which factory wins a key.
	 */
	private final Map<String, AttributeFactory> attributeFactories = new ConcurrentHashMap<>();
	
	/**
	 * Maps link id to the vehicle stays on that link for one time bin; entries are rebuilt on
	 * demand by AQTCacheProvider2.
	 */
	private final TimeBinCache<Map<Id, List<VehicleOnLink>>> cache;
	/**
	 * Only saved and restored with the style; drawing does not read it.
	 */
	private boolean showInactiveCars = false;

	/**
	 * Copy-on-write because registryChanged may add or remove painters while display is looping
	 * over them; a running loop keeps iterating the snapshot it started with.
	 */
	private final List<VehiclePainter> vehPainters = new CopyOnWriteArrayList<>();
	/**
	 * Null until calcExtent runs; display and the cache provider both treat null as "no data yet".
	 */
	private Extent extent = null;
	/**
	 * Order matters: both visitors use the first group in this list that applies to a vehicle, so
	 * a vehicle is never drawn by a later group.
	 */
	private final List<GroupDisplaySettings> agentGroups = new ArrayList<>();
	
	/**
	 * Spatial index of all network links, built by setNetwork and queried for the visible
	 * rectangle on each frame.
	 */
	private VisualAreaQuadTree<Link> linkQT = null;
	
	private final LinkVolumesAction linkVolumesAction;
	private final VehicleFollowerAction vehicleFollowerAction;

	/**
	 * The steps run in a fixed order: the default group needs the relative speed attribute and the
	 * triangle painter to exist already, and the cache must be created before the legend and
	 * scenario registration.
	 */
	public VehiclesLayerImpl(ViaModel model, Scenario scenario) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		this.scenario = scenario;
		this.settingsPanel = new SettingsPanel(this);
		
		BuiltinAttributesFactory builtinAttributesFactory = new BuiltinAttributesFactory();
		this.attributeFactories.put(builtinAttributesFactory.getKey(), builtinAttributesFactory);
		// The listener is added before the registry is searched, so a factory registered in
		// between still reaches registryChanged and is put under its key.
		this.model.registry().addRegistryListener(this, new Class[] { AttributeFactory.class });
		
        VehicleOccupancyAttributeFactory vehOccupancyAttributeFactory = new VehicleOccupancyAttributeFactory(model, this);
        this.attributeFactories.put(vehOccupancyAttributeFactory.getKey(), vehOccupancyAttributeFactory);
		
        // Registry factories can replace the built-in or occupancy factory if they share a key.
        for (AttributeFactory factory : this.model.registry().findAll(AttributeFactory.class)) {
            this.attributeFactories.put(factory.getKey(), factory);
        }

		// Put last, so this factory's key always maps to it even when a registry factory uses the
		// same key.
		VehiclesAttributeFactory factory = new VehiclesAttributeFactory(model);
		this.attributeFactories.put(factory.getKey(), factory);
		
        // The default group gets a fresh random UUID, so its legend keys and saved style group
        // name differ on every construction.
        GroupDisplaySettings settings = new GroupDisplaySettings(this, new GroupSetupDialog.Group(UUID.randomUUID().toString(), "Default"));
        loadDefaultSettings(settings);
        this.agentGroups.add(settings);
        
        AQTCacheProvider2 dataProvider2 = new AQTCacheProvider2(this);
		// The cache works in time bins of 1800 and asks dataProvider2 for the contents of a bin
		// when it needs them.
		this.cache = new TimeBinCache<>(1800, dataProvider2);
		this.cache.setLogIdentifier("Vehicles");

		// Picks up painters already registered; the listener added next keeps the list current
		// afterwards.
		this.vehPainters.addAll(model.registry().findAll(VehiclePainter.class));
		this.model.registry().addRegistryListener(this, new Class[] { VehiclePainter.class });

		this.model.registry().addRegistryListener(this, new Class[] { IdSet.class });

		this.linkVolumesAction = new LinkVolumesAction(this.model);
		this.model.getQueryManager().registerObjectAction(NetworkLinkObject.class, this.linkVolumesAction);
		this.vehicleFollowerAction = new VehicleFollowerAction(this.model, this.scenario);
		this.model.getQueryManager().registerObjectAction(VehicleQueryObject.class, this.vehicleFollowerAction);

		updateLegend();
		// Only the first vehicles layer of a scenario becomes its vehicles layer; removeData
		// clears the slot only if it still points at this layer.
		if (this.scenario.getVehiclesLayer() == null) {
			this.scenario.setVehiclesLayer(this);
		}
	}
	
	@Override
	public Scenario getScenario() {
		return this.scenario;
	}
	
    /**
     * The casts require "vehicle.speed - relative" to be a RelativeVehicleSpeedAttribute and the
     * registry to hold a TriangleVehiclePainter; a missing attribute fails at getDefaultColorRamp.
     * The white background colour is kept only for when the background type is later switched to
     * FIXED.
     */
    private void loadDefaultSettings(GroupDisplaySettings settings) {
        RelativeVehicleSpeedAttribute provider = (RelativeVehicleSpeedAttribute)this.scenario.vehicleTracks().getAttributeByName("vehicle.speed - relative");
        settings.symbolOptionGroup.type = SelectorGroup.PropertyType.FIXED;
        VehiclePainter defaultPainter = (VehiclePainter)this.model.registry().find(TriangleVehiclePainter.class);
        settings.symbolOptionGroup.optionFixed = new Option<>(defaultPainter.getIcon(), defaultPainter.getIdentifier(), defaultPainter);
        settings.symbolColorGroup.colorMappings.put("vehicle.speed - relative", provider.getDefaultColorRamp());
        settings.symbolColorGroup.mappingAttributeName = "vehicle.speed - relative";
        settings.symbolColorGroup.type = SelectorGroup.PropertyType.MAPPING;
        settings.symbolSizeGroup.floatFixed = 1f;
        settings.labelColorGroup.colorFixed = 0xff888888;
        settings.labelFontGroup.fontSize = 12f;
        settings.labelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
        settings.labelBackgroundColorGroup.colorFixed = 0xffffffff;
    }
    
    /**
     * Returns the live list, so changes made by a caller take effect on the next frame without a
     * legend update.
     */
    public List<GroupDisplaySettings> getAgentGroups() {
        return this.agentGroups;
    }
	
	/**
	 * Builds the quadtree in a local variable and publishes it only when every link is inserted,
	 * so display, which checks linkQT for null, never sees a half-filled tree.
	 */
	public void setNetwork(NetworkDataset networkDataSet) {
		this.networkDataSet = networkDataSet;
		BoundingBoxCalculator bbc  = new BoundingBoxCalculator();
		for (Node node : this.networkDataSet.getNetwork().getNodes()) {
			bbc.addPoint(node.getX(), node.getY());
		}
		// Bounds come from node coordinates only; DisplayLinkAdaptor gives each link its box.
		VisualAreaQuadTree<Link> lqt = new VisualAreaQuadTree<>(bbc.getMinX(), bbc.getMinY(), bbc.getMaxX(), bbc.getMaxY(), new DisplayLinkAdaptor(this.networkDataSet), 200);
		for (Link link : this.networkDataSet.getNetwork().getLinks()) {
			lqt.put(link);
		}
		this.linkQT = lqt;
	}

	/**
	 * Also used by the reload action, which calls it again with the same dataset to attach a fresh
	 * collector and loader handler.
	 */
	public void setEventsDataset(EventsDataset dataSet) {
		this.settingsPanel.dataLoadPanel.showLoadButton();
		this.dataCollector = new VehicleTracksDataCollector(this, this.settingsPanel);
		dataSet.addEventHandler(this.dataCollector);
		this.dataLoaderHandler = new DataLoaderEventsHandler(this);
		dataSet.addEventHandler(this.dataLoaderHandler);
		this.eventsDataSet = dataSet;
	}
	
	public void setPopulationDataset(MatsimPopulationDataset populationDataset) {
		this.settingsPanel.dataLoadPanel.showLoadButton();
		this.populationDataset = populationDataset;
	}
	
    /**
     * Called for both additions and removals of id sets: any group whose id set is no longer in
     * the registry is reset to no id set.
     */
    private void idSetsChanged() {
        Set<IdSet> idSets = new HashSet<>(this.model.registry().findAll(IdSet.class));
        for (GroupDisplaySettings ag : this.agentGroups) {
            IdSet ids = ag.getIdSet();
            if ((ids != null) && (!idSets.contains(ids))) {
                ag.setIdSet(null);
            }
        }
    }

    /**
     * Returns the stored settings for an equal group; for an unknown group it returns fresh
     * defaults that are not added to agentGroups, so the caller must pass them to
     * setDisplaySettings to keep them.
     */
    public GroupDisplaySettings getDisplaySettings(GroupSetupDialog.Group group) {
        for (GroupDisplaySettings settings : this.agentGroups) {
            if (settings.getGroup().equals(group)) {
                return settings;
            }
        }
        GroupDisplaySettings settings = new GroupDisplaySettings(this, group);
        loadDefaultSettings(settings);
        return settings;
    }

    /**
     * Replaces the whole group list and requests a redraw, but does not rebuild the legend;
     * callers that change active groups must call updateLegend themselves.
     */
    public void setDisplaySettings(List<GroupDisplaySettings> settings) {
        this.agentGroups.clear();
        this.agentGroups.addAll(settings);
        this.model.requestRedraw();
    }

    /**
     * Each call builds new action objects: the four fixed actions come first, then one wrapper per
     * VehiclesLayerAction found in the registry.
     */
    public Action[] getLayerActions() {
        Action reloadAction = new AbstractAction("Reload…") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Without the events dataset there is nothing to reload from, so the action stops
                // after showing an error.
                if (VehiclesLayerImpl.this.eventsDataSet == null) {
                    JOptionPane.showMessageDialog(VehiclesLayerImpl.this.settingsPanel, "Data can not be reloaded, because the original events file is no longer known.", "Reload Vehicles Data", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                int i = JOptionPane.showOptionDialog(VehiclesLayerImpl.this.settingsPanel, "Are you sure you want to reload the data? This step cannot be undone.", "Reload Vehicles Data", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] { "Cancel", "OK" }, "Cancel");
                // index 1 is the "OK" button
                if (i == 1) {
                    // Reloading clears tracks, signals the change through modified(), then
                    // re-attaches a collector and loader handler to the same events dataset; any
                    // other result of the dialog, including closing it, leaves the data untouched.
                    VehiclesLayerImpl.this.clearData();
                    VehiclesLayerImpl.this.scenario.vehicleTracks().modified();
                    VehiclesLayerImpl.this.setEventsDataset(VehiclesLayerImpl.this.eventsDataSet);
                }
            }
        };

        TripStatisticsAction tripStats = new TripStatisticsAction(this.model);

        TripHistogramAction tripHistogram = new TripHistogramAction(this.model);

        TrajectoriesExportAction trajectoryExporter = new TrajectoriesExportAction(this.model);

        Collection<? extends VehiclesLayerAction> registeredActions = this.model.registry().findAll(VehiclesLayerAction.class);
        // Sized for exactly the four built-in actions plus each registered action, which the loop
        // below fills in order.
        Action[] actions = new Action[4 + registeredActions.size()];
        actions[0] = reloadAction;
        actions[1] = tripStats;
        actions[2] = tripHistogram;
        actions[3] = trajectoryExporter;
        int idx = 4;
        for (VehiclesLayerAction a : registeredActions) {
            actions[(idx++)] = new LayerActionWrapper(a, this);
        }
        return actions;
    }

	/**
	 * Attributes live on the scenario's vehicle tracks, so every layer sharing that scenario sees
	 * the same set.
	 */
	public AttributesManager<Attribute> attributes() {
		return this.scenario.vehicleTracks().getAttributes();
	}
	
	/**
	 * Fills vehiclesMap with each vehicle's stays on links that overlap the bin from minTime to
	 * maxTime. A link is recorded only when the next link's enter time is known, which gives its
	 * exit time. Example with bin 1800 to 3600 and links A at 1700, B at 1900, C at 3700: A is
	 * stored as 1700 to 1900, B as 1900 to 3700, and the loop then stops at C.
	 */
	private void rebuildDisplayCache(final double minTime, final double maxTime, final Map<Id, List<VehicleOnLink>> vehiclesMap) {
        try {
		    for (VehicleTrack vehicle : this.scenario.vehicleTracks().values()) {
                for (VehicleTrack.Trip trip : vehicle.getTrips()) {
                    // Skips trips that end before the bin starts or begin after it ends.
                    if ((trip.getStartTime() <= maxTime) && (trip.getEndTime() >= minTime)) {
                        boolean collect = false;
                        boolean hasLastLink = false;
                        float lastLinkEnterTime = Float.NaN;
                        Link lastLink = null;
                        VehicleTrack.LinkIterator li = trip.getLinksIterator();
                        while(li.hasNext()) {
                            li.next();
                            float linkEnterTime = li.linkEnterTime();
                            // Once a link entered at or after minTime is seen, collecting stays
                            // on, so the link the vehicle occupied at minTime is included together
                            // with every later one.
                            if ((linkEnterTime >= minTime) && (hasLastLink)) {
                                collect = true;
                            }
                            if (collect) {
                                float enterTime = lastLinkEnterTime;
                                // NaN only if no earlier enter time is known; the trip start is
                                // used in its place.
                                if (Float.isNaN(enterTime)) {
                                    enterTime = (float) trip.getStartTime();
                                }
                                float exitTime = linkEnterTime;
                                VehicleTrack.Parking p = vehicle.getParkingAtOrBefore(linkEnterTime);
                                // If the vehicle parked after entering the previous link, the stay
                                // ends at the parking start. Example: entered at 100, next link at
                                // 400, parking from 250, so the stay is 100 to 250.
                                if ((p != null) && (p.getStartTime() > enterTime)) {
                                    exitTime = p.getStartTime();
                                }

                                if ((lastLink != null) && (Float.isFinite(enterTime))) {
                                    vehiclesMap.computeIfAbsent(lastLink.getId(), k -> new ArrayList<>())
                                          .add(new VehicleOnLink(vehicle, enterTime, exitTime));
                                }
                            }
                            // A link entered after maxTime ends the trip's scan; clearing
                            // hasLastLink stops the final-link step below from recording this
                            // link.
                            if (linkEnterTime > maxTime) {
                                hasLastLink = false;
                                break;
                            }
                            lastLinkEnterTime = linkEnterTime;
                            lastLink = li.link();
                            hasLastLink = true;
                        }
                        // Reached only when the links ran out: the last link is held from its
                        // enter time until the trip's end time.
                        if ((hasLastLink) && (lastLinkEnterTime <= maxTime)) {
                            vehiclesMap.computeIfAbsent(lastLink.getId(), k -> new ArrayList<>())
                                       .add(new VehicleOnLink(vehicle, lastLinkEnterTime, (float) trip.getEndTime()));
                        }
                    }
				}
			}
        } catch (ConcurrentModificationException e) {
        }
	}

	/**
	 * Draws one frame. It returns early without an extent or without cached stays for the time,
	 * and otherwise draws all symbols before any labels so that labels lie on top.
	 */
	@Override
	public void display(ViaDrawer drawer, float time) {
		if (this.extent == null) {
			return;
		}

		PApplet g = drawer.getPGraphics();
		// Slider value divided by ten and by zoom, so a slider at 20 at zoom 2 gives a size of 1.0
		// in map units.
		float carSize = this.settingsPanel.carSizeSlider.getValue() / 10.0f / drawer.getPainter().getZoomLevel();

		Rectangle2D r = drawer.getPainter().getVisibleRect();
		// The query rectangle is padded by three car sizes so vehicles whose link lies just
		// outside the view are still drawn where they reach into it.
		final double minX = r.getMinX() - 3 * carSize;
		final double minY = r.getMinY() - 3 * carSize;
		final double maxX = r.getMaxX() + 3 * carSize;
		final double maxY = r.getMaxY() + 3 * carSize;

		Map<Id, List<VehicleOnLink>> vehiclesMap = this.cache.get(time);
		if (vehiclesMap == null) {
			return;
		}
		
		CoordinateTransformation ct = null;
		if ((drawer.getPainter().getBaseCrs() != null) && (drawer.getPainter().getTargetCrs() != null)) {
			ct = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(),
					drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
			// Recomputed after applyTargetCrs so the size uses the zoom level the painter reports
			// once the target CRS is applied.
			carSize = this.settingsPanel.carSizeSlider.getValue() / 10.0f / drawer.getPainter().getZoomLevel();
		}

		// Every registered painter gets the drawer and size, whether or not a group uses it, so
		// any painter an option resolves to is ready.
		for (VehiclePainter vp : vehPainters) {
			vp.setPainter(drawer);
			vp.setSize(carSize);
		}

		g.fill(255);
		g.noStroke();

        try {
            // Without the link quadtree nothing is drawn; the label pass runs only if some group
            // has showLabels set.
            if (this.linkQT != null) {
                VehiclesDisplayVisitor visitor = new VehiclesDisplayVisitor(this, vehiclesMap, this.agentGroups, ct, time);
                this.linkQT.forEachInRegion(minX, minY, maxX, maxY, visitor);
                boolean hasLabels = false;
                for (GroupDisplaySettings ag : this.agentGroups) {
                    if (ag.showLabels) {
                        hasLabels = true;
                        break;
                    }
                }
                if (hasLabels) {
                    LabelDisplayVisitor labelVisitor = new LabelDisplayVisitor(this, vehiclesMap, this.agentGroups, ct, time, carSize, drawer, this.model.getPreferences());
                    this.linkQT.forEachInRegion(minX, minY, maxX, maxY, labelVisitor);
                }
            }
        } catch (ConcurrentModificationException e) {
		}
	}

	/**
	 * For a removed painter, groups using it are switched to the triangle painter before it is
	 * dropped from the list; removed factories are dropped by key, whichever factory currently
	 * holds that key.
	 */
	@Override
	public void registryChanged(RegistryChangeEvent event) {
		if (event.objectsAreAdded()) {
			for (Object o : event.getChangedObjects()) {
				if (o instanceof VehiclePainter) {
					this.vehPainters.add((VehiclePainter)o);
				} else if (o instanceof IdSet) {
				    idSetsChanged();
				} else if (o instanceof AttributeFactory) {
				    AttributeFactory af = (AttributeFactory) o;
					this.attributeFactories.put(af.getKey(), af);
				}
			}
		} else {
			VehiclePainter defaultPainter = (VehiclePainter)this.model.registry().find(TriangleVehiclePainter.class);
			for (Object o : event.getChangedObjects()) {
				if (o instanceof VehiclePainter) {
                    for (GroupDisplaySettings group : this.agentGroups) {
					    group.replaceVehiclePainter((VehiclePainter)o, defaultPainter);
					}
                    this.vehPainters.remove(o);
				} else if (o instanceof IdSet) {
				    idSetsChanged();
                } else if (o instanceof AttributeFactory) {
					this.attributeFactories.remove(((AttributeFactory)o).getKey());
				}
			}
		}
	}

	public Collection<? extends AttributeFactory> getAttributeFactories() {
		return this.attributeFactories.values();
	}
	
	public AttributeFactory getAttributeFactory(String key) {
		return this.attributeFactories.get(key);
	}
	
	/**
	 * Speed attributes are not looked up but computed from the stay: link length over time on
	 * link. Example: length 500, stay 100 to 150, so speed 10; with freespeed 12.5 the relative
	 * speed is 0.8. A zero-length stay gives an infinite or NaN speed.
	 */
	private static double getNumericVehicleAttributeValue(NumericAttribute provider, VehicleOnLink vol, Link link, float time) {
		if (provider instanceof AbsoluteVehicleSpeedAttribute) {
            return link.getLength() / (vol.leaveTime - vol.enterTime);
		}
		if (provider instanceof RelativeVehicleSpeedAttribute) {
            double speed = link.getLength() / (vol.leaveTime - vol.enterTime);
			return speed / link.getFreespeed();
		}
		return provider.getValue(vol.vehicle.getId(), time);
	}
	
	/**
	 * Holds one style provider per group, built once for the frame's time, so each vehicle only
	 * costs map lookups; the group list is copied to an array at construction.
	 */
	private static class VehiclesDisplayVisitor implements VisualAreaQuadTree.Visitor<Link> {

        private final NetworkDataset network;
		private final GroupDisplaySettings[] agentGroups;
		private final float time;
		private final float offset;
		private final Link.Position pos = new Link.Position();
        private final CoordinateTransformation ct;
        private final Coordinate coordinate = new Coordinate(0,0);
		
		private final Map<GroupDisplaySettings, OptionProvider<VehiclePainter>> symbolStyleProviderPerGroup = new HashMap<>();
		private final Map<GroupDisplaySettings, FloatProvider> symbolSizeProviderPerGroup = new HashMap<>();
		private final Map<GroupDisplaySettings, ColorProvider> symbolColorProviderPerGroup = new HashMap<>();
        private final Map<Id, List<VehicleOnLink>> vehiclesMap;

		VehiclesDisplayVisitor(VehiclesLayerImpl layer, Map<Id, List<VehicleOnLink>> vehiclesMap,
                List<GroupDisplaySettings> agentGroups, CoordinateTransformation ct, float time) {

            this.network = layer.networkDataSet;
            this.agentGroups = agentGroups.toArray(new GroupDisplaySettings[0]);
            this.ct = ct;
            this.time = time;
			this.offset = layer.networkOffset;
			this.vehiclesMap = vehiclesMap;

            for (GroupDisplaySettings group : agentGroups) {
                this.symbolStyleProviderPerGroup.put(group, new OptionProvider<>(layer, group.symbolOptionGroup, time));
                this.symbolColorProviderPerGroup.put(group, new ColorProvider(layer, group.symbolColorGroup, time));
                this.symbolSizeProviderPerGroup.put(group, new FloatProvider(layer, group.symbolSizeGroup, time));
            }
        }

		@Override
		public void visit(Link link) {
			// Links with no recorded stays in this bin are skipped.
			List<VehicleOnLink> vehicles = this.vehiclesMap.get(link.getId());
			if (vehicles == null) {
				return;
			}
			for (VehicleOnLink vol : vehicles) {
				visit(vol, link);
			}			
		}
		
		private void visit(VehicleOnLink vol, Link link) {
			// A stay is shown while enterTime is at or before the time and leaveTime is after it;
			// at time 150 a stay from 100 to 150 is already gone.
			if ((vol.leaveTime <= this.time) || (vol.enterTime > this.time)) {
				return;
			}
			if (!vol.vehicle.selected) {
				return;
			}

			GroupDisplaySettings group = null;
			// Only the first applying group is used; if that group is inactive the vehicle is not
			// drawn, even when a later active group also applies.
			for (GroupDisplaySettings g : this.agentGroups) {
				if (g.appliesToVehicle(vol.vehicle)) {
					group = g;
					break;
				}
			}
		
			if ((group == null) || (!group.isActive())) {
				return;
			}

	        boolean useDetailedGeometry = this.network.getNetwork().useLinkDetails();
            ColorProvider symbolColorProvider = this.symbolColorProviderPerGroup.get(group);
            FloatProvider symbolSizeProvider = this.symbolSizeProviderPerGroup.get(group);
            OptionProvider<VehiclePainter> symbolStyleProvider = this.symbolStyleProviderPerGroup.get(group);

            // Providers exist only for groups present when the visitor was built.
            if ((symbolColorProvider == null) || (symbolSizeProvider == null) || (symbolStyleProvider == null)) return;
		
			Option<VehiclePainter> symbolStyleOption = symbolStyleProvider.getOption(vol, link);
            // A mapping that yields no option draws no symbol for the vehicle.
            if (symbolStyleOption == null) return;
			
			int color = symbolColorProvider.getColor(vol, link);
			float size = symbolSizeProvider.getFloat(vol, link);
			
			displayVehicle(vol, link, symbolStyleOption.get(), color, size, useDetailedGeometry);
		}

        /**
         * Places the vehicle by its fraction of the stay: time 120 in a stay from 100 to 150 gives
         * 0.4 of the way along the link, shifted sideways by the network offset. A non-finite
         * fraction falls back to the link start.
         */
        private void displayVehicle(VehicleOnLink vol, Link link, VehiclePainter p, int color, float size, boolean useDetailedGeometry) {
            double part = (this.time - vol.enterTime) / (vol.leaveTime - vol.enterTime);
            if (!Double.isFinite(part)) {
                part = 0.0;
            }
            link.calcPositionOnLink(part, this.pos, this.offset, useDetailedGeometry);
            double x = this.pos.x;
            double y = this.pos.y;
            double dx = this.pos.dx;
            double dy = this.pos.dy;
            // The heading is reprojected by transforming a point one unit along it and taking the
            // difference, then rescaled to unit length; a degenerate result becomes a zero
            // heading.
            if (this.ct != null) {
                double baseX = x;
                double baseY = y;
                this.ct.reproject(x, y, this.coordinate);
                x = this.coordinate.x;
                y = this.coordinate.y;
                this.ct.reproject(baseX + dx, baseY + dy, this.coordinate);
                dx = this.coordinate.x - x;
                dy = this.coordinate.y - y;
                double len = Math.sqrt(dx*dx + dy*dy);
                if (len < Double.MIN_VALUE) {
                    dx = 0;
                    dy = 0;
                } else {
                    dx /= len;
                    dy /= len;
                }
            }
            p.displayVehicle(vol.vehicle, (float)x, (float)y, (float)dx, (float)dy, color, size);
        }
	}
	
	/**
	 * Draws label text, with an optional background box, above each shown vehicle. Styles are
	 * built once per group for the frame, and the constructor leaves the painter in centred
	 * rectangle mode with no stroke.
	 */
	private static class LabelDisplayVisitor implements VisualAreaQuadTree.Visitor<Link> {

        private final NetworkDataset network;
        private final Scenario scenario;

		private final ViaPainter painter;
        private final GroupDisplaySettings[] agentGroups;
		private final float time;
		private final float offset;
		private final float carSize;
		private final float zoomLevel;
        private final CoordinateTransformation ct;
		private final Preferences prefs;
        private final Coordinate coordinate = new Coordinate(0,0);
        private final Map<GroupDisplaySettings, PerGroupLabelStyle> labelStyle = new HashMap <>();
        private final Link.Position pos = new Link.Position();
        private final Map<Id, List<VehicleOnLink>> vehiclesMap;

		LabelDisplayVisitor(VehiclesLayerImpl layer, Map<Id, List<VehicleOnLink>> vehiclesMap,
                List<GroupDisplaySettings> agentGroups, CoordinateTransformation ct, float time, float carSize, ViaDrawer drawer,
                Preferences prefs) {

            this.network = layer.networkDataSet;
			this.vehiclesMap = vehiclesMap;
			this.scenario = layer.scenario;
            this.agentGroups = agentGroups.toArray(new GroupDisplaySettings[0]);
            this.ct = ct;
            this.time = time;
			this.offset = layer.networkOffset;
			this.carSize = carSize;
			this.painter = drawer.getPainter();
			this.zoomLevel = this.painter.getZoomLevel();
            this.prefs = prefs;
            for (GroupDisplaySettings group : agentGroups) {
                this.labelStyle.put(group, new PerGroupLabelStyle(layer, group, time));
            }
            drawer.getPainter().rectMode(PApplet.CENTER);
            drawer.getPainter().noStroke();
        }

		@Override
		public void visit(Link link) {
			List<VehicleOnLink> vehicles = this.vehiclesMap.get(link.getId());
			if (vehicles == null) {
				return;
			}
			for (VehicleOnLink trip : vehicles) {
				visit(trip, link);
			}			
		}

		private void visit(VehicleOnLink trip, Link link) {
			if ((trip.leaveTime <= this.time) || (trip.enterTime > this.time)) {
				return;
			}
			if (!trip.vehicle.selected) {
				return;
			}

			GroupDisplaySettings group = null;
			for (GroupDisplaySettings g : this.agentGroups) {
				if (g.appliesToVehicle(trip.vehicle)) {
					group = g;
					break;
				}
			}
		
			// Besides the checks the symbol pass makes, the group must have showLabels set.
			if ((group == null) || (!group.isActive()) || (!group.showLabels)) {
				return;
			}

			PerGroupLabelStyle style = this.labelStyle.get(group);
            ColorProvider colorProvider = style.labelColorProvider;
			int color = colorProvider.getColor(trip, link);
			// The label provider is built anew for each vehicle from the group's label parts and
			// the track attributes.
			LabelProvider labelProvider = new LabelProvider(group.labelTextGroup, this.scenario.vehicleTracks().getAttributes());
			String label = labelProvider.get(trip.vehicle.getId(), this.time);
	        float labelSize = group.labelFontGroup.fontSize;

            // The font is created once per group per frame, from the group's font name or else the
            // preferred font. fontHeight is its ascent at the created size divided by zoom, so it
            // is in map units.
            PFont font = style.fontCache;
            if (font == null) {
                String fontName = group.labelFontGroup.fontName;
                if (fontName == null) {
                    fontName = this.prefs.getFontname();
                }
                fontName = FontUtils.getBestFontMatch(fontName);
                font = this.painter.createFont(fontName, labelSize);
                style.fontCache = font;
                style.fontHeight = font.ascent() * font.getSize() / this.zoomLevel;
            }
            this.painter.textFont(font);
            this.painter.textAlign(PApplet.CENTER);
            // Text size is divided by zoom so labels keep the same on-screen size at any zoom; a
            // negative font size is used as its absolute value.
            this.painter.textSize(Math.abs(labelSize) / this.zoomLevel);

            boolean useDetailedGeometry = this.network.getNetwork().useLinkDetails();
			displayLabel(trip, link, color, label, useDetailedGeometry, style);
		}

        private void displayLabel(VehicleOnLink vol, Link link, int color, String label, boolean useDetailedGeometry,
                PerGroupLabelStyle labelStyle) {
			// The fraction is not clamped here; visit only calls this for stays with leaveTime
			// greater than enterTime.
			float part = (this.time - vol.enterTime) / (vol.leaveTime - vol.enterTime);
			link.calcPositionOnLink(part, this.pos, this.offset, useDetailedGeometry);

			float x = (float)this.pos.x;
			float y = (float)this.pos.y;
            // Only the position is reprojected, because labels are drawn without a heading.
            if (this.ct != null) {
                this.ct.reproject(x, y, this.coordinate);
                x = (float)this.coordinate.x;
                y = (float)this.coordinate.y;

            }
			ViaPainter p = this.painter;
			// The y axis is flipped inside push and pop so the text stands upright; y is negated
			// to match, and the label sits two car sizes above the vehicle.
			p.pushMatrix();
			p.scale(1.0f, -1.0f);
			float offset = -y - this.carSize*2;
            // The background is centred, as rectMode is CENTER, one text width plus 4 screen
            // pixels wide and the font height plus 6 pixels tall, raised by fontHeight/2.4 to sit
            // behind the text's baseline.
            if (labelStyle.hasBackground) {
			    float width = p.textWidth(label);
                p.fill(labelStyle.backgroundColor);
                p.rect(x, offset-labelStyle.fontHeight/2.4f, width + 4/this.zoomLevel, labelStyle.fontHeight + 6/this.zoomLevel);
            }
			p.fill(color, ColorUtils.getAlpha(color));
			p.text(label, x, offset);
			p.popMatrix();
		}
	}

	
	/**
	 * Recomputes networkOffset with the model's WGS84 flag so vehicles shift by the same visual
	 * amount in either coordinate system, then redraws.
	 */
	void setOffset(int offset) {
		this.offset = offset;
		this.networkOffset = NetworkUtils.getAdjustedOffset(this.offset, this.model.isWgs84());
		this.model.getView().requestRedraw();
	}

	@Override
	public int getOffset() {
		return this.offset;
	}

	/**
	 * Writes format version 3, which loadStyle_v3 reads back: each group is stored under its UUID
	 * with its name, active flag, optional id-set name and one subgroup per style setting.
	 */
	public void saveStyle(Group style) {
		style.addParam("version", "3");
		style.addParam("size", Integer.toString(this.settingsPanel.carSizeSlider.getValue()));
		style.addParam("offset", Integer.toString(this.offset));
		style.addParam("showInactiveCars", Boolean.toString(this.showInactiveCars));
		
		Group cfg = style.addGroup("agentGroups");
        for (GroupDisplaySettings groupSettings : this.agentGroups) {
			Group g = cfg.addGroup(groupSettings.getGroup().uuid);
			g.addParam("name", groupSettings.getGroup().name);
			
			g.addParam("isActive", Boolean.toString(groupSettings.isActive()));
			IdSet idSet = groupSettings.getIdSet();
			if (idSet != null) {
				// Id sets are saved by name and found again by name on load; if none matches, the
				// group has no id set.
				g.addParam("idSetName", idSet.getName());
			}

			Group symbolOptionGroup = g.addGroup("symbolOptionGroup");
			groupSettings.symbolOptionGroup.saveStyle(symbolOptionGroup);

			Group symbolColorGroup = g.addGroup("symbolColorGroup");
			groupSettings.symbolColorGroup.saveStyle(symbolColorGroup);

			Group symbolSizeGroup = g.addGroup("symbolSizeGroup");
			groupSettings.symbolSizeGroup.saveStyle(symbolSizeGroup);

			Group labelTextGroup = g.addGroup("labelTextGroup");
			groupSettings.labelTextGroup.saveStyle(labelTextGroup);

			Group labelColorGroup = g.addGroup("labelColorGroup");
			groupSettings.labelColorGroup.saveStyle(labelColorGroup);

			Group labelBackgroundColorGroup = g.addGroup("labelBackgroundColorGroup");
			groupSettings.labelBackgroundColorGroup.saveStyle(labelBackgroundColorGroup);

			Group labelFontGroup = g.addGroup("labelFontGroup");
			groupSettings.labelFontGroup.saveStyle(labelFontGroup);
		}
	}

	/**
	 * A missing version is read as 1; any version other than 1, 2 or 3 loads nothing, though the
	 * legend is still rebuilt.
	 */
	public void loadStyle(Group style) {
		int version = style.getIntParamValue("version", 1);
		if (version == 1) {
			loadStyle_v1(style);
		}
		if (version == 2) {
			loadStyle_v2(style);
		}
		if (version == 3) {
			loadStyle_v3(style);
		}
		updateLegend();
	}
	
	/**
	 * Reads the first grouped format. The active flag comes from the enclosing agentGroups
	 * element, so every group gets the same value, and the group's name is its UUID. Colours come
	 * from a "colors" list whose type selects a ramp or rules.
	 */
	private void loadStyle_v1(Group style) {
		this.settingsPanel.carSizeSlider.setValue(style.getIntParamValue("size"));
		this.offset = style.getIntParamValue("offset");
		this.settingsPanel.setOffset(this.offset);
		this.showInactiveCars = style.getBooleanParamValue("showInactiveCars");

		this.agentGroups.clear();
		Group cfg = (Group)style.get("agentGroups");
		for (Element e : cfg.getAllElements()) {
			boolean isActive = true;
			if (cfg.getParamValue("isActive") != null) {
				isActive = Boolean.parseBoolean(cfg.getParamValue("isActive"));
			}
			Group g = (Group)e;
			String groupUuid = g.name;
			String groupName = groupUuid;
			String idSetName = g.getParamValue("idSetName");
			String painterName = g.getParamValue("vehStyle");
			String colorAttributeName = g.getParamValue("colorAttribute");
			String colorType = g.getParamValue("type");
			
			IdSet idSet = null;
			if (idSetName != null) {
				for (IdSet ids : this.model.registry().findAll(IdSet.class)) {
					if (idSetName.equals(ids.getName())) {
						idSet = ids;
						break;
					}
				}
			}
			VehiclePainter vehPainter = null;
			// No break, so if several painters share the identifier the last one found is used;
			// the triangle painter is the fallback.
			for (VehiclePainter vp : this.model.registry().findAll(VehiclePainter.class)) {
				if (vp.getIdentifier().equals(painterName)) {
					vehPainter = vp;
				}
			}
			if (vehPainter == null) {
				vehPainter = (VehiclePainter)this.model.registry().find(TriangleVehiclePainter.class);
			}
			Group colors = (Group)g.get("colors");
			
			GroupDisplaySettings groupSettings = new GroupDisplaySettings(this, new GroupSetupDialog.Group(groupUuid, groupName));
			groupSettings.setActive(isActive);
			groupSettings.setIdSet(idSet);
			groupSettings.symbolOptionGroup.optionFixed = new Option<>(vehPainter.getIcon(), vehPainter.getIdentifier(), vehPainter);
			groupSettings.symbolOptionGroup.type = SelectorGroup.PropertyType.FIXED;
			this.agentGroups.add(groupSettings);

			if (colorAttributeName != null) {
                groupSettings.symbolColorGroup.mappingAttributeName = colorAttributeName;
                groupSettings.symbolColorGroup.type = SelectorGroup.PropertyType.MAPPING;
			}
			// An unknown colour type is only logged; a null mapping is still stored under the
			// colour attribute name below.
			ColorMapping colorMapping = null;
			if ("ColorRamp".equals(colorType)) {
				colorMapping = new NumericColorMapping();
			} else if ("ColorRules".equals(colorType)) {
				colorMapping = new DiscreteColorMapping();
			} else {
				log.error("unknown color-type: " + colorType);
			}
			if (colorMapping instanceof NumericColorMapping) {
				NumericColorMapping r = (NumericColorMapping)colorMapping;
				r.removeAllEntries();
				for (Element colorElement : colors.getAllElements()) {
					Param p = (Param)colorElement;
					r.addColor(Double.parseDouble(p.name), Integer.parseInt(p.value));
				}
			} else if (colorMapping instanceof DiscreteColorMapping) {
				DiscreteColorMapping r = (DiscreteColorMapping)colorMapping;
				r.removeAllMappings();
				for (Element colorElement : colors.getAllElements()) {
					Param p = (Param)colorElement;
					r.addMapping(p.name, Integer.parseInt(p.value));
				}
			}
	        groupSettings.symbolColorGroup.colorMappings.put(colorAttributeName, colorMapping);

			boolean fixedStyle = g.getBooleanParamValue("vehStyleConstant", true);
			String vehStyleAttribute = g.getParamValue("vehStyleAttribute");
			// Each vehStyles subgroup maps one attribute's values to painters; unknown painter ids
			// become the triangle painter.
			if (vehStyleAttribute != null) {
                groupSettings.symbolOptionGroup.mappingAttributeName = vehStyleAttribute;
				Group vehStyles = (Group)g.get("vehStyles");
				for (Element vehStyleElement : vehStyles.getAllElements()) {
					Group vehStyle = (Group)vehStyleElement;
					DiscreteOptionMapping<VehiclePainter> data = new DiscreteOptionMapping<>();
					Group styles = (Group)vehStyle.get("styles");
					for (Element styleElement : styles.getAllElements()) {
						String painterId = ((Param)styleElement).value;
						data.addMapping(styleElement.name, getPainterOptionById(painterId));
					}
                    groupSettings.symbolOptionGroup.optionMappings.put(vehStyle.name, data);
				}
			}
			// vehStyleConstant defaults to true, so a fixed symbol is used unless the style says
			// otherwise.
			if (fixedStyle) {
				groupSettings.symbolOptionGroup.type = SelectorGroup.PropertyType.FIXED;
			} else {
				groupSettings.symbolOptionGroup.type = SelectorGroup.PropertyType.MAPPING;
			}
			String labelAttributeName = g.getParamValue("labelAttributeName");
			if (labelAttributeName != null) {
                // The single label attribute becomes a label with one part.
                groupSettings.labelTextGroup.parts.add(new LabelPart(null, labelAttributeName, null));
			}
            groupSettings.labelFontGroup.fontName = g.getParamValue("labelFont");
            // Missing font size and label colour keep the group's current values.
            groupSettings.labelFontGroup.fontSize = g.getFloatParamValue("labelFontsize", groupSettings.labelFontGroup.fontSize);
            groupSettings.labelColorGroup.colorFixed = g.getIntParamValue("labelColor", groupSettings.labelColorGroup.colorFixed);
			groupSettings.labelColorGroup.type = SelectorGroup.PropertyType.FIXED;
		}
	}

	/**
	 * Reads format version 2. Each group's settings subgroups are taken from the top-level style
	 * element, not from the group's own element, so every group loads the same settings. The
	 * active flag comes from the enclosing agentGroups element, and there is no label background
	 * setting.
	 */
	private void loadStyle_v2(Group style) {
		this.settingsPanel.carSizeSlider.setValue(style.getIntParamValue("size"));
		this.offset = style.getIntParamValue("offset");
		this.settingsPanel.setOffset(this.offset);
		this.showInactiveCars = style.getBooleanParamValue("showInactiveCars");

		this.agentGroups.clear();
		Group cfg = (Group)style.get("agentGroups");
		for (Element e : cfg.getAllElements()) {
			Group g = (Group)e;
			String groupUuid = g.name;
			String groupName = g.getParamValue("name");
			GroupDisplaySettings groupSettings = new GroupDisplaySettings(this, new GroupSetupDialog.Group(groupUuid, groupName));
			this.agentGroups.add(groupSettings);
			
			boolean isActive = cfg.getBooleanParamValue("isActive", true);
			String idSetName = g.getParamValue("idSetName");
			IdSet idSet = null;
			if (idSetName != null) {
				for (IdSet ids : this.model.registry().findAll(IdSet.class)) {
					if (idSetName.equals(ids.getName())) {
						idSet = ids;
						break;
					}
				}
			}
			
            groupSettings.setActive(isActive);
			groupSettings.setIdSet(idSet);
			
			Element symbolOptionGroup = style.get("symbolOptionGroup");
			if (symbolOptionGroup instanceof Group) {
				groupSettings.symbolOptionGroup.loadStyle((Group)symbolOptionGroup);
			}

			Element symbolColorGroup = style.get("symbolColorGroup");
			if (symbolColorGroup instanceof Group) {
				groupSettings.symbolColorGroup.loadStyle((Group)symbolColorGroup);
			}

			Element symbolSizeGroup = style.get("symbolSizeGroup");
			if (symbolSizeGroup instanceof Group) {
				groupSettings.symbolSizeGroup.loadStyle((Group)symbolSizeGroup);
			}

			Element labelTextGroup = style.get("labelTextGroup");
			if (labelTextGroup instanceof Group) {
				groupSettings.labelTextGroup.loadStyle((Group)labelTextGroup);
			}

			Element labelColorGroup = style.get("labelColorGroup");
			if (labelColorGroup instanceof Group) {
				groupSettings.labelColorGroup.loadStyle((Group)labelColorGroup);
			}

			Element labelFontGroup = style.get("labelFontGroup");
			if (labelFontGroup instanceof Group) {
				groupSettings.labelFontGroup.loadStyle((Group)labelFontGroup);
			}
		}
	}

	/**
	 * Mirror of saveStyle: each subgroup is read from the group's own element and loaded only if
	 * present, so missing parts keep the defaults of a new GroupDisplaySettings.
	 */
	private void loadStyle_v3(Group style) {
		this.settingsPanel.carSizeSlider.setValue(style.getIntParamValue("size"));
		this.offset = style.getIntParamValue("offset");
		this.settingsPanel.setOffset(this.offset);
		this.showInactiveCars = style.getBooleanParamValue("showInactiveCars");

		this.agentGroups.clear();
		Group cfg = (Group)style.get("agentGroups");
		for (Element e : cfg.getAllElements()) {
			Group g = (Group)e;
			String groupUuid = g.name;
			String groupName = g.getParamValue("name");
			GroupDisplaySettings groupSettings = new GroupDisplaySettings(this, new GroupSetupDialog.Group(groupUuid, groupName));
			this.agentGroups.add(groupSettings);
			
			boolean isActive = g.getBooleanParamValue("isActive", true);
			String idSetName = g.getParamValue("idSetName");
			IdSet idSet = null;
			if (idSetName != null) {
				for (IdSet ids : this.model.registry().findAll(IdSet.class)) {
					if (idSetName.equals(ids.getName())) {
						idSet = ids;
						break;
					}
				}
			}
			
			groupSettings.setActive(isActive);
			groupSettings.setIdSet(idSet);
			
			Element symbolOptionGroup = g.get("symbolOptionGroup");
			if (symbolOptionGroup instanceof Group) {
				groupSettings.symbolOptionGroup.loadStyle((Group)symbolOptionGroup);
			}

			Element symbolColorGroup = g.get("symbolColorGroup");
			if (symbolColorGroup instanceof Group) {
				groupSettings.symbolColorGroup.loadStyle((Group)symbolColorGroup);
			}

			Element symbolSizeGroup = g.get("symbolSizeGroup");
			if (symbolSizeGroup instanceof Group) {
				groupSettings.symbolSizeGroup.loadStyle((Group)symbolSizeGroup);
			}

			Element labelTextGroup = g.get("labelTextGroup");
			if (labelTextGroup instanceof Group) {
				groupSettings.labelTextGroup.loadStyle((Group)labelTextGroup);
			}

			Element labelColorGroup = g.get("labelColorGroup");
			if (labelColorGroup instanceof Group) {
				groupSettings.labelColorGroup.loadStyle((Group)labelColorGroup);
			}

			Element labelBackgroundColorGroup = g.get("labelBackgroundColorGroup");
			if (labelBackgroundColorGroup instanceof Group) {
				groupSettings.labelBackgroundColorGroup.loadStyle((Group)labelBackgroundColorGroup);
			}

			Element labelFontGroup = g.get("labelFontGroup");
			if (labelFontGroup instanceof Group) {
				groupSettings.labelFontGroup.loadStyle((Group)labelFontGroup);
			}
		}
	}
	
	/**
	 * Returns an option for the first painter whose identifier equals the name, otherwise one for
	 * the triangle painter, so the result is never a null painter as long as the triangle painter
	 * is registered.
	 */
	private Option<VehiclePainter> getPainterOptionById(String name) {
		for (VehiclePainter vp : this.model.registry().findAll(VehiclePainter.class)) {
			if (vp.getIdentifier().equals(name)) {
				return new Option<>(vp.getIcon(), vp.getIdentifier(), vp);
			}
		}
		VehiclePainter defaultPainter = (VehiclePainter)this.model.registry().find(TriangleVehiclePainter.class);
		return new Option<>(defaultPainter.getIcon(), defaultPainter.getIdentifier(), defaultPainter);
	}

	/**
	 * Computes the hull, the time range and the bounding box from the from-node of each link on
	 * every trip, so a trip's final to-node does not widen the extent. Without trips, minTime and
	 * maxTime keep their previous values.
	 */
	void calcExtent() {
		createConvexHull ();
		double tmpMinTime = Double.POSITIVE_INFINITY;
		double tmpMaxTime = Double.NEGATIVE_INFINITY;
		BoundingBoxCalculator bbc  = new BoundingBoxCalculator();

		for (VehicleTrack veh : this.scenario.vehicleTracks().values()) {
			for (VehicleTrack.Trip trip : veh.getTrips()) {
				if (trip.getStartTime() < tmpMinTime) {
					tmpMinTime = trip.getStartTime();
				}
				if (trip.getEndTime() > tmpMaxTime) {
					tmpMaxTime = trip.getEndTime();
				}
				VehicleTrack.LinkIterator li = trip.getLinksIterator();
				while (li.hasNext()) {
					li.next();
					Link link = li.link();
					if (link != null) {
                        Node fromNode = link.getFromNode();
                        bbc.addPoint(fromNode.getX(), fromNode.getY());
                    }
				}
			}
		}
		// The max corner is nudged by 0.00001 so that an extent from a single point still has a
		// non-zero width and height.
		this.extent = new Extent((float)bbc.getMinX(), (float)bbc.getMinY(), (float)bbc.getMaxX()+0.00001f, (float)bbc.getMaxY()+0.00001f);
		if (!Double.isInfinite(tmpMinTime)) {
			this.minTime = (float)tmpMinTime;
		}
		if (!Double.isInfinite(tmpMaxTime)) {
			this.maxTime = (float)tmpMaxTime;
		}
		// The model recomputes its overall extent only after this layer's extent and times are
		// set.
		this.model.recalcExtent();
	}
	
	/**
	 * Uses the same from-node points as calcExtent and stores the hull vertices in the order the
	 * hull iterator returns them.
	 */
	protected void createConvexHull() {
		ConvexHull convexHull = new ConvexHull ();
		for (VehicleTrack vehicle : this.scenario.vehicleTracks().values()) {
			for (VehicleTrack.Trip trip : vehicle.getTrips()) {
				VehicleTrack.LinkIterator li = trip.getLinksIterator();

				while(li.hasNext()) {
					li.next();
					Link link = li.link();
					if (link != null) {
						Node node = link.getFromNode();
						convexHull.addPoint(node.getX(), node.getY());
					}
				}
			}
		}

		ConvexHull.PointIterator ptIter = convexHull.getHull();
		this.convexHullPoints = new Point2D [ptIter.pointsCount()];

		int i = 0;
		while (ptIter.hasNext()) {
			ptIter.next();
			this.convexHullPoints [i] = new Point2D.Double (ptIter.x(), ptIter.y());
			i++;
		}
	}


	@Override
	public Extent getExtent() {
		return this.extent;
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
    public JPanel getSettingsPanel() {
    	return this.settingsPanel;
    }
	
    /**
     * Rebuilds this layer's legend entries from scratch. Each active group gets a group entry;
     * FIXED colour adds one swatch, MAPPING adds a header and one swatch per rule or ramp entry,
     * and other colour types add no entries. Keys follow "vehicles.<uuid>.colors.<value>".
     */
    public void updateLegend() {
        ViaLegend legend = this.model.getLegend();
        legend.removeAll(this);

        int activeCount = 0;
        for (GroupDisplaySettings group : VehiclesLayerImpl.this.agentGroups) {
            if (group.isActive()) activeCount++;
        }

        for (GroupDisplaySettings groupSettings : this.agentGroups) {
            if (groupSettings.isActive()) {
                // With one active group the legend shows the layer name in place of the group
                // name.
                String groupName = (activeCount == 1) ? LAYER_TYPE_NAME : groupSettings.getGroup().name;
                ViaLegendGroup legendGroup = legend.addGroup(this, "vehicles." + groupSettings.getGroup().uuid, null, groupName);

                int fixedColor = groupSettings.symbolColorGroup.colorFixed;
                switch (groupSettings.symbolColorGroup.type) {
                    case FIXED:
                        Icon icon = IconCreator.createIcon(16, 16, g -> {
                            g.setColor(ColorUtils.int2color(fixedColor));
                            g.fillRect(0, 0, 16, 16);
                        });
                        legendGroup.addEntry(this, "vehicles." + groupSettings.getGroup().uuid +".colors", icon, "Vehicles");
                        break;
                    case MAPPING:
                        legendGroup.addEntry(this, "vehicles." + groupSettings.getGroup().uuid +".colors", null, "Colors: "
                                + groupSettings.symbolColorGroup.mappingAttributeName);
                        // A mapping that is neither discrete nor numeric, including none, leaves
                        // only the header entry.
                        ColorMapping mapping = groupSettings.symbolColorGroup.colorMappings.get(groupSettings.symbolColorGroup.mappingAttributeName);
                        if (mapping instanceof DiscreteColorMapping) {
                            DiscreteColorMapping rules = (DiscreteColorMapping) mapping;
                            for (DiscreteColorMapping.Entry e : rules.getMappings()) {
                                String key = "vehicles." + groupSettings.getGroup().uuid +".colors." + e.value;
                                int color = e.argb;
                                icon = IconCreator.createIcon(16, 16, g -> {
                                    g.setColor(ColorUtils.int2color(color));
                                    g.fillRect(0, 0, 16, 16);
                                });
                                legendGroup.addEntry(this, key, icon, e.value);
                            }
                        } else if (mapping instanceof NumericColorMapping) {
                            NumericColorMapping ramp = (NumericColorMapping)mapping;
                            for (NumericColorMapping.Entry e : ramp.getEntries()) {
                                String key = "vehicles." + groupSettings.getGroup().uuid +".colors." + e.value;
                                int color = e.argb;
                                icon = IconCreator.createIcon(16, 16, g -> {
                                    g.setColor(ColorUtils.int2color(color));
                                    g.fillRect(0, 0, 16, 16);
                                });
                                legendGroup.addEntry(this, key, icon, Double.toString(e.value));
                            }
                        }
                        break;

                }
            }
        }
	}

	@Override
	public LayerDataWriter getDataWriter() {
		// Data is always written in format 7; getDataReader still accepts formats 1 to 7.
		return new VehiclesLayerIO.DataWriter_V7(this);
	}

	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		if (writerVersion == 1) {
			return new VehiclesLayerIO.DataReader_V1(this);
		}
		if (writerVersion == 2) {
			return new VehiclesLayerIO.DataReader_V2(this);
		}
		if (writerVersion == 3) {
			return new VehiclesLayerIO.DataReader_V3(this);
		}
		if (writerVersion == 4) {
			return new VehiclesLayerIO.DataReader_V4(this);
		}
		if (writerVersion == 5) {
			return new VehiclesLayerIO.DataReader_V5(this);
		}
		if (writerVersion == 6) {
			return new VehiclesLayerIO.DataReader_V6(this);
		}
		if (writerVersion == 7) {
			return new VehiclesLayerIO.DataReader_V7(this);
		}
		// Formats outside 1 to 7 are handed to the superclass.
		return super.getDataReader(writerVersion);
	}

	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		// Stores the style in a "style" subgroup; loadConfiguration looks for that subgroup first.
		Group style = config.addGroup("style");
		saveStyle(style);
	}

	/**
	 * Loads the "style" subgroup if present; otherwise it reads the older flat parameters, where a
	 * missing size or offset throws NumberFormatException. Without agentGroups, it makes one group
	 * whose UUID and name are "Default", and refills that group's existing colour mapping, if any,
	 * from "colors".
	 */
	@Override
	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);

		Group style = (Group)config.get("style");
		if (style != null) {
			loadStyle(style);
			return;
		}

		this.settingsPanel.carSizeSlider.setValue(Integer.parseInt(config.getParamValue("size")));
		this.offset = Integer.parseInt(config.getParamValue("offset"));
		this.settingsPanel.setOffset(this.offset);
		this.showInactiveCars = Boolean.parseBoolean(config.getParamValue("showInactiveCars"));
		
		this.agentGroups.clear();
		Group cfg = (Group)config.get("agentGroups");
		if (cfg == null) {
			Group colors = (Group)config.get("colors");
			String colorAttributeName = config.getParamValue("colorAttribute");
	        GroupDisplaySettings group = new GroupDisplaySettings(this, new GroupSetupDialog.Group("Default", "Default"));
			this.agentGroups.add(group);
			
            if (colorAttributeName != null) {
                group.symbolColorGroup.mappingAttributeName = colorAttributeName;
                group.symbolColorGroup.type = SelectorGroup.PropertyType.MAPPING;
            }
			ColorMapping mapping = group.symbolColorGroup.colorMappings.get(group.symbolColorGroup.mappingAttributeName);
			if (mapping instanceof NumericColorMapping) {
				NumericColorMapping r = (NumericColorMapping)mapping;
				r.removeAllEntries();
				for (Element colorElement : colors.getAllElements()) {
					Param p = (Param)colorElement;
					r.addColor(Float.parseFloat(p.name), Integer.parseInt(p.value));
				}
			} else if (mapping instanceof DiscreteColorMapping) {
				DiscreteColorMapping r = (DiscreteColorMapping)mapping;
				r.removeAllMappings();
				for (Element colorElement : colors.getAllElements()) {
					Param p = (Param)colorElement;
					r.addMapping(p.name, Integer.parseInt(p.value));
				}
			}
		} else {
			// Like version 1 styles: the active flag is read from the enclosing element, and group
			// UUID and name are both the element's name; the symbol type and label settings are
			// not set here.
			for (Element e : cfg.getAllElements()) {
				boolean isActive = true;
				if (cfg.getParamValue("isActive") != null) {
					isActive = Boolean.parseBoolean(cfg.getParamValue("isActive"));
				}
				Group g = (Group)e;
				String groupName = g.name;
				String idSetName = g.getParamValue("idSetName");
				String painterName = g.getParamValue("vehStyle");
				String colorAttributeName = g.getParamValue("colorAttribute");
				String colorType = g.getParamValue("type");
				
				IdSet idSet = null;
				if (idSetName != null) {
					for (IdSet ids : this.model.registry().findAll(IdSet.class)) {
						if (idSetName.equals(ids.getName())) {
							idSet = ids;
							break;
						}
					}
				}
				VehiclePainter vehPainter = null;
				for (VehiclePainter vp : this.model.registry().findAll(VehiclePainter.class)) {
					if (vp.getIdentifier().equals(painterName)) {
						vehPainter = vp;
					}
				}
				if (vehPainter == null) {
					vehPainter = (VehiclePainter)this.model.registry().find(TriangleVehiclePainter.class);
				}
				Group colors = (Group)g.get("colors");
				
		        GroupDisplaySettings group = new GroupDisplaySettings(this, new GroupSetupDialog.Group(groupName, groupName));
				group.setIdSet(idSet);
				group.symbolOptionGroup.optionFixed = new Option<>(vehPainter.getIcon(), vehPainter.getIdentifier(), vehPainter);
				group.setActive(isActive);
				this.agentGroups.add(group);
				
                if (colorAttributeName != null) {
                    group.symbolColorGroup.mappingAttributeName = colorAttributeName;
                    group.symbolColorGroup.type = SelectorGroup.PropertyType.MAPPING;
                }
				ColorMapping colorMapping = null;
				if ("ColorRamp".equals(colorType)) {
					colorMapping = new NumericColorMapping();
				} else if ("ColorRules".equals(colorType)) {
					colorMapping = new DiscreteColorMapping();
				} else {
					log.error("unknown color-type: " + colorType);
				}
				if (colorMapping instanceof NumericColorMapping) {
					NumericColorMapping r = (NumericColorMapping)colorMapping;
					r.removeAllEntries();
					for (Element colorElement : colors.getAllElements()) {
						Param p = (Param)colorElement;
						r.addColor(Double.parseDouble(p.name), Integer.parseInt(p.value));
					}
				} else if (colorMapping instanceof DiscreteColorMapping) {
					DiscreteColorMapping r = (DiscreteColorMapping)colorMapping;
					r.removeAllMappings();
					for (Element colorElement : colors.getAllElements()) {
						Param p = (Param)colorElement;
						r.addMapping(p.name, Integer.parseInt(p.value));
					}
				}
				group.symbolColorGroup.colorMappings.put(colorAttributeName, colorMapping);
			}
		}
		updateLegend();
	}

	/**
	 * Detaches the event handlers, clears tracks, unregisters all three registry listeners and
	 * both query actions, disposes the settings panel and leaves the scenario's vehicles layer
	 * slot if it holds this layer.
	 */
	@Override
	public void removeData() {
		super.removeData();
		if (this.eventsDataSet != null) {
			this.eventsDataSet.removeEventHandler(this.dataCollector);
			this.eventsDataSet.removeEventHandler(this.dataLoaderHandler);
		}
		this.scenario.vehicleTracks().clear();
		this.model.registry().removeRegistryListener(this, new Class[] { AttributeFactory.class });
		this.model.registry().removeRegistryListener(this, new Class[] { VehiclePainter.class });
		this.model.registry().removeRegistryListener(this, new Class[] { IdSet.class });
		this.model.getQueryManager().removeObjectAction(this.linkVolumesAction);
		this.model.getQueryManager().removeObjectAction(this.vehicleFollowerAction);
		this.settingsPanel.dispose();
		if (this.scenario.getVehiclesLayer() == this) {
			this.scenario.setVehiclesLayer(null);
		}
	}
	
	/**
	 * Each call returns a new script layer, bound to the events dataset the layer holds at that
	 * moment.
	 */
	public ScriptLayer<VehiclesLayerImpl> getScriptingLayer(ScriptContext context) {
		return new VehiclesScriptLayer(this, context);
	}
	
	
	/**
	 * Unlike removeData, keeps listeners, query actions, event handlers and the settings panel;
	 * only the superclass data and the tracks are cleared.
	 */
	private void clearData() {
		super.removeData();
		this.scenario.vehicleTracks().clear();
	}


    /**
     * Per-frame label state for one group: fontCache stays null until the first label of the group
     * is drawn, and a background is drawn only when its type is FIXED.
     */
    private static class PerGroupLabelStyle {
        PFont fontCache = null;
        float fontHeight;
        ColorProvider labelColorProvider;
        boolean hasBackground;
        int backgroundColor;

        PerGroupLabelStyle(VehiclesLayerImpl vehiclesLayer, GroupDisplaySettings labelSettings, float time) {
            this.labelColorProvider = new ColorProvider(vehiclesLayer, labelSettings.labelColorGroup, time);
            this.hasBackground = labelSettings.labelBackgroundColorGroup.type == SelectorGroup.PropertyType.FIXED;
            this.backgroundColor = labelSettings.labelBackgroundColorGroup.colorFixed;
        }
    }

    /**
     * Resolves a group's float setting once per frame. getFloat tries a numeric attribute first
     * (mapped, or raw in ATTRIBUTE mode), then a discrete attribute with a discrete mapping, and
     * finally the fixed value. That fixed value is NaN unless the type is FIXED.
     */
    private static class FloatProvider {

        final VehicleTracks tracks;
        final float time;

        final NumericAttribute numericAttributeProvider;
        final DiscreteAttribute discreteAttributeProvider;
        final NumericFloatMapping numericFloatMapping;
        final DiscreteFloatMapping discreteFloatMapping;
        final float fixedFloat;

        FloatProvider(VehiclesLayerImpl layer, FloatGroup floatGroup, float time) {
            this.tracks = layer.scenario.vehicleTracks();
            this.time = time;

            float fixedFloat = Float.NaN;
            NumericAttribute numericAttributeProvider = null;
            DiscreteAttribute discreteAttributeProvider = null;
            NumericFloatMapping numericFloatMapping = null;
            DiscreteFloatMapping discreteFloatMapping = null;

            switch (floatGroup.type) {
                case FIXED:
                    fixedFloat = floatGroup.floatFixed;
                    break;
                case ATTRIBUTE: {
                    // In ATTRIBUTE mode no mapping is looked up, so a numeric attribute's value is
                    // used as the float directly.
                    Attribute provider = this.tracks.getAttributeByName(floatGroup.attributeAttributeName);
                    if (provider instanceof NumericAttribute) numericAttributeProvider = (NumericAttribute)provider;
                    if (provider instanceof DiscreteAttribute) discreteAttributeProvider = (DiscreteAttribute)provider;
                    break;
                }
                case MAPPING: {
                    Attribute provider = this.tracks.getAttributeByName(floatGroup.mappingAttributeName);
                    if (provider instanceof NumericAttribute) numericAttributeProvider = (NumericAttribute) provider;
                    if (provider instanceof DiscreteAttribute) discreteAttributeProvider = (DiscreteAttribute) provider;

                    FloatMapping floatMapping = floatGroup.getFloatMappingProvider().getFloatMappingForAttribute(floatGroup.mappingAttributeName);
                    if (floatMapping instanceof NumericFloatMapping) numericFloatMapping = (NumericFloatMapping)floatMapping;
                    else if (floatMapping instanceof DiscreteFloatMapping) discreteFloatMapping = (DiscreteFloatMapping)floatMapping;
                    break;
                }
            }

            this.fixedFloat = fixedFloat;
            this.numericAttributeProvider = numericAttributeProvider;
            this.discreteAttributeProvider = discreteAttributeProvider;
            this.numericFloatMapping = numericFloatMapping;
            this.discreteFloatMapping = discreteFloatMapping;
        }

        float getFloat(VehicleOnLink vehicleOnLink, Link link) {
            if (this.numericAttributeProvider != null) {
                double value = getNumericVehicleAttributeValue(this.numericAttributeProvider, vehicleOnLink, link, this.time);
                if (this.numericFloatMapping == null) {
                    return (float) value;
                }
                return this.numericFloatMapping.getValue(value);
            }
            if ((this.discreteAttributeProvider != null) && (this.discreteFloatMapping != null)) {
                // A discrete attribute without a discrete mapping, as in an ATTRIBUTE-type group,
                // falls through to the fixed value below.
                return this.discreteFloatMapping.getValue(this.discreteAttributeProvider.getValue(vehicleOnLink.vehicle.getId(), this.time));
            }

            return this.fixedFloat;
        }
    }

    /**
     * Same resolution order as FloatProvider, but yields an ARGB colour. A numeric attribute
     * without a mapping is cast to int and used as the colour, and when nothing applies
     * Integer.MAX_VALUE is returned as the colour.
     */
    private static class ColorProvider {

        final VehicleTracks tracks;
        final float time;

        final NumericAttribute numericAttributeProvider;
        final DiscreteAttribute discreteAttributeProvider;
        final NumericColorMapping numericColorMapping;
        final DiscreteColorMapping discreteColorMapping;
        final int fixedColor;

        ColorProvider(VehiclesLayerImpl layer, ColorGroup colorGroup, float time) {
            this.tracks = layer.scenario.vehicleTracks();
            this.time = time;

            int fixedColor = Integer.MAX_VALUE;
            NumericAttribute numericAttributeProvider = null;
            DiscreteAttribute discreteAttributeProvider = null;
            NumericColorMapping numericColorMapping = null;
            DiscreteColorMapping discreteColorMapping = null;

            switch (colorGroup.type) {
                case FIXED:
                    fixedColor = colorGroup.colorFixed;
                    break;
                case ATTRIBUTE:{
                    Attribute provider = this.tracks.getAttributeByName(colorGroup.attributeAttributeName);
                    if (provider instanceof NumericAttribute) numericAttributeProvider = (NumericAttribute)provider;
                    if (provider instanceof DiscreteAttribute) discreteAttributeProvider = (DiscreteAttribute)provider;
                    break;
                }
                case MAPPING:{
                    Attribute provider = this.tracks.getAttributeByName(colorGroup.mappingAttributeName);
                    if (provider instanceof NumericAttribute) numericAttributeProvider = (NumericAttribute) provider;
                    if (provider instanceof DiscreteAttribute) discreteAttributeProvider = (DiscreteAttribute) provider;

                    ColorMapping colorMapping = colorGroup.getColorMappingProvider().getColorsForAttribute(colorGroup.mappingAttributeName);
                    if (colorMapping instanceof NumericColorMapping) numericColorMapping = (NumericColorMapping)colorMapping;
                    else if (colorMapping instanceof DiscreteColorMapping) discreteColorMapping = (DiscreteColorMapping)colorMapping;
                    break;
                }
            }

            this.fixedColor = fixedColor;
            this.numericAttributeProvider = numericAttributeProvider;
            this.discreteAttributeProvider = discreteAttributeProvider;
            this.numericColorMapping = numericColorMapping;
            this.discreteColorMapping = discreteColorMapping;
        }

        public int getColor(VehicleOnLink vehicleOnLink, Link link) {
            if (this.numericAttributeProvider != null) {
                double value = getNumericVehicleAttributeValue(this.numericAttributeProvider, vehicleOnLink, link, this.time);
                if (this.numericColorMapping == null) {
                    return (int) value;
                }
                return this.numericColorMapping.getColor(value);
            }
            if ((this.discreteAttributeProvider != null) && (this.discreteColorMapping != null)) {
                return this.discreteColorMapping.getColor(this.discreteAttributeProvider.getValue(vehicleOnLink.vehicle.getId(), this.time));
            }

            return this.fixedColor;
        }
    }

    /**
     * Same resolution order as the other providers, but the numeric and discrete cases always go
     * through their mappings; the fixed option is null unless the type is FIXED, and null means no
     * symbol is drawn.
     */
    private static class OptionProvider<T> {
        final VehicleTracks tracks;
        final float time;

        final NumericAttribute numericAttributeProvider;
        final DiscreteAttribute discreteAttributeProvider;
        final NumericOptionMapping<T> numericMapping;
        final DiscreteOptionMapping<T> discreteMapping;
        final Option<T> fixedOption;

        @SuppressWarnings("unchecked")
        OptionProvider(VehiclesLayerImpl layer, OptionGroup<T> group, float time) {
            this.tracks = layer.scenario.vehicleTracks();
            this.time = time;

            Option<T> fixedOption = null;
            NumericAttribute numericAttributeProvider = null;
            DiscreteAttribute discreteAttributeProvider = null;
            NumericOptionMapping<T> numericOptionMapping = null;
            DiscreteOptionMapping<T> discreteOptionMapping = null;

            switch (group.type) {
                case FIXED:
                    fixedOption = group.optionFixed;
                    break;
                case ATTRIBUTE:{
                    Attribute provider = this.tracks.getAttributeByName(group.attributeAttributeName);
                    if (provider instanceof NumericAttribute) numericAttributeProvider = (NumericAttribute)provider;
                    if (provider instanceof DiscreteAttribute) discreteAttributeProvider = (DiscreteAttribute)provider;
                    break;
                }
                case MAPPING:{
                    Attribute provider = this.tracks.getAttributeByName(group.mappingAttributeName);
                    if (provider instanceof NumericAttribute) numericAttributeProvider = (NumericAttribute) provider;
                    if (provider instanceof DiscreteAttribute) discreteAttributeProvider = (DiscreteAttribute) provider;

                    OptionMapping optionMapping = group.getOptionMappingProvider().getOptionMappingForAttribute(group.mappingAttributeName);
                    if (optionMapping instanceof NumericOptionMapping) numericOptionMapping = (NumericOptionMapping<T>)optionMapping;
                    else if (optionMapping instanceof DiscreteOptionMapping) discreteOptionMapping = (DiscreteOptionMapping<T>)optionMapping;
                    break;
                }
            }

            this.fixedOption = fixedOption;
            this.numericAttributeProvider = numericAttributeProvider;
            this.discreteAttributeProvider = discreteAttributeProvider;
            this.numericMapping = numericOptionMapping;
            this.discreteMapping = discreteOptionMapping;
        }

        Option<T> getOption(VehicleOnLink vehicleOnLink, Link link) {
            if (this.numericAttributeProvider != null) {
                double value = getNumericVehicleAttributeValue(this.numericAttributeProvider, vehicleOnLink, link, this.time);
                return this.numericMapping.getValue(value);
            }
            if (this.discreteAttributeProvider != null) {
                return this.discreteMapping.getValue(this.discreteAttributeProvider.getValue(vehicleOnLink.vehicle.getId(), this.time));
            }

            return this.fixedOption;
        }
    }

    /**
     * Gives the quadtree each link's box and distance from its straight from-to segment; detailed
     * link geometry is not used here.
     */
    public static class DisplayLinkAdaptor implements VisualAreaQuadTree.ObjectAdaptor<Link> {
		final NetworkDataset network;

		DisplayLinkAdaptor(NetworkDataset network) {
			this.network = network;
		}

        @Override
        public VisualAreaQuadTree.Rect getBounds(Link link) {
            double fromX = link.getFromNode().getX();
            double fromY = link.getFromNode().getY();
            double toX = link.getToNode().getX();
            double toY = link.getToNode().getY();
            double minX = Math.min(fromX, toX);
            double minY = Math.min(fromY, toY);
            double maxX = Math.max(fromX, toX);
            double maxY = Math.max(fromY, toY);
            // Axis-aligned links would give a zero-area box, so each side is widened to at least
            // 1e-6; a link from (0,5) to (10,5) gets y from 5 to 5.000001.
            if (maxX - minX < 1e-6) {
                maxX = minX + 1e-6;
            }
            if (maxY - minY < 1e-6) {
                maxY = minY + 1e-6;
            }
            return new VisualAreaQuadTree.Rect(minX, minY, maxX, maxY);
        }

        @Override
        public double calcDistance(final double xCoordinate, final double yCoordinate, final Link link){
            // distance from the point to the straight segment between the link's nodes
            final Node toNode = link.getToNode();
            final Node fromNode = link.getFromNode();
            final double lineDX = toNode.getX() - fromNode.getX();
            final double lineDY = toNode.getY() - fromNode.getY();
            double u;
            if ((lineDX == 0.0) && (lineDY == 0.0)) {
                return calcDistance(fromNode.getX(), fromNode.getY(), xCoordinate, yCoordinate);
            }
            // u is the projection of the point onto the segment as a fraction of its length. From
            // (0,0) to (10,0) with point (4,3): u is 40/100 = 0.4, the closest point is (4,0), and
            // the distance is 3; a u below 0 or above 1 is clamped to an end node.
            u = ((xCoordinate - fromNode.getX()) * lineDX + (yCoordinate - fromNode.getY()) * lineDY)/(lineDX*lineDX + lineDY*lineDY);
            if (u <= 0.0) {
                return calcDistance(fromNode.getX(), fromNode.getY(), xCoordinate, yCoordinate);
            } else if (u >= 1.0) {
                return calcDistance(fromNode.getX() + lineDX, fromNode.getY() + lineDY, xCoordinate, yCoordinate);
            } else {
                return calcDistance(fromNode.getX() + u*lineDX, fromNode.getY() + u*lineDY, xCoordinate, yCoordinate);
            }
        }

        private static double calcDistance(final double fromX, final double fromY, final double toX, final double toY) {
            final double xDiff = toX - fromX;
            final double yDiff = toY - fromY;
            return Math.sqrt(xDiff*xDiff + yDiff*yDiff);
        }
	}

	/**
	 * One stay of a vehicle on a link, from enterTime until leaveTime; the visitors treat the
	 * leave time as exclusive.
	 */
	private static class VehicleOnLink {
		final VehicleTrack vehicle;
		final float enterTime;
		final float leaveTime;
		
		VehicleOnLink(VehicleTrack vehicle, float enterTime, float leaveTime) {
			this.vehicle = vehicle;
			this.enterTime = enterTime;
			this.leaveTime = leaveTime;
		}
	}
	
    /**
     * Builds the contents of one time bin on request and tags it with the tracks' modification
     * count. isCacheValid accepts a bin only while that count is unchanged. With no extent yet, it
     * returns no data.
     */
    private static class AQTCacheProvider2 implements TimeBinCache.CacheDataProvider<Map<Id, List<VehicleOnLink>>> {
        private final VehiclesLayerImpl layer;

        AQTCacheProvider2(VehiclesLayerImpl layer) {
            this.layer = layer;
        }

        @Override
        public TimeBinCache.CacheData<Map<Id, List<VehicleOnLink>>> getCachedData(double minTime, double maxTime) {
            if (this.layer.extent != null) {
                this.layer.getGuiDelegate().incBusyness();
                // Read before the rebuild, so a change made during the build leaves the stored
                // count behind the current one and the bin is rebuilt on a later request.
                long modCount = this.layer.scenario.vehicleTracks().getModificationCount();

                Map<Id, List<VehicleOnLink>> vehiclesMap = new Object2ObjectOpenHashMap<>();
                this.layer.rebuildDisplayCache(minTime, maxTime, vehiclesMap);
                this.layer.getGuiDelegate().decBusyness();
                return new TimeBinCache.CacheData<>(modCount, vehiclesMap);
            }
            return null;
        }

        @Override
        public boolean isCacheValid(long version) {
            return version == this.layer.scenario.vehicleTracks().getModificationCount();
        }
    }

	/**
	 * Gives scripts the size slider and the raw offset; setOffset updates the field and the
	 * settings panel, not networkOffset directly.
	 */
	public static class VehiclesScriptLayer extends EventsLoadingScriptLayer<VehiclesLayerImpl> {
		VehiclesScriptLayer(VehiclesLayerImpl layer, ScriptContext context) {
			super(layer, layer.eventsDataSet, context);
		}
		
		public int getSize() {
			return getLayer().settingsPanel.carSizeSlider.getValue();
		}
		
		public void setSize(int size) {
			getLayer().settingsPanel.carSizeSlider.setValue(size);
		}
		
		public int getOffset() {
			return getLayer().offset;
		}
		
		public void setOffset(int offset) {
			getLayer().offset = offset;
			getLayer().settingsPanel.setOffset(offset);
		}
	}

    /**
     * Turns a registered VehiclesLayerAction into a Swing action named after it; performing it
     * passes this layer.
     */
    private static class LayerActionWrapper extends AbstractAction {
        private static final long serialVersionUID = 1L;
        private final VehiclesLayerAction action;
        private final VehiclesLayer layer;

        LayerActionWrapper(VehiclesLayerAction action, VehiclesLayer layer) {
            super(action.getName());
            this.action = action;
            this.layer = layer;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            this.action.perform(this.layer);
        }
    }
	
	/**
	 * When loading ends, the layer drops its references to the collector and to this handler, so
	 * it holds neither after the load finishes.
	 */
	private static class DataLoaderEventsHandler implements FinalEventHandler {

		private final VehiclesLayerImpl layer;

		DataLoaderEventsHandler(VehiclesLayerImpl layer) {
			this.layer = layer;
		}
		
		public void reset() {
		}
		
		@Override
		public void handleEvent(FinalEvent finalEvent) {
			this.layer.dataCollector = null;
			this.layer.dataLoaderHandler = null;
		}
	}
}
