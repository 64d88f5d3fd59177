/*
 * Draws every agent's activities on the map as glowing dots, coloured by activity type and agent
 * group, and stores that plan data in a binary format. Activities reach the scenario's agents from
 * event collectors, from the binary readers or from a reload. calcExtent then sets the spatial
 * extent and time range that display and the time-binned quadtree cache rely on. Each display call
 * fetches the quadtree for the current time and walks the visible region with a visitor that picks
 * the first matching agent group, tints a flare image and queues a shrinking bubble for activities
 * that became active since the previous frame. Configuration and style methods save the agent
 * groups with their id-set names and colour rules, and removeData undoes the registry and
 * attribute registrations made in the constructor.
 */
package com.welrania.via.layers.activities;

import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.animations.AnimationsLayer;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.TimeBinCache;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.population.MatsimPopulationDataset;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.AgentImpl;
import com.welrania.via.data.scenario.Agents;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.io.config.Param;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.activities.actions.ActivitiesLayerAction;
import com.welrania.via.layers.activities.actions.TripsRelationExporter;
import com.welrania.via.layers.activities.actions.actchains.ActChainsAction;
import com.welrania.via.layers.activities.actions.actstats.ActStatisticsAction;
import com.welrania.via.layers.vehicles.LastLegModeAttributeProvider;
import com.welrania.via.layers.vehicles.NextLegModeAttributeProvider;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendGroup;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.model.Animation;
import com.welrania.via.scripting.EventsLoadingScriptLayer;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ShortArrayMap;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;

/**
 * Besides being the activities layer, listens to the registry for IdSet changes, so agent groups
 * can drop id sets that were removed from it.
 */
public class ActivitiesLayerImpl extends AbstractLayer implements RegistryListener, ActivitiesLayer {
	@SuppressWarnings("unused")
	private static final Logger log = LogManager.getLogger(ActivitiesLayerImpl.class);
		
	/**
	 * Passed to AbstractLayer as the type name and reused as the cache's log identifier.
	 */
	public static final String LAYER_TYPE_NAME = "Agents";
	
	// instance variables
	int animationSpeed = Integer.parseInt(System.getProperty("via.activities.highlight.frames", "15"));
	
	/**
	 * Stays NaN until calcExtent finds a positioned activity with a finite start time; getMinTime
	 * returns it unchanged, so callers can see NaN when there is no data.
	 */
	private float minTime = Float.NaN;
	/**
	 * Largest finite end or start time among positioned activities; stays NaN when none is finite.
	 */
	private float maxTime = Float.NaN;
	
	/**
	 * Dot diameter in map units, recomputed on every display from the slider value and zoom level,
	 * and also read by BubbleAnimation between frames.
	 */
	float activitySize = 5;
	/**
	 * Loaded on the first display call, because loading needs the drawer's painter.
	 */
	private PImage flare = null;
	
	Network network = null;
	EventsDataset eventsDataset = null;
	MatsimPopulationDataset populationDataSet = null;
    FacilitiesDataset facilitiesDataSet = null;
	/**
	 * Collector and loader handler are kept so clearData can detach them from the events dataset;
	 * the loader handler sets both fields to null once the final event arrives.
	 */
	private AgentsDataCollector dataCollector = null;
	private DataLoaderEventsHandler dataLoaderHandler = null;
	/**
	 * Its agents hold every plan element this layer draws and writes; the constructor registers
	 * the layer with them.
	 */
	final Scenario scenario;
	
	/**
	 * Null means no data: display returns at once and the cache provider builds no tree.
	 */
	private Extent extent = null;
	/**
	 * When true, activities that became visible since the previous frame get a shrinking bubble
	 * animation.
	 */
	boolean animateActivityStart = true;

	/**
	 * Simulation time of the previous display call; it starts at -1, so on the first frame every
	 * drawn activity with a start time above -1 is animated.
	 */
	private float lastTime = -1;
	/**
	 * Holds running bubble animations; display draws them after each frame's activities.
	 */
	private final AnimationsLayer animations;
	
	/**
	 * Tinted copies of the flare keyed by ARGB colour; getTintedFlare clears the whole map once it
	 * holds more than twice nOfColors entries.
	 */
	private final HashMap<Integer, PImage> tintedFlares = new HashMap<>();

	/**
	 * An ordered list: an activity takes the first group whose id set is null or contains its
	 * agent, so a group with a null id set catches every agent not claimed by an earlier group.
	 */
	final List<AgentGroup> agentGroups = new ArrayList<>();
	
	private  final NextActAttributeProvider  nextActAttributeProvider;
	private  final LastActAttributeProvider  lastActAttributeProvider;
	private  final NextLegModeAttributeProvider  nextLegAttributeProvider;
	private  final LastLegModeAttributeProvider  lastLegAttributeProvider;
	
	private final LegsRelationProvider    legsRelationProvider;
	private final LegEndPointProvider     legEndPointProvider;
	private final LegStartPointProvider   legStartPointProvider;
	private final TripsRelationProvider   tripsRelationProvider;
	private final TripEndPointProvider    tripEndPointProvider;
	private final TripStartPointProvider  tripStartPointProvider;
	private final TripsRelationExporter   tripsRelationExporter;
	
	/**
	 * Maps simulation time bins to quadtrees of the activities overlapping each bin; a tree is
	 * rebuilt when the agents' modification count changes.
	 */
	private final TimeBinCache<VisualQuadTree<Activity>> cache;
	
	/**
	 * Sum of colour-rule mappings over all groups, kept current by calculateNOfColors; it is only
	 * used to bound the tinted-flare cache.
	 */
	private int nOfColors = 5;
	private final ActivitiesPointDataProvider activitiesDataProvider;
	/**
	 * Supplies the activity size and the load button; display reads the size from it on every
	 * frame.
	 */
	final SettingsPanel settingsPanel;

	/**
	 * Registers the point, leg and trip providers and the exporter in the model registry and adds
	 * four derived agent attributes; removeData removes exactly these, so anything added here
	 * needs a matching removal there.
	 */
	public ActivitiesLayerImpl(ViaModel model, Scenario scenario) {
		super(model, LAYER_TYPE_NAME, "Agents");
		this.scenario = scenario;
		// Done first, so the agents collection refers back to this layer before any provider is
		// built over it.
		this.scenario.agents().setLayer(this);
		this.settingsPanel = new SettingsPanel(this);
		this.animations = new AnimationsLayer(model);

		TimeBinCache.CacheDataProvider<VisualQuadTree<Activity>> cdp = new ActivityCacheProvider(this);
		// 14400 is the bin size handed to the cache; each bin gets its own quadtree, built by
		// ActivityCacheProvider.
		cache = new TimeBinCache<>(14400, cdp);
		cache.setLogIdentifier(LAYER_TYPE_NAME);
		
		// Only IdSet registry changes reach registryChanged.
		model.registry().addRegistryListener(this, IdSet.class);
		
		// The layer starts with one catch-all group with a null id set, so every agent is drawn
		// until groups are configured.
		AgentGroup defaultGroup = new AgentGroup("Default", null);
		setDefaultColors(defaultGroup.getColorRules());
		this.agentGroups.add(defaultGroup);
		// Must follow setDefaultColors so the count includes the six default mappings, which gives
		// a flare cache limit of 12.
		calculateNOfColors();
		
        activitiesDataProvider = new ActivitiesPointDataProvider(this);
        model.registry().register(activitiesDataProvider);
        
        legsRelationProvider = new LegsRelationProvider(this.scenario.agents());
        model.registry().register(legsRelationProvider);
        
        // The leg end and start point providers derive their points from the shared legs relation
        // provider, so that provider must exist first; the trip providers follow the same pattern.
        legEndPointProvider = new LegEndPointProvider(legsRelationProvider);
        model.registry().register(legEndPointProvider);
        
        legStartPointProvider = new LegStartPointProvider(legsRelationProvider);
        model.registry().register(legStartPointProvider);

        tripsRelationProvider = new TripsRelationProvider(this.scenario.agents());
        model.registry().register(tripsRelationProvider);
        
        tripEndPointProvider = new TripEndPointProvider(tripsRelationProvider);
        model.registry().register(tripEndPointProvider);
        
        tripStartPointProvider = new TripStartPointProvider(tripsRelationProvider);
        model.registry().register(tripStartPointProvider);
        
        tripsRelationExporter = new TripsRelationExporter(this.model,tripsRelationProvider);
        model.registry().register(tripsRelationExporter);
        
		BuiltinAttributesFactory builtinAttributeFactory = new BuiltinAttributesFactory();
        nextActAttributeProvider = new NextActAttributeProvider(builtinAttributeFactory,"agents:nextAct",this.scenario);
        this.scenario.agents().getAttributes().addAttribute(nextActAttributeProvider);
        
        lastActAttributeProvider = new LastActAttributeProvider(builtinAttributeFactory,"agents:lastAct",this.scenario);
        this.scenario.agents().getAttributes().addAttribute(lastActAttributeProvider);
        
        nextLegAttributeProvider = new NextLegModeAttributeProvider(builtinAttributeFactory,"agents:nextLeg",this.scenario);
        this.scenario.agents().getAttributes().addAttribute(nextLegAttributeProvider);
        
        lastLegAttributeProvider = new LastLegModeAttributeProvider(builtinAttributeFactory,"agents:lastLeg",this.scenario);
        this.scenario.agents().getAttributes().addAttribute(lastLegAttributeProvider); 

        // Builds the legend for the default group right away, so it appears before any
        // configuration is loaded.
        updateLegend();
        
        //setting up backReference to this layer
		if (this.scenario.getActivitiesLayer() == null) {
			// Only the first activities layer on a scenario becomes its back reference; removeData
			// clears it only if it still points at this layer.
			this.scenario.setActivitiesLayer(this);
		}
	}
	
