/*
 * Draws a transit schedule as a map layer. The constructor computes the stop extent, the service
 * time span, a convex hull and a quadtree of stops from the schedule. It also sets up stop, line
 * and route attributes, both built-in ones and ones read from the schedule's own attribute tables,
 * adds vehicle and agent attributes to the scenario, and registers query actions with the model.
 * Drawing goes through display, which walks either the stop quadtree or the stop-area quadtree in
 * up to three visitor passes (symbols, charts, labels), and the label pass is sized from the first
 * two. When an events dataset is attached, handlers track the load, and the final event publishes
 * id sets of transit drivers and vehicles in the model registry. removeData takes back the
 * handlers, id sets, attributes, query actions and registry listeners the layer added.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.attributes.AttributesUtils;
import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.FirstEventHandler;
import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.utils.swing.IconCreator;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.Transformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.data.charts.painters.ChartRangeAccumulator;
import com.welrania.via.data.idsets.AbstractIdSet;
import com.welrania.via.data.idsets.FixedIdSet;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.vehicles.VehiclesDataset;
import com.welrania.via.extensions.transit.data.TransitScheduleDataset;
import com.welrania.via.extensions.transit.layers.transitschedule.actions.MergeTransportModesToVehicles;
import com.welrania.via.extensions.transit.layers.transitschedule.actions.StopTravelerLayerAction;
import com.welrania.via.extensions.transit.layers.transitschedule.actions.TransitTransfersLayerAction;
import com.welrania.via.extensions.transit.layers.transitschedule.actions.shpexport.ShpExportAction;
import com.welrania.via.extensions.transit.layers.transitschedule.agentAttributes.IsPtDriverAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DepartureCountAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DiscreteIntegratedTransitStopAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DiscreteTransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DiscreteTransitStopAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.IdAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.IntegratedTransitStopAttributeFactory;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.LineCountAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NameAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericIntegratedTransitStopAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitStopAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.ReachableStopsCountAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.TransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.TransitStopAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.stopload.StopLoadAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.stopload.StopTripAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.lineattributes.DiscreteIntegratedTransitLineAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.lineattributes.NumericIntegratedTransitLineAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.lineattributes.TransitLineAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.routeattributes.DiscreteIntegratedTransitRouteAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.routeattributes.FirstStopRouteAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.routeattributes.LastStopRouteAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.routeattributes.NumericIntegratedTransitRouteAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.routeattributes.TransitRouteAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes.AbsoluteTransitDelayAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes.AbsoluteTransitLoadAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes.IsPtVehicleAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes.PtVehicleTypeAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes.RelativeTransitLoadAttribute;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.queries.passengers.PassengersAction;
import com.welrania.via.extensions.transit.queries.stopPassengers.StopPassengersAction;
import com.welrania.via.extensions.transit.queries.transitLine.PassengersIdSetAction;
import com.welrania.via.extensions.transit.queries.transitLine.TransitRouteFromDriverAction;
import com.welrania.via.extensions.transit.queries.transitLine.TransitRouteFromVehicleAction;
import com.welrania.via.extensions.transit.queries.transitLine.VehicleLoadFromVehicleAction;
import com.welrania.via.extensions.transit.queries.waitingPassengers.ListWaitingPassengersAction;
import com.welrania.via.extensions.transit.queries.waitingPassengers.ListWaitingPassengersObject;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.network.linkattributes.LinkAttributeFactory;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendEntryCreator;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.VehicleQueryObject;
import com.welrania.via.scripting.EventsLoadingScriptLayer;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.ExtentCalculator;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.event.ActionEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;

import processing.core.PConstants;

/**
 * Implements StylesLayer so its look can be saved and loaded as a style group through saveStyle
 * and loadStyle, apart from the full layer configuration.
 */
public class TransitScheduleLayer extends AbstractLayer implements StylesLayer {

	/**
	 * Package-visible type name; it equals the literal the constructor passes to the super
	 * constructor.
	 */
	static final String LAYER_TYPE_NAME = "Transit Schedule";

	TransitScheduleDataset scheduleDataSet = null; // may be null
	/**
	 * Kept in step with scheduleDataSet by the constructor and setTransitScheduleDataset, and read
	 * by every geometry and attribute builder below.
	 */
	TransitSchedule schedule = null; // may be null if no schedule dataset is given
	private VehiclesDataset vehiclesDataset = null; // is just a holder containing a vehicles data set
	EventsDataset eventsDataset = null; // is just a holder containing an events data set
	/**
	 * Created by setEventsDataset and registered on the events dataset, then set back to null by
	 * the final-event handler; removeData deregisters it only while it is still non-null.
	 */
	private DataLoaderEventsHandler dataLoaderHandler = null;
	private TransitDataCollector dataCollector = null;
	/**
	 * Built and registered in the model registry when the final event arrives; removeData removes
	 * it from the registry if it was ever created.
	 */
	private AbstractIdSet transitDriverIdSet = null;
	private AbstractIdSet transitVehiclesIdSet = null;
	private final Scenario scenario;
	/**
	 * Built by createStopQuadTree only when both a schedule and an extent exist; the nearest-stop
	 * and region queries below need it to be built.
	 */
	private VisualQuadTree<TransitStopFacility> stopQuadTree = null; // may be null, if no schedule data present
	VisualQuadTree<StopArea> areaQuadTree = null; // may be null, if no schedule data present
	/**
	 * Set by calculateExtent from stop coordinates; stays null when no schedule is present.
	 */
	private Extent extent = null;
	/**
	 * minTime and maxTime hold the service span in seconds as floats; calculateExtent sets them to
	 * NaN when no route yields a usable first departure and last arrival.
	 */
	private float minTime = Float.NaN;
	private float maxTime = Float.NaN;
	/**
	 * Created in the constructor; setEventsDataset and the data loader handler reach into its
	 * dataLoadPanel, so it must exist before an events dataset is attached.
	 */
	private SettingsPanel settingsPanel = null;
	/**
	 * Created lazily by getLayerActions and then reused, so the same action and its statistics
	 * window are returned on later calls.
	 */
	private StatsAction statsAction = null;

	/**
	 * One cache shared by the absolute and the relative transit load attributes, so both read the
	 * same load figures.
	 */
	private final VehicleLoadCache vehicleLoadCache; //cache for vehicle load calculation
	TransitScheduleDisplaySettingsData displaySettingsData;
	/**
	 * These three lists record each attribute and query action this layer adds to shared scenario
	 * and model structures, so removeData can remove exactly those and nothing else.
	 */
	private final List<Attribute> agentAttributes = new ArrayList<>();
	private final List<Attribute> vehicleAttributes = new ArrayList<>();
	private final List<QueryObjectAction> queryActions = new ArrayList<>();
	private final BuiltinAttributesFactory builtinAttributesFactory = new BuiltinAttributesFactory();
	/**
	 * addAttribute only accepts TransitStopAttribute instances; any other attribute passed in is
	 * ignored rather than stored.
	 */
	private final AttributesManager<TransitStopAttribute> stopAttributes = new AttributesManager<TransitStopAttribute>() {
		@Override
		public void addAttribute(Attribute attribute) {
			if (attribute instanceof TransitStopAttribute) {
				super.add((TransitStopAttribute) attribute);
			}
		}
	};
	/**
	 * Same filter for lines: only TransitLineAttribute instances are kept, so a mixed stream of
	 * attributes can be fed in without casting at the caller.
	 */
	private final AttributesManager<TransitLineAttribute> transitLineAttributes = new AttributesManager<TransitLineAttribute>() {
		@Override
		public void addAttribute(Attribute attribute) {
			if (attribute instanceof TransitLineAttribute) {
				super.add((TransitLineAttribute) attribute);
			}

		}
	};
	/**
	 * Same filter for routes: only TransitRouteAttribute instances are kept.
	 */
	private final AttributesManager<TransitRouteAttribute> transitRouteAttributes = new AttributesManager<TransitRouteAttribute>() {
		@Override
		public void addAttribute(Attribute attribute) {
			if (attribute instanceof TransitRouteAttribute) {
				super.add((TransitRouteAttribute) attribute);
			}
		}
	};

	/**
	 * Keyed by factory key, so a factory whose key is already present replaces the earlier entry;
	 * filled in the constructor and kept current by registryChanged.
	 */
	private Map<String, AttributeFactory> stopAttributeFactories = new ConcurrentHashMap<>();