	public Scenario getScenario() {
		return this.scenario;
	}

	@Override
	public void setNetwork(Network nw) {
		this.network = nw;
	}

	@Override
	public void setEventsDataSet(EventsDataset eventsDataset) {
		// The load button becomes visible as soon as an events source is attached.
		this.settingsPanel.dataLoadPanel.showLoadButton();
		this.dataCollector = new AgentsDataCollector(this);
		// Both handlers receive the dataset's events: the collector fills agent plans, while the
		// loader handler only clears the layer's references once the final event is seen.
		eventsDataset.addEventHandler(dataCollector);
		dataLoaderHandler = new DataLoaderEventsHandler(this);
		eventsDataset.addEventHandler(dataLoaderHandler);
		// Stored so the reload action and clearData can reach the same dataset later.
		this.eventsDataset = eventsDataset;
	}
	
	@Override
	public void setPopulationDataSet(MatsimPopulationDataset populationDataSet) {
		this.settingsPanel.dataLoadPanel.showLoadButton();
		this.populationDataSet = populationDataSet;
	}
	
	public void setFacilitiesDataSet(FacilitiesDataset facilitiesDataSet) {
		this.facilitiesDataSet = facilitiesDataSet;
	}
	
	@Override
	public void registryChanged(RegistryChangeEvent event) {
		idSetsChanged();
	}
	
	/**
	 * Any group whose id set is no longer in the registry is reset to a null id set, which makes
	 * it a catch-all group in displayActivity; its colours and active flag are kept.
	 */
	private void idSetsChanged() {
		// check for each agent group whether its id set is still in the registry or a removed object
		Set<IdSet> idSets = new HashSet<>(model.registry().findAll(IdSet.class));
		for (AgentGroup ag : agentGroups) {
			IdSet ids = ag.getIdSet();
			if (ids != null) {
				if (!idSets.contains(ids)) {
					ag.setIdSet(null);
				}
			}
		}
	}

	/**
	 * Puts into vqt every activity whose time span overlaps the bin from minTime to maxTime. A NaN
	 * start counts as minus infinity and a NaN end as plus infinity, so open-ended activities land
	 * in every bin they reach. Example: an activity with a NaN start and end 3600 goes into a bin
	 * from 0 to 14400 but not into one from 14400 to 28800.
	 */
	private void rebuildDisplayCache(final double minTime, final double maxTime, final VisualQuadTree<Activity> vqt) {
		// If the agents change while this loop runs, the exception is swallowed and the partly
		// filled tree is returned; the modification count captured before the rebuild then no
		// longer matches, so isCacheValid reports that entry stale.
		try {
			for (Agent ag : scenario.agents().values()) {
				for (PlanElement pe : ag.getPlanElements()) {
					if (pe instanceof Activity) {
						Activity a = (Activity) pe;
						float startTime = a.getStartTime();
						if (Float.isNaN(startTime))
							startTime = Float.NEGATIVE_INFINITY;
						float endTime = a.getEndTime();
						if (Float.isNaN(endTime))
							endTime = Float.POSITIVE_INFINITY;
						// Both bounds are inclusive, so an activity ending exactly at a bin's
						// start is still stored in that bin.
						if (startTime <= maxTime &&	endTime >= minTime) {
							vqt.put(a);
						}
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			//ignore
		}
	}
	
	/**
	 * Draws every activity active at time inside the padded visible rectangle, then runs pending
	 * bubble animations; it returns early without drawing when there is no extent or the cache
	 * yields no tree.
	 */
	@Override
	public void display(final ViaDrawer drawer, final float time) {
		if(extent == null) {
			return; // this layer contains no data
		}
		// cache.get yields null when the provider does, which happens while extent is null.
		VisualQuadTree<Activity> vqt = cache.get(time);
		if (vqt == null) {
			return;
		}
		PApplet p = drawer.getPGraphics();
		
		if (this.flare == null) {
			this.flare = drawer.getPainter().loadImage("flare32.png");
		}
		// The slider value is divided by 10 and by the zoom level; for example, a value of 50 at
		// zoom 2 gives a diameter of 2.5 map units.
		activitySize = (float)this.settingsPanel.getActivitySize() / 10F / drawer.getPainter().getZoomLevel();
		Rectangle2D r2 = drawer.getPainter().getVisibleRect();
		// The visible rectangle is grown by four dot diameters on every side, so dots whose
		// centres lie just outside the view, and bubbles up to four times as large, are still
		// drawn.
		Rectangle2D r = new Rectangle2D.Double(r2.getX() - 4 * activitySize, r2.getY() - 4 * activitySize,
				r2.getWidth() + 8 * activitySize, r2.getHeight() + 8 * activitySize);
		
		
		// Blue is only a default fill; displayActivity sets its own fill before drawing ellipses.
		p.fill(0, 0, 255);
		p.noStroke();
		// Images are centred on the activity point rather than anchored at a corner.
		p.imageMode(PConstants.CENTER);

		// check if we need to transform the agent coordinates when drawing
		CoordinateTransformation ct = null;
		// Reprojection applies only when both a base and a target CRS are set; otherwise ct stays
		// null and the visitors use raw positions.
		if (drawer.getPainter().getBaseCrs() != null &&
				drawer.getPainter().getTargetCrs() != null) {
			ct = CoordinateTransformationFactory.getTransformation(
					drawer.getPainter().getBaseCrs().getDescription(),
					drawer.getPainter().getTargetCrs().getDescription());
			// Switching to the target CRS changes the zoom level, which is why the size is
			// computed again below.
			drawer.getPainter().applyTargetCrs();
			// need to recalculate the size after the zoom level has changed
			activitySize = (float)this.settingsPanel.getActivitySize() / 10F / drawer.getPainter().getZoomLevel();
		}
		// Both branches query the same padded region; the checking visitor also tests each
		// activity against the rectangle before drawing it.
		if (r.getWidth() < (extent.maxX - extent.maxY) / 10) {
			CheckingActivityDisplayVisitor visitor =
					new CheckingActivityDisplayVisitor(drawer, ct, time, activitySize, r);
			vqt.forEachInRegion(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY() + r.getHeight(), visitor);
		} else {
			ActivityDisplayVisitor visitor =
					new ActivityDisplayVisitor(drawer, ct, time, activitySize);
			vqt.forEachInRegion(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY() + r.getHeight(), visitor);
		}

		// Animations run after the dots so the bubbles are painted on top.
		animations.display(drawer, time);
		// A redraw is requested while any animation remains, so bubbles keep shrinking even when
		// simulation time stands still.
		if (animations.getNOfAnimationObjects() > 0) {
			model.requestRedraw();
		}

		// Clears any tint left on the shared graphics before other layers draw.
		p.noTint();
		// Recorded after drawing, so displayActivity compares against the previous frame's time.
		lastTime   = time;
	}
	

	
	public JPanel getSettingsPanel() {
		return this.settingsPanel;
	}

	/**
	 * Recomputes the convex hull, the bounding box of all activities with non-NaN coordinates, and
	 * the time range; the cache provider builds its quadtrees over this box. If there are agents
	 * but none of their activities has coordinates, the box keeps its infinite starting values.
	 */
	void calcExtent() {
		createConvexHull();
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		float tmpMinTime = Float.POSITIVE_INFINITY;
		float tmpMaxTime = Float.NEGATIVE_INFINITY;
		// With no agents the extent becomes null, which turns off both drawing and caching.
		if (this.scenario.agents().size() > 0) {
			for (Agent agent : this.scenario.agents().values()) {
				for (PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof Activity) {
						Activity a = (Activity) pe;
						float x = a.posX;
						float y = a.posY;
						if (!Float.isNaN(x) && !Float.isNaN(y)) {
							minX = Math.min(x, minX);
							minY = Math.min(y, minY);
							maxX = Math.max(x, maxX);
							maxY = Math.max(y, maxY);
							// Comparisons with NaN are false, so NaN start or end times never
							// affect the range.
							if (a.getStartTime() < tmpMinTime)
								tmpMinTime = a.getStartTime();
							if (a.getEndTime() > tmpMaxTime)
								tmpMaxTime = a.getEndTime();
							// Start times can also raise the maximum, so an activity with a NaN
							// end still extends the range to its start. Example: starts 0 and 7200
							// with ends 3600 and NaN give a range from 0 to 7200.
							if (a.getStartTime() > tmpMaxTime)
								tmpMaxTime = a.getStartTime();
						}
					}
				}
			}
			this.extent = new Extent(minX, minY, maxX, maxY);
			// An infinite value means no finite time was found, and the previous minTime or
			// maxTime is kept.
			if (!Float.isInfinite(tmpMinTime))
				minTime = tmpMinTime;
			if (!Float.isInfinite(tmpMaxTime))
				maxTime = tmpMaxTime;
		} else {
			this.extent = null;
		}
	}
	
	/**
	 * Feeds every activity with a position into a ConvexHull and stores the hull's vertices in
	 * convexHullPoints, in the iterator's order.
	 */
	private void createConvexHull() {
		ConvexHull convexHull = new ConvexHull();
		if (this.scenario.agents().size() > 0) {
			for (Agent agent : this.scenario.agents().values()) {
				for (PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof Activity) {
						Activity a = (Activity) pe;
						float x = a.posX;
						float y = a.posY;
						if (!Float.isNaN(x) && !Float.isNaN(y)) {
							convexHull.addPoint(x, y);
						}
					}
				}
			}
		}
		ConvexHull.PointIterator pti = convexHull.getHull();
		// Sized from pointsCount so the iterator fills each slot exactly once.
		convexHullPoints = new Point2D[pti.pointsCount()];
		int i = 0;
		while (pti.hasNext()) {
			// next() advances to the next vertex; x() and y() then return its coordinates.
			pti.next();
			convexHullPoints[i] = new Point2D.Double(pti.x(), pti.y());
			i++;
		}
	}
	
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

	/**
	 * Adds up the mapping counts of all groups; it must run after any change to groups or their
	 * rules, so getTintedFlare's cache limit tracks the number of possible colours.
	 */
	void calculateNOfColors() {
		int count = 0;
		for (AgentGroup group : this.agentGroups) {
			count += group.getColorRules().getMappings().size();
		}
		this.nOfColors = count;
	}

	/**
	 * Returns three built-in actions followed by one wrapper for each ActivitiesLayerAction found
	 * in the registry at call time; an action registered later appears only on a later call.
	 */
	public Action[] getLayerActions() {
		Action reloadAction = new AbstractAction("Reload\u2026") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				// Without an events dataset there is nothing to replay, so the reload stops with
				// an error message.
				if (ActivitiesLayerImpl.this.eventsDataset == null) {
					JOptionPane.showMessageDialog(settingsPanel, "Data can not be reloaded, because the original events file is no longer known.", "Reload Activities Data", JOptionPane.ERROR_MESSAGE);
				} else {
					int i = JOptionPane.showOptionDialog(settingsPanel, "Are you sure you want to reload the data? This step cannot be undone.",
							"Reload Activities Data", JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE, null, new String[]{"Cancel", "OK"}, "Cancel");
					// Index 1 is "OK" in the options array; Cancel at index 0, or closing the
					// dialog (which returns -1), leaves the data untouched.
					if (i == 1) {
						// Detaches the current handlers and empties every agent's plan elements
						// before collection starts again.
						clearData();
						// Raises the modification count, so every cached quadtree fails
						// isCacheValid and is rebuilt.
						ActivitiesLayerImpl.this.scenario.agents().modified();
						// A fresh collector is attached so the next pass over the events refills
						// the plans.
						ActivitiesLayerImpl.this.eventsDataset.addEventHandler(new AgentsDataCollector(ActivitiesLayerImpl.this));
						ActivitiesLayerImpl.this.settingsPanel.dataLoadPanel.showLoadButton();
					}
				}
			}
		};

		Action actStats = new ActStatisticsAction(model);

		Action chainAction = new ActChainsAction(model);