	public TransitScheduleLayer(ViaModel model, TransitScheduleDataset schedule, Scenario scenario) {
		super(model, "Transit Schedule", "Transit Schedule");
		this.scenario = scenario;
		// Display settings must exist before updateLegend at the end of the constructor, which
		// reads their stop colour, transparency and size groups.
		this.displaySettingsData = new TransitScheduleDisplaySettingsData(this);
		this.scheduleDataSet = schedule;
		if (this.scheduleDataSet != null) {
			this.schedule = scheduleDataSet.getTransitSchedule();
		}
		this.settingsPanel = new SettingsPanel(this);

		// Order matters: createStopQuadTree uses the extent from calculateExtent and returns
		// without a tree when it is null; with no schedule all three helpers return early and
		// leave the geometry fields unset.
		calculateExtent();
		createConvexHull();
		createStopQuadTree();

		// Register for AttributeFactories on the model registry and add initial list of factories
		registryListener = this::registryChanged;
		// The same listener is registered for both factory classes, but registryChanged only
		// stores objects that are AttributeFactory instances; the loop below then picks up
		// factories registered before this layer was created.
		this.model.registry().addRegistryListener(registryListener, AttributeFactory.class);
		this.model.registry().addRegistryListener(registryListener, LinkAttributeFactory.class);
		for (AttributeFactory factory : this.model.registry().findAll(AttributeFactory.class)) {
			stopAttributeFactories.put(factory.getKey(), factory);
		}
		// Put after the registry factories, so the built-in factory wins if a registered factory
		// happens to use the same key.
		stopAttributeFactories.put(builtinAttributesFactory.getKey(), builtinAttributesFactory);

		// Each built-in stop attribute gets a fresh random UUID; updateChartRange later finds
		// selected attributes by these UUIDs through the chart settings.
		stopAttributes.addAttribute(new IdAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));
		stopAttributes.addAttribute(new NameAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));
		stopAttributes.addAttribute(new LineCountAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));
		stopAttributes.addAttribute(new DepartureCountAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));
		stopAttributes.addAttribute(new ReachableStopsCountAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));

		stopAttributes.addAttribute(new StopLoadAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));
		stopAttributes.addAttribute(StopTripAttribute.buildHourlyTripEnterAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));
		stopAttributes.addAttribute(StopTripAttribute.buildHourlyTripLeaveAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));

		stopAttributes.addAttribute(StopTripAttribute.buildHourlyTransferEnterAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));
		stopAttributes.addAttribute(StopTripAttribute.buildHourlyTransferLeaveAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));

		stopAttributes.addAttribute(StopTripAttribute.buildOverallTripEnterAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));
		stopAttributes.addAttribute(StopTripAttribute.buildOverallTripLeaveAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));

		stopAttributes.addAttribute(StopTripAttribute.buildOverallTransferEnterAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));
		stopAttributes.addAttribute(StopTripAttribute.buildOverallTransferLeaveAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this));

		// register the factory for attributes stored in the schedule itself
		IntegratedTransitStopAttributeFactory integratedAttributeFactory = new IntegratedTransitStopAttributeFactory();
		// Put last, so it replaces any earlier factory with the same key; loadDefaultAttributes
		// hands this factory to every attribute it builds from the schedule.
		stopAttributeFactories.put(integratedAttributeFactory.getKey(), integratedAttributeFactory);


		// Calls scenario.transit(), so the scenario passed in must not be null; the cache is
		// created before the load attributes that share it.
		vehicleLoadCache = new VehicleLoadCache(scenario.transit());

		//Adds Generic Attributes for vehicles even without an events dataset.
		vehicleAttributes.add(new AbsoluteTransitLoadAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), scenario.transit(), vehicleLoadCache));
		// The delay attribute below receives getSchedule(), which is null when the layer was built
		// without a schedule dataset.
		vehicleAttributes.add(new IsPtVehicleAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), scenario.transit()));
		agentAttributes.add(new IsPtDriverAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), scenario.transit()));
		vehicleAttributes.add(new AbsoluteTransitDelayAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), scenario.transit(), getSchedule()));

		// Added to the scenario's shared vehicle and agent attribute managers so they appear
		// outside this layer; the lists above let removeData take them back.
		for (Attribute a : vehicleAttributes) {
			scenario.vehicleTracks().getAttributes().addAttribute(a);
		}
		for (Attribute a : agentAttributes) {
			scenario.agents().getAttributes().addAttribute(a);
		}

		// Runs after the built-in attributes, so attributes read from the schedule follow them in
		// the stop attribute manager.
		loadDefaultAttributes(integratedAttributeFactory);

		// Each action is registered with the model's query manager for one query object class and
		// also kept in queryActions for removal; vehicle queries get three of these actions.
		QueryObjectAction action = new PassengersAction(this.model, scenario, this);
		this.model.getQueryManager().registerObjectAction(VehicleQueryObject.class, action);
		this.queryActions.add(action);

		action = new TransitRouteFromDriverAction(this.model, scenario.transit(), this);
		this.model.getQueryManager().registerObjectAction(AgentQueryObject.class, action);
		this.queryActions.add(action);

		action = new TransitRouteFromVehicleAction(this.model, scenario.transit(), this);
		this.model.getQueryManager().registerObjectAction(VehicleQueryObject.class, action);
		this.queryActions.add(action);

		action = new VehicleLoadFromVehicleAction(this.model, scenario.transit(), this);
		this.model.getQueryManager().registerObjectAction(VehicleQueryObject.class, action);
		this.queryActions.add(action);

		action = new ListWaitingPassengersAction(this.model, this);
		this.model.getQueryManager().registerObjectAction(ListWaitingPassengersObject.class, action);
		this.queryActions.add(action);

		action = new PassengersIdSetAction(model, scenario);
		this.model.getQueryManager().registerObjectAction(TransitRouteObject.class, action);
		this.queryActions.add(action);

		action = new StopPassengersAction(this.model, this.scenario, this);
		this.model.getQueryManager().registerObjectAction(TransitStopObject.class, action);
		this.queryActions.add(action);

		// Called last, once display settings and attributes are in place, so the first legend
		// reflects the initial stop styling.
		updateLegend();
	}

	/**
	 * A null dataset clears scheduleDataSet but leaves the previous schedule in place; extent,
	 * hull and quadtree are not rebuilt here, which dataLoaded does.
	 */
	void setTransitScheduleDataset(TransitScheduleDataset dataset) {
		this.scheduleDataSet = dataset;
		if (this.scheduleDataSet != null) {
			this.schedule = this.scheduleDataSet.getTransitSchedule();
		}
	}

	/**
	 * Creates attributes for the attributes stored on stops, lines and routes of the schedule.
	 * Only the first occurrence of a name is used; its value decides whether the attribute is numeric or discrete.
	 */
	void loadDefaultAttributes(IntegratedTransitStopAttributeFactory integratedAttributeFactory) {
		// One set per element kind, so the same attribute name on stops and on lines yields one
		// stop attribute and one line attribute.
		Set<String> foundStopAttributes = new HashSet<>();
		Set<String> foundLineAttributes = new HashSet<>();
		Set<String> foundRouteAttributes = new HashSet<>();

		if (this.schedule != null) {

			for (TransitStopFacility stop : this.schedule.getFacilities()) {
				AttributesUtils.forEach(stop.getAttributes(), (name, value) -> {
					if (foundStopAttributes.add(name)) {
						// The type is fixed by the first value met: if the first stop carrying
						// "capacity" holds 40, a numeric attribute is made and later stops with
						// text under that name add nothing.
						if (DoubleUtils.isDoubleCompatible(value)) {
							this.stopAttributes.addAttribute(new NumericIntegratedTransitStopAttribute(integratedAttributeFactory, UUID.randomUUID().toString(), this.schedule, name));
						} else {
							this.stopAttributes.addAttribute(new DiscreteIntegratedTransitStopAttribute(integratedAttributeFactory, UUID.randomUUID().toString(), this.schedule, name));
						}
					}
				});
			}

			//first/last stop
			this.transitRouteAttributes.addAttribute(new FirstStopRouteAttribute(integratedAttributeFactory, "uuid-firststop", this.schedule));
			// Unlike the other attributes, the first and last stop route attributes use fixed
			// string ids, and both are added only when a schedule exists.
			this.transitRouteAttributes.addAttribute(new LastStopRouteAttribute(integratedAttributeFactory, "uuid-laststop", this.schedule));

			// Lines and their routes are scanned in one pass; route attribute names are collected
			// across all lines, so a name first seen on any route decides its type.
			for (TransitLine line : this.schedule.getTransitLines()) {
				AttributesUtils.forEach(line.getAttributes(), (name, value) -> {
					if (foundLineAttributes.add(name)) {
						if (DoubleUtils.isDoubleCompatible(value)) {
							this.transitLineAttributes.addAttribute(new NumericIntegratedTransitLineAttribute(integratedAttributeFactory, UUID.randomUUID().toString(), this.schedule, name));
						} else {
							this.transitLineAttributes.addAttribute(new DiscreteIntegratedTransitLineAttribute(integratedAttributeFactory, UUID.randomUUID().toString(), this.schedule, name));
						}
					}
				});
				for (TransitRoute route : line.getRoutes()) {
					AttributesUtils.forEach(route.getAttributes(), (name, value) -> {
						if (foundRouteAttributes.add(name)) {
							if (DoubleUtils.isDoubleCompatible(value)) {
								this.transitRouteAttributes.addAttribute(new NumericIntegratedTransitRouteAttribute(integratedAttributeFactory, UUID.randomUUID().toString(), this.schedule, name));
							} else {
								this.transitRouteAttributes.addAttribute(new DiscreteIntegratedTransitRouteAttribute(integratedAttributeFactory, UUID.randomUUID().toString(), this.schedule, name));
							}
						}
					});
				}

			}

		}

	}

	public TransitScheduleDisplaySettingsData getDisplaySettingsData() {
		return this.displaySettingsData;
	}

	public TransitSchedule getSchedule() {
		return this.schedule;
	}

	public Scenario getScenario() {
		return this.scenario;
	}

	/**
	 * The data collector is registered before the loader handler; a null dataset only clears the
	 * field and registers nothing.
	 */
	void setEventsDataset(EventsDataset eventsDataset) {
		this.eventsDataset = eventsDataset;
		if (this.eventsDataset != null) {
			this.dataCollector = new TransitDataCollector(this.scenario);
			this.eventsDataset.addEventHandler(this.dataCollector);
			this.dataLoaderHandler = new DataLoaderEventsHandler();
			this.eventsDataset.addEventHandler(this.dataLoaderHandler);
			// Shows the load button only now, since the data collector and loader handler above
			// exist only once an events dataset is set.
			this.settingsPanel.dataLoadPanel.showLoadButton();
		}
	}

	/**
	 * The relative load and vehicle type attributes need the vehicles dataset, so they are added
	 * here rather than in the constructor; each non-null call adds a new pair.
	 */
	void setVehiclesDataset(VehiclesDataset vehiclesDataset) {
		this.vehiclesDataset = vehiclesDataset;

		if (!(vehiclesDataset == null)) {
			Attribute a;

			a = new RelativeTransitLoadAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), scenario.transit(), vehicleLoadCache, this.vehiclesDataset.getVehicles());
			this.vehicleAttributes.add(a);
			// Recorded in vehicleAttributes as well as the scenario, so removeData removes them
			// along with the constructor's vehicle attributes.
			this.scenario.vehicleTracks().getAttributes().addAttribute(a);

			a = new PtVehicleTypeAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), this.vehiclesDataset.getVehicles());
			this.vehicleAttributes.add(a);
			this.scenario.vehicleTracks().getAttributes().addAttribute(a);

		}
	}

	public VehiclesDataset getTransitVehicles() {
		return this.vehiclesDataset;
	}

	public TransitSchedule getTransitSchedule() {
		return this.schedule;
	}

	/**
	 * Both nearest-stop queries delegate straight to the stop quadtree, so they need a schedule
	 * with an extent to have been loaded.
	 */
	public Collection<TransitStopFacility> getAllNearestStops(double x, double y) {
		return this.stopQuadTree.getAllNearest(x, y);
	}

	public Collection<TransitStopFacility> getNearestStops(double x, double y, double distance) {
		return this.stopQuadTree.getNearest(x, y, distance);
	}

	/**
	 * Returns null when no area quadtree exists, unlike getStopAreas, which returns an empty list
	 * when no areas exist.
	 */
	public Collection<StopArea> getAllNearestAreas(double x, double y) {
		if (this.areaQuadTree != null) {
			return this.areaQuadTree.getAllNearest(x, y);
		}
		return null;
	}

	public Iterable<StopArea> getStopAreas() {
		Collection<StopArea> stopAreas = this.displaySettingsData.stopAreas;
		if (stopAreas == null) {
			return Collections.emptyList();
		}
		return stopAreas;
	}

	/**
	 * Linear search by id over the stop areas; null when areas have not been created yet or no
	 * area matches.
	 */
	public StopArea getStopArea(Id stopAreaId) {
		Collection<StopArea> stopAreas = this.displaySettingsData.stopAreas;
		if (stopAreas != null) {
			for (StopArea stopArea : stopAreas) {
				if (stopArea.getId().equals(stopAreaId)) {
					return stopArea;
				}
			}
		}
		return null;
	}

	public void forEachStopInRegion(double minX, double minY, double maxX, double maxY, VisualQuadTree.Visitor<TransitStopFacility> visitor) {
		// Region queries pass strict = true, while display uses the quadtree overload without this
		// flag.
		boolean strict = true;
		this.stopQuadTree.forEachInRegion(minX, minY, maxX, maxY, visitor, strict);
	}

	public void forEachAreaInRegion(double minX, double minY, double maxX, double maxY, VisualQuadTree.Visitor<StopArea> visitor) {
		boolean strict = true;
		if (this.areaQuadTree != null) {
			this.areaQuadTree.forEachInRegion(minX, minY, maxX, maxY, visitor, strict);
		}
	}

	public void display(ViaDrawer drawer, float time) {
		// Stop areas are built lazily on the first draw that needs them, if a schedule is
		// present.
		if (this.displaySettingsData.useStopAreas && this.displaySettingsData.stopAreas == null && this.schedule != null) {
			// Builds stop areas when they are enabled and do not exist yet, if a schedule is
			// present, before the branch below checks for them.
			this.displaySettingsData.createStopAreas(this.schedule.getFacilities());
		}
		Rectangle2D r = drawer.getPainter().getVisibleRect();
		CoordinateTransformation ct = null;
		// A transformation is built only when the painter has both a base and a target CRS;
		// otherwise ct stays null and the visitors receive null.
		if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
			ct = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(), drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
		}

		drawer.getPainter().noStroke();
		//areas
		if (this.displaySettingsData.useStopAreas && this.displaySettingsData.stopAreas != null) {
			// Area mode needs both areas and their quadtree; without the tree nothing is drawn for
			// this frame.
			if (this.areaQuadTree == null) {
				return;
			}

			// Coordinate and value providers adapt stop areas to the generic visitors; the value
			// providers cast each attribute to the area-specific numeric or discrete type before
			// asking for its value at the visible time.
			ToDoubleFunction<StopArea> xCoordinateProvider = (stopArea) -> {
				return stopArea.getX();
			};
			ToDoubleFunction<StopArea> yCoordinateProvider = (stopArea) -> {
				return stopArea.getY();
			};

			AbstractDisplaySettingsData.AttributeDoubleValueProviderFunction<StopArea> numericValueProvider = (attribute, stopArea, visibleTime) -> {
				return ((NumericTransitAreaAttribute) attribute).getValue(stopArea, visibleTime);
			};
			AbstractDisplaySettingsData.AttributeStringValueProviderFunction<StopArea> discreteValueProvider = (attribute, stopArea, visibleTime) -> {
				return ((DiscreteTransitAreaAttribute) attribute).getValue(stopArea, visibleTime);
			};

			ToDoubleFunction<StopArea> stopSizeProvider;

			// The symbol pass runs first; its visitor is later asked for each object's drawn size,
			// which the label pass uses to place labels clear of the symbol.
			if (this.displaySettingsData.showStops) {
				TransitDisplayVisitor<StopArea> visitor = new TransitDisplayVisitor<StopArea>(drawer, ct, time, this.displaySettingsData, stopAttributes, xCoordinateProvider, yCoordinateProvider, numericValueProvider, discreteValueProvider);
				this.areaQuadTree.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor);
				stopSizeProvider = (stop) -> {
					return visitor.getLabelSize(stop);
				};
			} else {
				stopSizeProvider = (stop) -> {
					return 0;
				};
			}

			ToDoubleFunction<StopArea> chartSizeProvider;
			// The chart pass works like the symbol pass; when charts are hidden its size provider
			// returns 0 for every object.
			if (this.displaySettingsData.showCharts) {
				TransitChartDisplayVisitor<StopArea> visitor = new TransitChartDisplayVisitor<StopArea>(drawer, ct, time, this.displaySettingsData, stopAttributes, xCoordinateProvider, yCoordinateProvider, numericValueProvider, discreteValueProvider);
				this.areaQuadTree.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor);
				chartSizeProvider = (stop) -> {
					return visitor.getLabelSize(stop);
				};
			} else {
				chartSizeProvider = (stop) -> {
					return 0;
				};
			}

			if (this.displaySettingsData.showStopLabels) {
				// Labels are offset by the larger of symbol and chart size: a stop drawn at size 6
				// with a chart of size 10 gets offset 10, and with both hidden the offset is 0.
				ToDoubleFunction<StopArea> sizeProvider = (stop) -> {
					return Math.max(stopSizeProvider.applyAsDouble(stop), chartSizeProvider.applyAsDouble(stop));
				};
				TransitLabelDisplayVisitor<StopArea> visitor = new TransitLabelDisplayVisitor<StopArea>(drawer, ct, time, this.displaySettingsData, stopAttributes, sizeProvider, xCoordinateProvider, yCoordinateProvider, numericValueProvider, discreteValueProvider);
				this.areaQuadTree.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor);
			}

		} else { //non-area display
			// Stop mode mirrors the area branch, with coordinates taken from each stop's coord and
			// values from the stop-specific attribute types.
			if (this.stopQuadTree == null) {
				return;
			}

			ToDoubleFunction<TransitStopFacility> xCoordinateProvider = (stop) -> {
				return stop.getCoord().getX();
			};
			ToDoubleFunction<TransitStopFacility> yCoordinateProvider = (stop) -> {
				return stop.getCoord().getY();
			};

			AbstractDisplaySettingsData.AttributeDoubleValueProviderFunction<TransitStopFacility> numericValueProvider = (attribute, stop, visibleTime) -> {
				return ((NumericTransitStopAttribute) attribute).getValue(stop, visibleTime);
			};
			AbstractDisplaySettingsData.AttributeStringValueProviderFunction<TransitStopFacility> discreteValueProvider = (attribute, stop, visibleTime) -> {
				return ((DiscreteTransitStopAttribute) attribute).getValue(stop, visibleTime);
			};

			ToDoubleFunction<TransitStopFacility> stopSizeProvider;

			// Same three-pass order as for areas: symbols, then charts, then labels sized from
			// both.
			if (this.displaySettingsData.showStops) {
				TransitDisplayVisitor<TransitStopFacility> visitor = new TransitDisplayVisitor<TransitStopFacility>(drawer, ct, time, this.displaySettingsData, stopAttributes, xCoordinateProvider, yCoordinateProvider, numericValueProvider, discreteValueProvider);
				this.stopQuadTree.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor);
				stopSizeProvider = (stop) -> {
					return visitor.getLabelSize(stop);
				};
			} else {
				stopSizeProvider = (stop) -> {
					return 0;
				};
			}

			ToDoubleFunction<TransitStopFacility> chartSizeProvider;
			if (this.displaySettingsData.showCharts) {
				TransitChartDisplayVisitor<TransitStopFacility> visitor = new TransitChartDisplayVisitor<TransitStopFacility>(drawer, ct, time, this.displaySettingsData, stopAttributes, xCoordinateProvider, yCoordinateProvider, numericValueProvider, discreteValueProvider);
				this.stopQuadTree.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor);
				chartSizeProvider = (stop) -> {
					return visitor.getLabelSize(stop);
				};
			} else {
				chartSizeProvider = (stop) -> {
					return 0;
				};
			}

			// Labels are drawn in the last pass, so they lie on top of the symbols and charts
			// drawn before them.
			if (this.displaySettingsData.showStopLabels) {
				ToDoubleFunction<TransitStopFacility> sizeProvider = (stop) -> {
					return Math.max(stopSizeProvider.applyAsDouble(stop), chartSizeProvider.applyAsDouble(stop));
				};
				TransitLabelDisplayVisitor<TransitStopFacility> visitor = new TransitLabelDisplayVisitor<TransitStopFacility>(drawer, ct, time, this.displaySettingsData, stopAttributes, sizeProvider, xCoordinateProvider, yCoordinateProvider, numericValueProvider, discreteValueProvider);
				this.stopQuadTree.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor);
			}

		}
		//<--end stops
		// restore left text alignment
		drawer.getPGraphics().textAlign(PConstants.LEFT);
	}

	/**
	 * Always returns five actions in a fixed order; only the statistics action is reused, and the
	 * other four are created anew on each call.
	 */
	public Action[] getLayerActions() {
		Action[] actions = new Action[5];

		if (this.statsAction == null) {
			this.statsAction = new StatsAction(this);
		}
		actions[0] = this.statsAction;
		// This passes the layer's schedule, which is null when the layer was built without a
		// schedule.
		actions[1] = new StopTravelerLayerAction(this.model, this.schedule, this.scenario);
		actions[2] = new TransitTransfersLayerAction(this.model, this.scenario);
		actions[3] = new MergeTransportModesToVehicles(this.model, this);
		actions[4] = new ShpExportAction(this.model, this);
		return actions;
	}

	@Override
	public void removeData() {
		// The superclass cleanup runs first, then the handlers, id sets, attributes, query actions
		// and registry listeners this layer added are removed in turn.
		super.removeData();
		// The handler fields may already be null after a completed load, so each is checked on its
		// own before deregistering it.
		if (this.eventsDataset != null) {
			if (this.dataCollector != null) {
				this.eventsDataset.removeEventHandler(this.dataCollector);
			}
			if (this.dataLoaderHandler != null) {
				this.eventsDataset.removeEventHandler(this.dataLoaderHandler);
			}
		}
		if (this.transitDriverIdSet != null) {
			this.model.registry().remove(this.transitDriverIdSet);
		}
		if (this.transitVehiclesIdSet != null) {
			this.model.registry().remove(this.transitVehiclesIdSet);
		}
		//removes the attributes added by this layer
		for (Attribute a : this.agentAttributes) {
			// Only the attributes recorded in the two lists are removed from the shared scenario
			// managers; attributes added by others stay in place.
			getScenario().agents().getAttributes().removeAttribute(a);
		}
		for (Attribute a : this.vehicleAttributes) {
			getScenario().vehicleTracks().getAttributes().removeAttribute(a);
		}
		//removes the query actions registered during construction
		for (QueryObjectAction a : this.queryActions) {
			getModel().getQueryManager().removeObjectAction(a);
		}

		// Deregisters the same listener instance under both classes it was registered for in the
		// constructor.
		model.registry().removeRegistryListener(registryListener, AttributeFactory.class);
		model.registry().removeRegistryListener(registryListener, LinkAttributeFactory.class);
	}

	public void updateLegend() {
		ViaLegend legend = model.getLegend();
		// Removes this layer's previous entries first, so repeated calls replace the legend rather
		// than adding duplicate entries.
		legend.removeAll(this);

		// The key includes the layer UUID, so two transit schedule layers get separate legend
		// entries.
		String key = "transitSchedule:" + getUUID();
		ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
		groupProvider.colorGroup = this.displaySettingsData.stopColorGroup;
		groupProvider.transparencyGroup = this.displaySettingsData.stopTransparencyGroup;
		groupProvider.sizeGroup = this.displaySettingsData.stopSizeGroup;
		// The icon creator uses only the colour and width factor; the width factor becomes the
		// circle radius, and the height factor and distribution mode are ignored.
		ViaLegendEntryCreator.LegendIconCreator iconCreator = (iColor, widhtFactor, heightFactor, distributionMode) -> {
			return createIcon(iColor, widhtFactor);
		};
		ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key, getName(), groupProvider);
	}

	/**
	 * Draws a filled circle of radius size centred at (8, 8) on a 16 by 16 icon: size 3 gives an
	 * ellipse from (5, 5) with width and height 6.
	 */
	private Icon createIcon(int color, float size) {
		Icon icon = IconCreator.createIcon(16, 16, g -> {
			g.setColor(ColorUtils.int2color(color));
			g.fill(new Ellipse2D.Double(8f - size, 8f - size, 2 * size, 2 * size));
		});
		return icon;
	}

	// Handling of external attribute factories

	private final RegistryListener registryListener;

	/**
	 * Adds or removes factories by key; any event that is not an addition is treated as a removal,
	 * and removal drops whatever factory is stored under that key.
	 */
	private void registryChanged(RegistryChangeEvent event) {
		if (event.objectsAreAdded()) {
			for (Object o : event.getChangedObjects()) {
				if (o instanceof AttributeFactory) {
					AttributeFactory factory = (AttributeFactory) o;
					stopAttributeFactories.put(factory.getKey(), factory);
				}
			}
		} else {
			for (Object o : event.getChangedObjects()) {
				if (o instanceof AttributeFactory) {
					AttributeFactory factory = (AttributeFactory) o;
					stopAttributeFactories.remove(factory.getKey());
				}
			}
		}
	}

	/**
	 * Package-private accessor, while the line and route managers below are public.
	 */
	AttributesManager<? extends TransitStopAttribute> stopAttributes() {
		return this.stopAttributes;
	}

	public AttributesManager<? extends TransitLineAttribute> transitLineAttributes() {
		return this.transitLineAttributes;
	}

	public AttributesManager<? extends TransitRouteAttribute> transitRouteAttributes() {
		return this.transitRouteAttributes;
	}

	/**
	 * Returns a live view of the map's values, so factories added or removed through
	 * registryChanged show up in it.
	 */
	Collection<? extends AttributeFactory> getStopAttributeFactories() {
		return this.stopAttributeFactories.values();
	}

	/**
	 * Does nothing without a schedule, leaving extent and times as they were; otherwise the extent
	 * covers all stop coordinates.
	 */
	private void calculateExtent() {
		if (this.schedule != null) {
			ExtentCalculator ec = new ExtentCalculator();
			for (TransitStopFacility stop : this.schedule.getFacilities()) {
				ec.addPoint(stop.getCoord().getX(), stop.getCoord().getY());
			}
			this.extent = new Extent((float) ec.getMinX(), (float) ec.getMinY(), (float) ec.getMaxX(), (float) ec.getMaxY());

			float minTime = Float.POSITIVE_INFINITY;
			float maxTime = Float.NEGATIVE_INFINITY;

			// For each route it takes the first entry of its departure list as the earliest start
			// and the last entry plus the final stop's arrival offset as the latest end:
			// departures at 21600 and 79200 with a final offset of 3600 give 21600 and 82800.
			for (TransitLine line : this.schedule.getTransitLines()) {
				for (TransitRoute route : line.getRoutes()) {
					// Routes without stops or with an undefined final arrival offset are skipped,
					// so they affect neither bound.
					if (!route.getStops().isEmpty()) {
						double arrivalOffset = route.getStops().get(route.getStops().size() - 1).getArrivalOffset();
						if (!Time.isUndefinedtime(arrivalOffset)) {
							float lastOffset = (float) arrivalOffset;
							List<Departure> departures = route.getDepartures();
							if (!departures.isEmpty()) {
								Departure dep = departures.get(0);
								if (dep.getDepartureTime() < minTime) {
									minTime = (float) dep.getDepartureTime();
								}
								dep = departures.get(departures.size() - 1);
								if (dep.getDepartureTime() + lastOffset > maxTime) {
									maxTime = (float) dep.getDepartureTime() + lastOffset;
								}
							}
						}
					}
				}
			}
			// The infinity start values mean no route qualified; they are turned into NaN rather
			// than left as infinities.
			if (minTime != Float.POSITIVE_INFINITY) {
				this.minTime = minTime;
			} else {
				this.minTime = Float.NaN;
			}
			if (maxTime != Float.NEGATIVE_INFINITY) {
				this.maxTime = maxTime;
			} else {
				this.maxTime = Float.NaN;
			}
		}
	}

	/**
	 * Computes the convex hull of all stop coordinates into convexHullPoints; nothing is built
	 * without a schedule or its facilities.
	 */
	private void createConvexHull() {
		if (this.schedule == null || this.schedule.getFacilities() == null) {
			return;
		}

		ConvexHull convexHull = new ConvexHull();
		for (TransitStopFacility stop : this.schedule.getFacilities()) {
			double x = stop.getCoord().getX();
			double y = stop.getCoord().getY();
			convexHull.addPoint(x, y);
		}
		ConvexHull.PointIterator pti = convexHull.getHull();
		// The array is sized from pointsCount and filled in iteration order; next must be called
		// before x and y can be read for each hull point.
		this.convexHullPoints = new Point2D[pti.pointsCount()];
		int i = 0;
		while (pti.hasNext()) {
			pti.next();
			this.convexHullPoints[i] = new Point2D.Double(pti.x(), pti.y());
			i++;
		}
	}

	private void createStopQuadTree() {
		if (this.schedule == null) {
			return;
		}

		if (this.extent == null) {
			return;
		}
		// The tree's bounds are the stop extent, so every stop lies inside them; the adaptor gives
		// the tree each stop's coordinates.
		VisualQuadTree<TransitStopFacility> qt = new VisualQuadTree<TransitStopFacility>(this.extent.minX, this.extent.minY, this.extent.maxX, this.extent.maxY, new VisualQuadTree.ObjectAdaptor<TransitStopFacility>() {
			@Override
			public double getX(TransitStopFacility f) {
				return f.getCoord().getX();
			}

			@Override
			public double getY(TransitStopFacility f) {
				return f.getCoord().getY();
			}
		});
		for (TransitStopFacility stop : this.schedule.getFacilities()) {
			qt.put(stop);
		}
		// Assigned only after every stop has been put, replacing any tree from an earlier call.
		this.stopQuadTree = qt;
	}

	private void createAreaQuadTree() {
		// This builds stop areas when they are enabled and do not exist yet, if a schedule is
		// present. It does not assign areaQuadTree directly.
		if (this.displaySettingsData.useStopAreas && this.displaySettingsData.stopAreas == null && this.schedule != null) {
			this.displaySettingsData.createStopAreas(this.schedule.getFacilities());
		}
	}

	/**
	 * With events attached, scripts get a layer variant that is tied to the events dataset;
	 * otherwise a plain script layer.
	 */
	public ScriptLayer<TransitScheduleLayer> getScriptingLayer(ScriptContext context) {
		if (this.eventsDataset != null) {
			return new EventsLoadingScriptLayer<TransitScheduleLayer>(this, this.eventsDataset, context);
		} else {
			return new ScriptLayer<TransitScheduleLayer>(this, context);
		}
	}

	public Extent getExtent() {
		return this.extent;
	}

	public float getMinTime() {
		return this.minTime;
	}

	public float getMaxTime() {
		return this.maxTime;
	}

	public JPanel getSettingsPanel() {
		return this.settingsPanel;
	}

	/**
	 * Guarded for null since it can be reached from configuration and style loading.
	 */
	private void updateSettingsPanel() {
		if (this.settingsPanel != null) {
			this.settingsPanel.updateForm();
		}
	}

	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		TransitScheduleStylesIO.storeConfiguration(config, this);
	}

	@Override
	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);
		// Styles are read before the panel, legend and view are refreshed, so all three show the
		// loaded settings.
		TransitScheduleStylesIO.loadConfiguration(config, this);
		updateSettingsPanel();
		updateLegend();
		requestRedraw();
	}

	public void saveStyle(Group style) {
		TransitScheduleStylesIO.saveStyle(style, this);
	}

	public void loadStyle(Group style) {
		// Same refresh order as loadConfiguration: settings panel, then legend, then a redraw.
		TransitScheduleStylesIO.loadStyle(style, this);
		updateSettingsPanel();
		updateLegend();
		requestRedraw();
	}

	void requestRedraw() {
		this.model.requestRedraw();
	}

	/**
	 * Writes in format version 2, which getDataReader maps back to DataReader_V2.
	 */
	public LayerDataWriter getDataWriter() {
		return new TransitScheduleLayerIO.DataWriter_V2(this);
	}

	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		// Versions 1 and 2 get their own readers; any other version falls back to the superclass
		// reader.
		if (writerVersion == 1) {
			return new TransitScheduleLayerIO.DataReader_V1(this);
		} else if (writerVersion == 2) {
			return new TransitScheduleLayerIO.DataReader_V2(this);
		}
		return super.getDataReader(writerVersion);
	}

	/**
	 * Public constants for an unspecified load and delay.
	 */
	public static final double UNSPECIFIED_LOAD = -1.0;
	public static final double UNSPECIFIED_DELAY = 0.0;

	/**
	 * In absolute mode the size scales with sizeScaleFactor and, given a target transformation, by
	 * base zoom over target zoom; otherwise it is divided by the painter's zoom level.
	 */
	static float getDisplayedSize(ViaDrawer drawer, float globalSize, float sizeScaleFactor, boolean absoluteSize) {
		float size = globalSize;
		if (absoluteSize) {
			size *= sizeScaleFactor;
			// get transformation from base to output
			ViaPainter painter = drawer.getPainter();
			// Example: global size 4, scale factor 2, base zoom 1, target zoom 0.5 gives 4 * 2 * 2
			// = 16; in relative mode size 4 at zoom level 2 gives 2.
			Transformation tt = painter.getTargetTransformation();
			if (tt != null) {

				Transformation bt = painter.getBaseTransformation();
				double factor = bt.zoom / tt.zoom;
				size *= factor;
			}
		} else {
			size /= drawer.getPainter().getZoomLevel();
		}
		return size;
	}

	/**
	 * Rebuilds all derived geometry after data arrives, in the order the constructor uses, with
	 * area creation last because it may need the schedule's facilities.
	 */
	final void dataLoaded() {
		calculateExtent();
		createConvexHull();
		createStopQuadTree();
		createAreaQuadTree();
	}

	/**
	 * Builds a chart range only from attributes that are selected in the chart colour group and
	 * still exist; settings whose UUID no longer matches an attribute are dropped.
	 */
	void updateChartRange() {
		ChartRange chartRange = new ChartRange();

		if (this.displaySettingsData.useStopAreas) {
			// In area mode only area attributes are looked up by UUID; stop mode below uses stop
			// attributes, so the chart range always matches the kind of object being drawn.
			Map<String, Attribute> map = this.stopAttributes.getAttributes().stream().filter(TransitAreaAttribute.class::isInstance).collect(Collectors.toMap(a -> a.getUUID(), a -> a));
			NumericTransitAreaAttribute[] attributes = this.displaySettingsData.chartColorGroup.attributeSettings.stream().filter(a -> a.isSelected).map(a -> map.get(a.uuid)).filter(a -> a != null).toArray(NumericTransitAreaAttribute[]::new);
			ChartRangeAccumulator accumulator = fillAccumulatorFromAttributes(attributes);
			accumulator.applyToChartRange(chartRange);
			for (Attribute a : attributes) {
				chartRange.attributes.add(a.getUUID());
			}
		} else {
			Map<String, Attribute> map = this.stopAttributes.getAttributes().stream().filter(TransitStopAttribute.class::isInstance).collect(Collectors.toMap(a -> a.getUUID(), a -> a));
			NumericTransitStopAttribute[] attributes = this.displaySettingsData.chartColorGroup.attributeSettings.stream().filter(a -> a.isSelected).map(a -> map.get(a.uuid)).filter(a -> a != null).toArray(NumericTransitStopAttribute[]::new);
			ChartRangeAccumulator accumulator = fillAccumulatorFromAttributes(attributes);
			accumulator.applyToChartRange(chartRange);
			for (Attribute a : attributes) {
				chartRange.attributes.add(a.getUUID());
			}
		}
		// The finished range, including the UUIDs of the attributes it covers, replaces the one
		// held by the display settings.
		this.displaySettingsData.setChartRange(chartRange);
	}

	public static ChartRangeAccumulator fillAccumulatorFromAttributes(NumericAttribute[] attributes) {
		// We need the absolute min/max here. Thus, we cannot just determine the
		// min/max of the min/max of each attribute but rather have to check
		// again globally. Though, we need the min/max per attribute to apply
		// the factor first to get good results.
		ChartRangeAccumulator[] accumulators = new ChartRangeAccumulator[attributes.length];
		// First pass: one accumulator per attribute fed with every listed value; the weight is
		// ignored, and the listener returns true for each value.
		for (int i = 0; i < attributes.length; i++) {
			final ChartRangeAccumulator accumulator = new ChartRangeAccumulator();
			attributes[i].listValues(new NumericValueListener() {
				@Override
				public boolean addValue(double value, double weight) {
					accumulator.accumulateValue(value);
					return true;
				}
			});
			accumulators[i] = accumulator;
		}
		double[] minValues = new double[attributes.length];
		double[] maxValues = new double[attributes.length];
		ChartRangeAccumulator globalCaccumulator = new ChartRangeAccumulator();
		// Each attribute's own min and max go into the global accumulator, and 0.75 times each is
		// kept: a range of 10 to 20 adds 10 and 20 now and 7.5 and 15 below.
		for (int i = 0; i < attributes.length; i++) {
			ChartRangeAccumulator accumulator = accumulators[i];
			ChartRange chartRange = new ChartRange();
			accumulator.applyToChartRange(chartRange);
			globalCaccumulator.accumulateValue(chartRange.minValue);
			globalCaccumulator.accumulateValue(chartRange.maxValue);
			minValues[i] = chartRange.minValue * 0.75;
			maxValues[i] = chartRange.maxValue * 0.75;
		}
		// again toss in the values minValue and maxValue multiplied by 0,75 to get some
		// sort of bars if a single value covers the whole chart range
		globalCaccumulator.accumulateValues(minValues);
		// The scaled minima and maxima widen the global range beyond any single attribute's span.
		globalCaccumulator.accumulateValues(maxValues);
		return globalCaccumulator;
	}

	/**
	 * Opens a statistics window on first use, centres it once, and shows the same window again on
	 * later clicks.
	 */
	private static class StatsAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		private final TransitScheduleLayer layer;
		private StatsWindow window = null;

		StatsAction(TransitScheduleLayer layer) {
			super("Statistics…");
			this.layer = layer;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (this.window == null) {
				this.window = new StatsWindow(this.layer);
				SwingUtils.centerFrameOnScreen(this.window);
			}
			this.window.setVisible(true);
		}
	}

	/**
	 * Inner class so it can reach the layer's settings panel, scenario and registry; it tracks the
	 * start and end of an events load.
	 */
	private class DataLoaderEventsHandler implements FirstEventHandler, FinalEventHandler {

		public void reset() {
			// not implemented
		}

		/**
		 * Shows the loading state in the settings panel, passing the first event along.
		 */
		public void handleEvent(FirstEvent firstEvent) {
			// data loading has begun
			TransitScheduleLayer.this.settingsPanel.dataLoadPanel.showLoading(firstEvent);
		}

		/**
		 * On the final event the panel is hidden and both handler references are cleared, so
		 * removeData will not try to deregister them later.
		 */
		public void handleEvent(FinalEvent finalEvent) {
			TransitScheduleLayer.this.settingsPanel.dataLoadPanel.hidePanel();
			TransitScheduleLayer.this.dataCollector = null;
			TransitScheduleLayer.this.dataLoaderHandler = null;

			// The driver and vehicle id sets are built from the scenario's transit data once
			// loading is over and registered in the model registry, where removeData will remove
			// them.
			TransitScheduleLayer.this.transitDriverIdSet = new FixedIdSet(TransitScheduleLayer.this.scenario.transit().getTransitDriverIds(), "Transit Drivers Ids", "Contains the person ids of transit drivers");
			TransitScheduleLayer.this.model.registry().register(TransitScheduleLayer.this.transitDriverIdSet);

			TransitScheduleLayer.this.transitVehiclesIdSet = new FixedIdSet(TransitScheduleLayer.this.scenario.transit().getTransitVehicleIds(), "Transit Vehicles Ids", "Contains the ids of transit vehicles");
			TransitScheduleLayer.this.model.registry().register(TransitScheduleLayer.this.transitVehiclesIdSet);
		}
	}

}