		Collection<? extends ActivitiesLayerAction> registeredActions =
				model.registry().findAll(ActivitiesLayerAction.class);
		// Three fixed slots plus the registered actions; idx starts at 3 so the wrappers follow
		// the fixed ones.
		Action[] actions = new Action[3 + registeredActions.size()];
		actions[0] = reloadAction;
		actions[1] = actStats;
		actions[2] = chainAction;
		int idx = 3;
		for (ActivitiesLayerAction a : registeredActions) {
			actions[idx++] = new LayerActionWrapper(a, this);
		}
		return actions;
	}

	public ScriptLayer<ActivitiesLayerImpl> getScriptingLayer(ScriptContext context) {
		return new ActivitiesScriptLayer(this, context);
	}

	/**
	 * Script-facing view of the layer, given the events dataset the base class needs for loading;
	 * its getters and setters go straight to the size slider and to animationSpeed.
	 */
	public static class ActivitiesScriptLayer extends EventsLoadingScriptLayer<ActivitiesLayerImpl> {
		ActivitiesScriptLayer(ActivitiesLayerImpl layer, ScriptContext context) {
			super(layer, layer.eventsDataset, context);
		}

		public int getSize() {
			return getLayer().settingsPanel.activitySizeSlider.getValue();
		}

		/**
		 * Changing the slider value changes the size read on the next display call.
		 */
		public void setSize(int size) {
			getLayer().settingsPanel.activitySizeSlider.setValue(size);
		}

		public int getHighlightAnimationFrames() {
			return getLayer().animationSpeed;
		}

		/**
		 * Affects only bubbles created after the change; running animations keep the frame count
		 * they were given.
		 */
		public void setHighlightAnimationFrames(int frames) {
			getLayer().animationSpeed = frames;
		}
	}
	
	/**
	 * Returns a flare tinted with argb, creating and caching it on first use. A miss that finds
	 * more than 2 * nOfColors cached images clears the whole map first. Example: with six mappings
	 * nOfColors is 6, so the map grows to 13 images and the fourteenth distinct colour clears it
	 * before being added.
	 */
	private PImage getTintedFlare(int argb) {
		PImage img = this.tintedFlares.get(argb);
		if (img == null) {
			if (this.tintedFlares.size() > 2 * this.nOfColors) {
				this.tintedFlares.clear();
			}
			// Needs flare to be loaded, which display does before any visitor runs.
			img = ViaPainter.tintImage(this.flare, argb);
			this.tintedFlares.put(argb, img);
		}
		return img;
	}

	/**
	 * Rebuilds this layer's legend from scratch: one legend group per active agent group, with a
	 * dot icon for each colour mapping; inactive groups are left out.
	 */
	public void updateLegend() {
		ViaLegend legend = model.getLegend();
		legend.removeAll(this);

		int activeCount = 0;
		for (AgentGroup group : this.agentGroups) {
			if (group.isActive()) {
				activeCount++;
			}
		}
		
		for (AgentGroup group : this.agentGroups) {
			if (group.isActive()) {
				// A single active group is labelled "Activities" instead of its own name.
				String groupName = (activeCount == 1) ? "Activities" : group.getName();
				ViaLegendGroup legendGroup = legend.addGroup(this, "activities." + group.getName(), null, groupName);
				for (DiscreteColorMapping.Entry e : group.getColorRules().getMappings()) {
					// Keys combine group name and mapping value, so two groups can use the same
					// value without clashing.
					String key = "activities." + group.getName() + "." + e.value;
					// Copied into a local so the icon-drawing lambda captures a plain int.
					int color = e.argb;
					Icon icon = IconCreator.createIcon(16, 16, g -> {
						g.setColor(ColorUtils.int2color(color));
						g.fillOval(4, 4, 8, 8);
					});
					legendGroup.addEntry(this, key, icon, e.value);
				}
			}
		}
	}

	@Override
	public LayerDataWriter getDataWriter() {
		return new DataWriter_V4(this);
	}

	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		// Each stored format version gets its matching reader; any other version falls back to the
		// base class.
		if (writerVersion == 1) {
			return new DataReader_V1(this);
		} else if (writerVersion == 2) {
			return new DataReader_V2(this);
		} else if (writerVersion == 3) {
			return new DataReader_V3(this);
		} else if (writerVersion == 4) {
			return new DataReader_V4(this);
		}
		return super.getDataReader(writerVersion);
	}

	/**
	 * Writes the size, the animation flag and one subgroup per agent group, named after the group;
	 * an id set is stored by name only and looked up again in the registry on load.
	 */
	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		config.addParam("size", Integer.toString(this.settingsPanel.getActivitySize()));
		config.addParam("animateStart", Boolean.toString(this.animateActivityStart));
		Group cfg = config.addGroup("agentGroups");
		for (AgentGroup group : this.agentGroups) {
			Group g = cfg.addGroup(group.getName());
			IdSet idSet = group.getIdSet();
			if (idSet != null) {
				// Omitted when the group has no id set, which loading reads back as a catch-all
				// group.
				g.addParam("idSetName", idSet.getName());
			}
			g.addParam("isActive", Boolean.toString(group.isActive()));
			g.addParam("colorType", "ColorRules");
			Group colors = g.addGroup("colors");
			ConfigUtils.storeColorRules(colors, group.getColorRules());
		}
	}

	/**
	 * Replaces all agent groups with those stored in config. The groups are cleared first, so a
	 * config without both agentGroups and colors leaves the layer with no groups, and
	 * displayActivity then draws nothing.
	 */
	@Override
	public void loadConfiguration(Group config) {
		this.agentGroups.clear();
		super.loadConfiguration(config);
		// Integer.parseInt throws NumberFormatException if the stored size is not an integer.
		this.settingsPanel.setActivitySize(Integer.parseInt(config.getParamValue("size")));
		this.animateActivityStart = Boolean.parseBoolean(config.getParamValue("animateStart"));
		
		Group agentGroups = (Group) config.get("agentGroups");
		if (agentGroups != null) {
			for (Element e : agentGroups.getAllElements()) {
				Group g = (Group) e;
				String groupName = g.name;
				String idSetName = g.getParamValue("idSetName");
				boolean isActive = Boolean.parseBoolean(g.getParamValue("isActive"));
				Group colors = (Group) g.get("colors");
				
				IdSet idSet = null;
				// A name with no match in the registry leaves idSet null, so the restored group
				// becomes a catch-all.
				if (idSetName != null) {
					// When names repeat, the first id set with an equal name wins.
					for (IdSet ids : model.registry().findAll(IdSet.class)) {
						if (idSetName.equals(ids.getName())) {
							idSet = ids;
							break;
						}
					}
				}
				AgentGroup group = new AgentGroup(groupName, idSet);
				group.setActive(isActive);
				ConfigUtils.loadColorRules(colors, group.getColorRules());

				this.agentGroups.add(group);
			}
		} else {
			// fall back to a plain colors group
			Group colors = (Group) config.get("colors");
			// Older configs store one flat colors group whose params are pattern-to-ARGB pairs;
			// these become a single Default group with no id set.
			if (colors != null) {
				AgentGroup agentGroup = new AgentGroup("Default", null);
				this.agentGroups.add(agentGroup);
				for (Element e : colors.getAllElements()) {
					Param p = (Param) e;
					agentGroup.getColorRules().addMapping(p.name, Integer.parseInt(p.value));
				}
			}
		}
		
		// Recounts colours and rebuilds the legend and the settings panel after the groups
		// changed.
		calculateNOfColors();
		updateLegend();
		settingsPanel.updateGui();
	}

	/**
	 * Writes the same structure as storeConfiguration, without the base layer settings.
	 */
	public void saveStyle(Group style) {
		style.addParam("size", Integer.toString(this.settingsPanel.getActivitySize()));
		style.addParam("animateStart", Boolean.toString(this.animateActivityStart));
		Group cfg = style.addGroup("agentGroups");
		for (AgentGroup group : this.agentGroups) {
			Group g = cfg.addGroup(group.getName());
			IdSet idSet = group.getIdSet();
			if (idSet != null) {
				g.addParam("idSetName", idSet.getName());
			}
			g.addParam("isActive", Boolean.toString(group.isActive()));
			g.addParam("colorType", "ColorRules");
			Group colors = g.addGroup("colors");
			ConfigUtils.storeColorRules(colors, group.getColorRules());
		}
	}

	/**
	 * Mirrors loadConfiguration, but keeps the current groups when the style has no agentGroups
	 * section and has no flat-colours fallback.
	 */
	public void loadStyle(Group style) {
		this.settingsPanel.setActivitySize(Integer.parseInt(style.getParamValue("size")));
		this.animateActivityStart = Boolean.parseBoolean(style.getParamValue("animateStart"));
		
		Group agentGroups = (Group) style.get("agentGroups");
		if (agentGroups != null) {
			this.agentGroups.clear();
			for (Element e : agentGroups.getAllElements()) {
				Group g = (Group) e;
				String groupName = g.name;
				String idSetName = g.getParamValue("idSetName");
				boolean isActive = Boolean.parseBoolean(g.getParamValue("isActive"));
				Group colors = (Group) g.get("colors");
				
				IdSet idSet = null;
				if (idSetName != null) {
					for (IdSet ids : model.registry().findAll(IdSet.class)) {
						if (idSetName.equals(ids.getName())) {
							idSet = ids;
							break;
						}
					}
				}
				AgentGroup group = new AgentGroup(groupName, idSet);
				group.setActive(isActive);
				ConfigUtils.loadColorRules(colors, group.getColorRules());

				this.agentGroups.add(group);
			}
		}
		
		calculateNOfColors();
		settingsPanel.updateGui();
	}

	/**
	 * Detaches both event handlers when an events dataset is set, then empties every agent's plan
	 * elements; the agents themselves stay in the scenario.
	 */
	private void clearData() {
		if (this.eventsDataset != null) {
			this.eventsDataset.removeEventHandler(this.dataCollector);
			this.eventsDataset.removeEventHandler(this.dataLoaderHandler);
		}
		for (Agent agent : this.scenario.agents().values()) {
			((AgentImpl) agent).clearPlanElements();
		}
	}

	/**
	 * Removes plan data, every provider and attribute added in the constructor, the settings panel
	 * and the registry listener, so the layer leaves no registrations behind.
	 */
	@Override
	public void removeData() {
		super.removeData();
		clearData();
		model.registry().remove(this.activitiesDataProvider);
		model.registry().remove(this.legsRelationProvider);
		model.registry().remove(this.legEndPointProvider);
		model.registry().remove(this.legStartPointProvider);
		model.registry().remove(this.tripsRelationProvider);
		model.registry().remove(this.tripEndPointProvider);
		model.registry().remove(this.tripStartPointProvider);
		model.registry().remove(this.tripsRelationExporter);

		this.scenario.agents().getAttributes().removeAttribute(this.lastActAttributeProvider);
		this.scenario.agents().getAttributes().removeAttribute(this.nextActAttributeProvider);
		this.scenario.agents().getAttributes().removeAttribute(this.lastLegAttributeProvider);
		this.scenario.agents().getAttributes().removeAttribute(this.nextLegAttributeProvider);
		
		if (this.settingsPanel != null) {
			this.settingsPanel.dispose();
		}
		
		//eraseBackReference
		if (this.scenario.getActivitiesLayer() == this) {
			// Cleared only when the scenario still points at this layer, so another layer's back
			// reference is left alone.
			this.scenario.setActivitiesLayer(null);
		}

    	model.registry().removeRegistryListener(this, IdSet.class);
	}

	/**
	 * Version 1 format: the agent count, then for each agent its id and its activities, each
	 * written as x, y, type string, start and end; legs are not written.
	 */
	private static class DataWriter_V1 implements LayerDataWriter {
		private final ActivitiesLayerImpl layer;

		public DataWriter_V1(ActivitiesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 1;
		}
		
		@Override
		public Map<String, Dataset> getDataDependencies() {
			// The layer's data depends on no other dataset.
			return null;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			final int nOfAgents = this.layer.scenario.agents().size();
			stream.writeInt(nOfAgents);
			for (Agent agent : this.layer.scenario.agents().values()) {
				stream.writeUTF(agent.getId().toString());
				List<Activity> activities = new ArrayList<>();
				for (PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof Activity) {
						activities.add((Activity) pe);
					}
				}
				stream.writeInt(activities.size());
				for (Activity activity : activities) {
					stream.writeFloat(activity.posX);
					stream.writeFloat(activity.posY);
					stream.writeUTF(activity.getActivityType());
					stream.writeFloat(activity.getStartTime());
					stream.writeFloat(activity.getEndTime());
				}
			}
		}
		
	}

	/**
	 * Version 2 adds a leading table of activity types (a short count, then the strings) and
	 * writes each activity's type as a short index into that table.
	 */
	private static class DataWriter_V2 implements LayerDataWriter {
		private final ActivitiesLayerImpl layer;

		public DataWriter_V2(ActivitiesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 2;
		}
		
		@Override
		public Map<String, Dataset> getDataDependencies() {
			return null;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			// collect activity types for index
			Set<String> actsSet = new HashSet<>();
			for (Agent agent : this.layer.scenario.agents().values()) {
				for (PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof Activity) {
						Activity activity = (Activity) pe;
						actsSet.add(activity.getActivityType());
					}
				}
			}
			// Index order is the set's iteration order; readers resolve indices by array position,
			// so only the written table matters.
			String[] actsArray = actsSet.toArray(new String[0]);
			stream.writeShort(actsArray.length);
			HashMap<String, Integer> actsIndexes = new HashMap<>();
			int index = 0;
			for (String act : actsArray) {
				stream.writeUTF(act);
				actsIndexes.put(act, index);
				index++;
			}
			// write actual data
			stream.writeInt(this.layer.scenario.agents().size());
			for (Agent agent : this.layer.scenario.agents().values()) {
				stream.writeUTF(agent.getId().toString());
				List<Activity> activities = new ArrayList<>();
				for (PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof Activity) {
						Activity activity = (Activity) pe;
						activities.add(activity);
					}
				}
				stream.writeInt(activities.size());
				for (Activity activity : activities) {
					stream.writeFloat(activity.posX);
					stream.writeFloat(activity.posY);
					stream.writeShort(actsIndexes.get(activity.getActivityType()));
					stream.writeFloat(activity.getStartTime());
					stream.writeFloat(activity.getEndTime());
				}
			}
		}
		
	}

	/**
	 * Version 3 is version 2 plus progress reporting and, after each activity, a boolean flag
	 * followed by the facility id when one is present.
	 */
	private static class DataWriter_V3 implements LayerDataWriter {
		private final ActivitiesLayerImpl layer;

		public DataWriter_V3(ActivitiesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 3;
		}
		
		@Override
		public Map<String, Dataset> getDataDependencies() {
			return null;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			// collect activity types for index
			Set<String> actsSet = new HashSet<>();
			for (Agent agent : this.layer.scenario.agents().values()) {
				for (PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof Activity) {
						Activity activity = (Activity) pe;
						actsSet.add(activity.getActivityType());
					}
				}
			}
			String[] actsArray = actsSet.toArray(new String[0]);
			stream.writeShort(actsArray.length);
			HashMap<String, Integer> actsIndexes = new HashMap<>();
			int index = 0;
			for (String act : actsArray) {
				stream.writeUTF(act);
				actsIndexes.put(act, index);
				index++;
			}
			// write actual data
			int cnt = 0;
			final int nOfAgents = this.layer.scenario.agents().size();
			stream.writeInt(nOfAgents);
			for (Agent agent : this.layer.scenario.agents().values()) {
				// Progress is reported before each agent, counting from 0 to nOfAgents - 1.
				if (progress != null) progress.statusUpdate(cnt++, nOfAgents);
				stream.writeUTF(agent.getId().toString());
				List<Activity> activities = new ArrayList<>();
				for (PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof Activity) {
						Activity activity = (Activity) pe;
						activities.add(activity);
					}
				}
				stream.writeInt(activities.size());
				for (Activity activity : activities) {
					stream.writeFloat(activity.posX);
					stream.writeFloat(activity.posY);
					stream.writeShort(actsIndexes.get(activity.getActivityType()));
					stream.writeFloat(activity.getStartTime());
					stream.writeFloat(activity.getEndTime());
					if (activity.getFacilityId() != null) {
						stream.writeBoolean(true);
						stream.writeUTF(activity.getFacilityId().toString());
					} else {
						stream.writeBoolean(false);
					}
				}
			}
		}

	}

	/**
	 * Version 4 writes full plans, legs included, as sections tagged "AT" for activity types, "LM"
	 * for leg modes, "VI" for vehicle ids and "AD" for agent data, followed by a closing "EOD";
	 * plan elements refer to the tables by index.
	 */
	private static class DataWriter_V4 implements LayerDataWriter {
		
		private final ActivitiesLayerImpl layer;

		public DataWriter_V4(ActivitiesLayerImpl layer) {
			this.layer = layer;
		}
		
		@Override
		public long getVersion() {
			return 4;
		}
		
		@Override
		public Map<String, Dataset> getDataDependencies() {
			return null;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			// A single pass collects the distinct activity types, leg modes and vehicle id
			// strings, together with the agent ids.
			Set<String> actTypes = new HashSet<>();
			Set<String> legModes = new HashSet<>();
			Set<String> vehicleIds = new HashSet<>();
			
			List<Id> agentIds = new ArrayList<>(layer.scenario.agents().size());
			
			for (Agent agent : layer.scenario.agents().values()) {
				agentIds.add(agent.getId());
				for (PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof Activity) {
						Activity activity = (Activity) pe;
						actTypes.add(activity.getActivityType());
					}
					if (pe instanceof Leg) {
						Leg leg = (Leg) pe;
						legModes.add(leg.getLegMode());
						for (Leg.VehicleUsage vu : leg.getVehicleUsages()) {
							vehicleIds.add(vu.getVehicleId().toString());
						}
					}
				}
			}
			
			// write the agents ordered by id
			Collections.sort(agentIds);
			
			stream.writeUTF("AT");
			
			String[] actsArray = actTypes.toArray(new String[0]);
			// Type and mode counts are written as shorts and the vehicle count as an int; readers
			// must use the same widths.
			stream.writeShort(actsArray.length);
			// Maps each string to a short index equal to its position in the written array.
			Object2ShortArrayMap actTypeMap = new Object2ShortArrayMap();
			short sIndex = 0;
			for (String act : actsArray) {
				stream.writeUTF(act);
				actTypeMap.put(act, sIndex);
				sIndex++;
			}

			stream.writeUTF("LM");

			String[] legmodesArray = legModes.toArray(new String[0]);
			stream.writeShort(legmodesArray.length);
			Object2ShortArrayMap legModeMap = new Object2ShortArrayMap();
			
			sIndex = 0;
			for (String legmode : legmodesArray) {
				stream.writeUTF(legmode);
				legModeMap.put(legmode, sIndex);
				sIndex++;
			}

			stream.writeUTF("VI");
			String[] vehiclesArray = vehicleIds.toArray(new String[0]);
			stream.writeInt(vehiclesArray.length);
			Object2IntMap<String> vehicleIndices = new Object2IntOpenHashMap<>();
			int index = 0;
			for (String vehicleId : vehiclesArray) {
				stream.writeUTF(vehicleId);
				vehicleIndices.put(vehicleId, index);
				index++;
			}

			stream.writeUTF("AD");
			int cnt = 0;
			final int nOfAgents = this.layer.scenario.agents().size();
			stream.writeInt(nOfAgents);
			for (Id agentId: agentIds) {
				Agent agent = this.layer.scenario.agents().get(agentId);
				if (progress != null) progress.statusUpdate(cnt++, nOfAgents);
				stream.writeUTF(agent.getId().toString());
				
				Collection<PlanElement> planElements = agent.getPlanElements();
				// The count covers all plan elements, including those written only as 'X', so
				// readers must consume exactly this many tags.
				stream.writeInt(planElements.size());
				for (PlanElement pe: planElements) {
					if (pe instanceof Activity) {
						// writeChar writes two bytes; the reader reads the tag back with readChar.
						stream.writeChar('A');
						Activity a = (Activity)pe;
						// Activity fields here are written as start, end, x, y, type and facility,
						// whereas the earlier versions begin with x and y.
						stream.writeFloat(a.getStartTime());
						stream.writeFloat(a.getEndTime());
						stream.writeFloat(a.getX());
						stream.writeFloat(a.getY());
						short actTypeIndex = actTypeMap.getShort(a.getActivityType());
						stream.writeShort(actTypeIndex);
						if (a.getFacilityId() != null) {
							stream.writeBoolean(true);
							stream.writeUTF(a.getFacilityId().toString());
						}
						else {
							stream.writeBoolean(false);
						}
					}
					else if (pe instanceof Leg) {
						stream.writeChar('L');
						Leg l = (Leg)pe;
						stream.writeFloat(l.getStartTime());
						stream.writeFloat(l.getEndTime());
						
						short legModeIndex =  legModeMap.getShort(l.getLegMode()); 
						stream.writeShort(legModeIndex);
						
						// Each vehicle usage is written as start, end and an int index into the VI
						// table.
						int vehUsageCount = l.getVehicleUsages().size();
						stream.writeInt(vehUsageCount);
						for (Leg.VehicleUsage vu: l.getVehicleUsages()) {
							stream.writeFloat(vu.getStartTime());
							stream.writeFloat(vu.getEndTime());
							int vehicleIdIndex = vehicleIndices.getInt(vu.getVehicleId().toString());
							stream.writeInt(vehicleIdIndex);
						}
					}
					else {
						// Any other plan element type becomes a placeholder tag with no payload.
						stream.writeChar('X');
					}
				}
			}
			// End marker that stops the reader's section loop.
			stream.writeUTF("EOD");
			stream.flush();
		}
	}

	/**
	 * Reads version 1: for each agent id it gets or creates the agent and appends its activities;
	 * calcExtent runs once at the end.
	 */
	private static class DataReader_V1 implements LayerDataReader {
		private final ActivitiesLayerImpl layer;

		public DataReader_V1(ActivitiesLayerImpl layer) {
			this.layer = layer;
		}
		
		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			int nOfAgents = stream.readInt();
			for (int i = 0; i < nOfAgents; i++) {
				if (progress != null) progress.statusUpdate(i, nOfAgents);
				// IdCache and StringCache let repeated ids and type strings share instances.
				Id agentId = IdCache.get(stream.readUTF());
				int nOfActivities = stream.readInt();
				AgentImpl agent = this.layer.scenario.agents().getOrCreate(agentId);
				for (int j = 0; j < nOfActivities; j++) {
					float x = stream.readFloat();
					float y = stream.readFloat();
					String actType = StringCache.get(stream.readUTF());
					float startTime = stream.readFloat();
					float endTime = stream.readFloat();
					Activity activity = new Activity(agent, startTime, endTime, actType, x, y);
					agent.addActivity(activity);
				}
			}
			this.layer.calcExtent();
		}
		
	}

	/**
	 * Reads version 2 by loading the activity-type table first, then resolving each activity's
	 * short index against it.
	 */
	private static class DataReader_V2 implements LayerDataReader {
		private final ActivitiesLayerImpl layer;

		public DataReader_V2(ActivitiesLayerImpl layer) {
			this.layer = layer;
		}
		
		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			int nOfActTypes = stream.readShort();
			String[] actTypes = new String[nOfActTypes];
			for (int i = 0; i < nOfActTypes; i++) {
				actTypes[i] = StringCache.get(stream.readUTF());
			}
			int nOfAgents = stream.readInt();
			for (int i = 0; i < nOfAgents; i++) {
				if (progress != null) progress.statusUpdate(i, nOfAgents);
				Id agentId = IdCache.get(stream.readUTF());
				int nOfActivities = stream.readInt();
				AgentImpl agent = this.layer.scenario.agents().getOrCreate(agentId);
				for (int j = 0; j < nOfActivities; j++) {
					float x = stream.readFloat();
					float y = stream.readFloat();
					// An index outside the table throws ArrayIndexOutOfBoundsException.
					String actType = actTypes[stream.readShort()];
					float startTime = stream.readFloat();
					float endTime = stream.readFloat();
					Activity activity = new Activity(agent, startTime, endTime, actType, x, y);
					agent.addActivity(activity);
				}
			}
			this.layer.calcExtent();
		}
		
	}

	/**
	 * Reads version 3: like version 2, with an optional facility id after each activity, present
	 * when its flag is true.
	 */
	private static class DataReader_V3 implements LayerDataReader {
		private final ActivitiesLayerImpl layer;

		public DataReader_V3(ActivitiesLayerImpl layer) {
			this.layer = layer;
		}
		
		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			int nOfActTypes = stream.readShort();
			String[] actTypes = new String[nOfActTypes];
			for (int i = 0; i < nOfActTypes; i++) {
				actTypes[i] = StringCache.get(stream.readUTF());
			}
			int nOfAgents = stream.readInt();
			for (int i = 0; i < nOfAgents; i++) {
				if (progress != null) progress.statusUpdate(i, nOfAgents);
				Id agentId = IdCache.get(stream.readUTF());
				int nOfActivities = stream.readInt();
				AgentImpl agent = this.layer.scenario.agents().getOrCreate(agentId);
				for (int j = 0; j < nOfActivities; j++) {
					float x = stream.readFloat();
					float y = stream.readFloat();
					String actType = actTypes[stream.readShort()];
					float startTime = stream.readFloat();
					float endTime = stream.readFloat();
					Activity activity = new Activity(agent, startTime, endTime, actType, x, y);
					if (stream.readBoolean()) {
						activity.setFacilityId(IdCache.get(stream.readUTF()));
					}
					agent.addActivity(activity);
				}
			}
			this.layer.calcExtent();
		}
		
	}
	
	/**
	 * Reads version 4 section by section; the tables loaded from AT, LM and VI are kept in fields
	 * and looked up by index while AD is read.
	 */
	private static class DataReader_V4 implements LayerDataReader {
		
		private final ActivitiesLayerImpl layer;
		
		/**
		 * Null until the matching section has been read; the AD section dereferences them, so AT,
		 * LM and VI must come before AD, which is the order the writer uses.
		 */
		private String []actTypes;
		private String []legModes;
		private Id []vehicleIndices;

		public DataReader_V4(ActivitiesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			// Loops over section tags until "EOD"; extent and time range are recomputed only after
			// all sections have been read.
			String part;
			do {
				part = stream.readUTF();
				if ("AT".equals(part)) {
					loadActivityTypes(stream);
				}
				if ("LM".equals(part)) {
					loadLegModes(stream);
				}
				if ("VI".equals(part)) {
					loadVehicleIndices(stream);
				}
				if ("AD".equals(part)) {
					loadAgentData(stream, progress);
				}
			} while (!"EOD".equals(part));

			layer.calcExtent();
		}
		
		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
		}

		private void loadActivityTypes(DataInputStream stream) throws IOException {
			int count = stream.readShort();
			String []actTypes = new String[count];
			for (int i = 0; i < count; i++) {
				actTypes[i] = stream.readUTF();
			}
			this.actTypes = actTypes;
		}

		private void loadLegModes(DataInputStream stream) throws IOException {
			int count = stream.readShort();
			String []legModes = new String[count];
			for (int i = 0; i < count; i++) {
				legModes[i] = stream.readUTF();
			}
			this.legModes = legModes;
		}

		private void loadVehicleIndices(DataInputStream stream) throws IOException {
			int count = stream.readInt();
			Id []vehicleIndices = new Id[count];
			for (int i = 0; i < count; i++) {
				// Vehicle ids go through IdCache so legs share Id instances.
				vehicleIndices [i] = IdCache.get(Id.create(stream.readUTF()));
			}
			this.vehicleIndices = vehicleIndices ;
		}

		/**
		 * Reads each agent's plan elements in written order; activities and legs are appended to
		 * the same agent, and vehicle usages attach to the leg just added.
		 */
		private void loadAgentData(DataInputStream stream, ProgressObserver progress) throws IOException {
			Agents agents = layer.scenario.agents();
			int nOfAgents = stream.readInt();
			for (int i = 0; i < nOfAgents; i++) {
				if (progress != null) {
					progress.statusUpdate(i, nOfAgents);
				}
				Id agentId = IdCache.get(Id.create(stream.readUTF()));
				AgentImpl agent = agents.getOrCreate(agentId);
				int planElementsCount = stream.readInt();
				for (int pe = 0; pe < planElementsCount; pe++) {
					char type = stream.readChar();
					// An 'A' payload holds start, end, x, y, type index, a facility flag and the
					// optional facility id.
					if ('A' == type) {
						//handle Activity
						float startTime = stream.readFloat();
						float endTime = stream.readFloat();
						float x = stream.readFloat();
						float y = stream.readFloat();
						short actTypeIndex = stream.readShort();
						Activity activity = new Activity(agent, startTime, endTime, this.actTypes[actTypeIndex], x, y);
						if (stream.readBoolean()) {
							Id facilityId = IdCache.get(Id.create(stream.readUTF()));
							activity.setFacilityId(facilityId);
						}
						agent.addActivity(activity);
					}
					else if ('L' == type) {
						//handle Leg
						float startTime = stream.readFloat();
						float endTime = stream.readFloat();
						short legModeIndex = stream.readShort();
						// The leg is added to the agent before its vehicle usages are read; the
						// usages are then attached to the same object.
						Leg leg = new Leg(startTime, endTime, this.legModes [legModeIndex]);
						agent.addLeg(leg);

						int vehUsageCount = stream.readInt();
						for (int vu = 0; vu < vehUsageCount; vu++) {
							float vuStartTime = stream.readFloat();
							float vuEndTime = stream.readFloat();
							int  vuVehicleIndex = stream.readInt();
							leg.addVehicleUsage(vuStartTime, vuEndTime, this.vehicleIndices [vuVehicleIndex]);
						}
					}
					else if ('X' == type) {
						//do nothing
					}
					else {
						// An unknown tag is logged, and no payload is consumed for it.
						log.error("unsupported Plan Element type: " + type);
					}
				}
			}
		}
	}

	
	/**
	 * A bubble drawn at a fixed point that shrinks from four times to one times activitySize over
	 * nOfFrames frames.
	 */
	private class BubbleAnimation extends Animation {
		private final int nOfFrames;
		private final int color;
		private final float x;
		private final float y;

		public BubbleAnimation(final int nOfFrames, final int color, final float x, final float y) {
			this.nOfFrames = nOfFrames;
			this.color = color;
			this.x = x;
			this.y = y;
		}

		protected boolean draw(final ViaDrawer drawer, final int frame) {
			// Example with nOfFrames 15: frame 0 gives f = 4 and frame 15 gives f = 1.
			float f = (float) frame / this.nOfFrames;	// the relative frame number
			f = 4 - 3 * f;	// the current scale factor, decreasing from 4.0 to 1.0
			// Uses the same two drawing paths as displayActivity: a tinted flare image when
			// caching is allowed, otherwise a translucent ellipse with alpha 75.
			if (drawer.getPainter().getAllowCaching()) {
				drawer.getPGraphics().image(ActivitiesLayerImpl.this.getTintedFlare(this.color), this.x, this.y, ActivitiesLayerImpl.this.activitySize * f, ActivitiesLayerImpl.this.activitySize * f);
			} else {
				drawer.getPGraphics().fill(this.color, 75);
				drawer.getPGraphics().ellipse(this.x, this.y, ActivitiesLayerImpl.this.activitySize * f, ActivitiesLayerImpl.this.activitySize * f);
			}
			// Returns true while frames remain; at frame nOfFrames the final size is drawn and
			// false is returned.
			return frame < this.nOfFrames;
		}

	}
	
	/**
	 * Gives the quadtree each activity's untransformed posX and posY.
	 */
	private static class ActivityAdaptor implements VisualQuadTree.ObjectAdaptor<Activity> {
		@Override
		public double getX(Activity a) { return a.posX; }
		@Override
		public double getY(Activity a) { return a.posY; }
	}

	/**
	 * Abstract version of the Activity display visitor. Different versions exist:
	 * a checking version, that checks if an activity is within the visible part of
	 * the map, and an unchecked version that assumes all activities will be displayed.
	 */
	private abstract class AbstractActivityDisplayVisitor implements VisualQuadTree.Visitor<Activity> {
		protected final ViaDrawer drawer;
		protected final float time;
		private final float activitySize;
		/**
		 * Counts activities that passed the visitor's test; displayActivity may still draw nothing
		 * for them when the matching group is inactive or no group matches.
		 */
		public int cnt = 0;
		private final CoordinateTransformation ct;
		/**
		 * One Coordinate is reused for every reprojection by this visitor, which avoids an
		 * allocation per activity.
		 */
		private final Coordinate coordinate = new Coordinate(0, 0);

		AbstractActivityDisplayVisitor(final ViaDrawer drawer,
				final CoordinateTransformation ct,
				final float time,
				final float activitySize) {
			this.drawer = drawer;
			this.ct = ct;
			this.time = time;
			this.activitySize = activitySize;
		}

		@Override
		public abstract void visit(final Activity activity);

		/**
		 * Takes the colour from the first matching group's rules by activity type, reprojects the
		 * point when ct is set and draws it; groups are scanned in list order.
		 */
		final void displayActivity(final Activity activity) {
			AgentGroup useGroup = null;
			for (AgentGroup group : agentGroups) {
				IdSet idSet = group.getIdSet();
				if (idSet == null) {
					useGroup = group;
					break;
				}
				if (idSet.containsId(activity.agent.getId())) {
					useGroup = group;
					break;
				}
			}
			// No later group is tried when the first match is inactive, so an inactive group hides
			// its agents.
			if (useGroup == null || !useGroup.isActive()) {
				return;
			}
			int c = useGroup.getColorRules().getColor(activity.actType);
			float x = activity.posX;
			float y = activity.posY;
			if (this.ct != null) {
				this.ct.reproject(x, y, this.coordinate);
				x = (float) this.coordinate.x;
				y = (float) this.coordinate.y;
			}
			if (drawer.getPainter().getAllowCaching()) {
				drawer.getPGraphics().image(getTintedFlare(c), x, y, this.activitySize, this.activitySize);
			} else {
				drawer.getPGraphics().fill(c, 75);
				drawer.getPGraphics().ellipse(x, y, this.activitySize, this.activitySize);
			}


			float startTime = activity.getStartTime();
			float endTime = activity.getEndTime();

			// A bubble is queued when the activity was not active at the previous frame's time:
			// either it starts after lastTime, or it ends before lastTime because time moved
			// backward. Example: with lastTime 100, an activity starting at 110 and drawn at time
			// 120 gets a bubble; at the next frame lastTime is 120 and no new bubble follows.
			if (animateActivityStart &&
				(startTime > lastTime || endTime < lastTime)) {
				animations.addAnimation(new BubbleAnimation(animationSpeed, c, x, y));
			}
		}
	}

	/**
	 * An activity display visitor that does not check if the current activity
	 * is visible within the map canvas. Preferably used if the map area is
	 * large enough so almost all activities will be shown, anyway.
	 */
	private class ActivityDisplayVisitor extends AbstractActivityDisplayVisitor {
		ActivityDisplayVisitor(final ViaDrawer drawer,
				final CoordinateTransformation ct,
				final float time,
				final float activitySize) {
			super(drawer, ct, time, activitySize);
		}

		@Override
		public void visit(Activity activity) {
			// An activity is shown while start <= time < end, and a NaN bound counts as open.
			// Example: an activity from 28800 to 61200 is drawn at 28800 but not at 61200.
			if ((activity.getStartTime() <= time || Float.isNaN(activity.getStartTime()))
					&&
				(activity.getEndTime() > time || Float.isNaN(activity.getEndTime()))) {
				displayActivity(activity);
				cnt++;
			}
		}
	}

	/**
	 * An activity display visitor that checks if the current activity
	 * is visible on the map canvas. Preferably used if the map area is small,
	 * so from a large amount of candidate activities only a small number will
	 * be shown.
	 */
	private class CheckingActivityDisplayVisitor extends AbstractActivityDisplayVisitor {

		private final double minX;
		private final double maxX;
		private final double minY;
		private final double maxY;

		CheckingActivityDisplayVisitor(final ViaDrawer drawer,
				final CoordinateTransformation ct,
				final float time,
				final float activitySize,
				final Rectangle2D r) {
			super(drawer, ct, time, activitySize);
			// Bounds of the padded rectangle, stored once per frame.
			this.minX = r.getX();
			this.maxX = r.getX() + r.getWidth();
			this.minY = r.getY();
			this.maxY = r.getY() + r.getHeight();
		}

		@Override
		public void visit(Activity activity) {
			if ((activity.getStartTime() <= time || Float.isNaN(activity.getStartTime())) &&
					(activity.getEndTime() > time || Float.isNaN(activity.getEndTime())) &&
					isOnScreen(activity)) {
				displayActivity(activity);
				cnt++;
			}
		}

		private boolean isOnScreen(final Activity act) {
			// Compares untransformed positions against the bounds inclusively, so a point on an
			// edge counts as on screen.
			if (act.posX > this.maxX || act.posX < this.minX || act.posY > this.maxY
					|| act.posY < this.minY) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Builds one quadtree per time bin over the current extent and tags it with the agents'
	 * modification count, read before the rebuild.
	 */
	private static class ActivityCacheProvider implements TimeBinCache.CacheDataProvider<VisualQuadTree<Activity>> {
		private final ActivitiesLayerImpl layer;
		
		ActivityCacheProvider(final ActivitiesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public TimeBinCache.CacheData<VisualQuadTree<Activity>> getCachedData(final double minTime, final double maxTime) {
			if (this.layer.extent != null) {
				// Busyness is raised around the rebuild so the GUI can signal work in progress.
				this.layer.getGuiDelegate().incBusyness();
				long modCount = this.layer.scenario.agents().getModificationCount();
				VisualQuadTree<Activity> aqt = new VisualQuadTree<>(this.layer.extent.minX, this.layer.extent.minY, this.layer.extent.maxX, this.layer.extent.maxY, new ActivityAdaptor());
				this.layer.rebuildDisplayCache(minTime, maxTime, aqt);
				this.layer.getGuiDelegate().decBusyness();
				return new TimeBinCache.CacheData<>(modCount, aqt);
			}
			// Returns null when there is no extent; display then draws nothing.
			return null;
		}

		@Override
		public boolean isCacheValid(long version) {
			// Any change to the agents after the tree was built makes this false.
			return version == this.layer.scenario.agents().getModificationCount();
		}

	}

	/**
	 * Replaces all mappings with six defaults keyed by type patterns, added in this order with the
	 * "*" pattern last.
	 */
	static void setDefaultColors(final DiscreteColorMapping rules) {
		rules.removeAllMappings();
		rules.addMapping("l*", ColorUtils.color2int(0, 187, 0, 255));
		rules.addMapping("e*", ColorUtils.color2int(255, 0, 255, 255));
		rules.addMapping("s*", ColorUtils.color2int(255, 255, 0, 255));
		rules.addMapping("w*", ColorUtils.color2int(68, 187, 255, 255));
		rules.addMapping("h*", ColorUtils.color2int(0, 0, 187, 255));
		rules.addMapping("*", ColorUtils.color2int(255, 255, 255, 255));
	}

	/**
	 * Adapts a registered ActivitiesLayerAction to a Swing action with the same name, passing this
	 * layer on each invocation.
	 */
	private static class LayerActionWrapper extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final ActivitiesLayerAction action;
		private final ActivitiesLayer layer;
		
		LayerActionWrapper(final ActivitiesLayerAction action, final ActivitiesLayer layer) {
			super(action.getName());
			this.action = action;
			this.layer = layer;
		}
		
		@Override
		public void actionPerformed(final ActionEvent e) {
			this.action.perform(this.layer);
		}
	}

	/**
	 * Listens for the final event of an events pass, then releases the layer's references to the
	 * collector and to itself.
	 */
	private static class DataLoaderEventsHandler implements FinalEventHandler {
		private final ActivitiesLayerImpl layer;

		DataLoaderEventsHandler(final ActivitiesLayerImpl layer) {
			this.layer = layer;
		}

		/**
		 * The handler keeps no state of its own.
		 */
		public void reset() {
			// nothing to do to reset the state of this handler
		}

		@Override
		public void handleEvent(final FinalEvent finalEvent) {
			this.layer.dataCollector = null;
			this.layer.dataLoaderHandler = null;
		}
	}
}
