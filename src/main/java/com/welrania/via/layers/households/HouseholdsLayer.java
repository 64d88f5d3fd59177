/*
 * A map layer that draws households as symbols at positions read from two numeric household
 * attributes, which the display settings name. Setting a dataset indexes which household each
 * person belongs to and builds household attributes: an id, a member count, one per attribute name
 * found, and an X and a Y for each coordinate-valued name. A change listener mirrors numeric and
 * discrete household attributes onto the scenario's agents through wrappers that look up each
 * person's household. Drawing goes through a spatial cache that is rebuilt lazily when its version
 * differs from modCount or its target CRS has changed, and dataChanged bumps that counter. A
 * registry listener keeps the factory map current, and removeData unregisters the listeners and
 * takes the wrapped attributes back off the agents.
 */
package com.welrania.via.layers.households;

import com.welrania.mistam.attributes.AttributesUtils;
import com.welrania.mistam.households.Household;
import com.welrania.mistam.households.Households;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.BoundingBoxCalculator;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesChangeEvent;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DefaultAttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.households.HouseholdsDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.facilities.attributes.FacilityAttributeFactory;
import com.welrania.via.layers.households.attributes.HouseholdAttributeFactory;
import com.welrania.via.layers.households.attributes.HouseholdCoordAttribute;
import com.welrania.via.layers.households.attributes.HouseholdDiscreteAttribute;
import com.welrania.via.layers.households.attributes.HouseholdIdAttribute;
import com.welrania.via.layers.households.attributes.HouseholdNumericAttribute;
import com.welrania.via.layers.households.attributes.MembersCountAttribute;
import com.welrania.via.layers.households.visCache.StaticVisCacheBuilder;
import com.welrania.via.layers.households.visCache.VisCache;
import com.welrania.via.layers.households.visCache.VisPoint;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.FontUtils;

import java.awt.geom.Rectangle2D;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JPanel;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PFont;

public class HouseholdsLayer extends AbstractLayer implements StylesLayer {

	public static final String LAYER_TYPE_NAME = "Households";

	/**
	 * Scenario whose agent attributes receive the wrapped household attributes and lose them again
	 * in removeData.
	 */
	private final Scenario scenario;
	private HouseholdsDataset householdsDataset = null;
	/**
	 * Person id to household, filled in setHouseholdsDataset and read by both wrappers; a person
	 * listed in two households maps to whichever was iterated last, because put overwrites.
	 */
	private Map<Id, Household> householdPerPerson = new HashMap<>();
	private SettingsPanel settingsPanel = null;
	/**
	 * Bounding box of household positions in base coordinates; it stays null until calculateExtent
	 * finds both position attributes, and rebuildDisplayCache builds no cache while it is null.
	 */
	private Extent extent;
	/**
	 * Holds the x/y attribute names and the symbol and label style groups that each cache rebuild
	 * reads.
	 */
	final HouseholdsDisplaySettingsData displaySettingsData;

	private final DefaultAttributesManager attributes = new DefaultAttributesManager();
	/**
	 * Keyed by getKey(), so a factory registered later under an existing key replaces the earlier
	 * one.
	 */
	private final Map<String, AttributeFactory> householdAttributeFactories = new ConcurrentHashMap<>();

	private final BuiltinAttributesFactory builtinAttributesFactory;

	/**
	 * Wrappers this layer has added to the agents' attributes, kept so removeData can remove
	 * exactly those.
	 */
	private final List<Attribute> agentAttributes = new ArrayList<>();

	private final RegistryListener registryListener;
	/**
	 * Version counter; display compares it with the cache's version to decide whether to rebuild.
	 */
	private long modCount = 0;
	/**
	 * Null means not built yet or invalidated; readers copy it into a local once so that a
	 * concurrent reset cannot change it halfway through their work.
	 */
	private VisCache visCache = null;

	HouseholdsLayer(ViaModel model, Scenario scenario) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		this.scenario = scenario;

		this.builtinAttributesFactory = new BuiltinAttributesFactory();
		// The same listener instance is kept in a field so removeData can unregister exactly what
		// was registered here.
		registryListener = this::registryChanged;
		this.model.registry().addRegistryListener(registryListener, AttributeFactory.class);
		this.model.registry().addRegistryListener(registryListener, HouseholdAttributeFactory.class);
		// Household-specific factories are seeded after the generic ones, so on a shared key the
		// household factory ends up in the map.
		for (AttributeFactory factory : this.model.registry().findAll(AttributeFactory.class)) {
			householdAttributeFactories.put(factory.getKey(), factory);
		}
		for (AttributeFactory factory : this.model.registry().findAll(HouseholdAttributeFactory.class)) {
			householdAttributeFactories.put(factory.getKey(), factory);
		}

		// Created before the mirroring starts, since the wrappers and the cache rebuild depend on
		// this layer being fully set up.
		this.displaySettingsData = new HouseholdsDisplaySettingsData(this);

		provideHouseholdAttributesAsPersonAttributes();
	}

	/**
	 * The argument must be non-null because it is dereferenced at once; if it holds no households,
	 * the person index and attributes stay as they were.
	 */
	public void setHouseholdsDataset(HouseholdsDataset householdsDataset) {
		this.householdsDataset = householdsDataset;
		Households households = this.householdsDataset.getHouseholds();
		Set<String> numericAttributeNames = new HashSet<>();
		Set<String> discreteAttributeNames = new HashSet<>();
		Set<String> coordAttributeNames = new HashSet<>();
		if (households != null) {
			// Cleared before refilling so members of a previously loaded dataset no longer resolve
			// to a household.
			householdPerPerson.clear();
			for (Household hh : households.households()) {
				for (Id agentId : hh.getMembers()) {
					householdPerPerson.put(agentId, hh);
				}
				// Each name is classified by the type of its value, so a name whose values differ
				// across households can land in several sets: "income" with 5200 in one household
				// and "n/a" in another yields both a numeric and a discrete attribute.
				AttributesUtils.forEach(hh.attributes(), (name, value) -> {
					if (DoubleUtils.isDoubleCompatible(value)) {
						numericAttributeNames.add(name);
					} else if (value instanceof Coord) {
						coordAttributeNames.add(name);
					} else {
						discreteAttributeNames.add(name);
					}
				});
			}

			// Every attribute gets a fresh random UUID; mirroring onto agents happens through the
			// change listener registered in the constructor, not here.
			attributes.addAttribute(new HouseholdIdAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), households));
			attributes.addAttribute(new MembersCountAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), households));
			for (String name : numericAttributeNames) {
				attributes.addAttribute(new HouseholdNumericAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), households, name));
			}
			for (String name : discreteAttributeNames) {
				attributes.addAttribute(new HouseholdDiscreteAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), households, name));
			}
			// A coordinate attribute is split into separate X and Y numeric attributes, so that
			// each can be picked as the layer's x or y position attribute.
			for (String name : coordAttributeNames) {
				attributes.addAttribute(new HouseholdCoordAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), households, name, HouseholdCoordAttribute.CoordValue.X));
				attributes.addAttribute(new HouseholdCoordAttribute(builtinAttributesFactory, UUID.randomUUID().toString(), households, name, HouseholdCoordAttribute.CoordValue.Y));
			}
		}
	}

	public HouseholdsDataset getHouseholdsDataset() {
		return this.householdsDataset;
	}

	private void provideHouseholdAttributesAsPersonAttributes() {
		// The snapshot is taken before the listener is registered, and its ADD events are then
		// replayed, so attributes already present and any added later are all mirrored.
		List<? extends Attribute> currentAttributes = attributes.getAttributes();
		attributes.addAttributesChangeListener(this::householdAttributeChanged);
		for (Attribute a : currentAttributes) {
			householdAttributeChanged(new AttributesChangeEvent(AttributesChangeEvent.ChangeType.ADD, a));
		}
	}

	private void householdAttributeChanged(AttributesChangeEvent event) {
		// On ADD, only numeric and discrete attributes are wrapped, and other kinds are ignored;
		// any other change type passes the event's attribute itself to the agents'
		// removeAttribute.
		if (event.changeType == AttributesChangeEvent.ChangeType.ADD) {
			Attribute a = event.attribute;
			if (a instanceof NumericAttribute) {
				NumericAttributeWrapper attributeWrapper = new NumericAttributeWrapper(builtinAttributesFactory, this, (NumericAttribute) a);
				scenario.agents().getAttributes().addAttribute(attributeWrapper);
				// Recorded so removeData can remove the wrapper from the agents later.
				agentAttributes.add(attributeWrapper);
			} else if (a instanceof DiscreteAttribute) {
				DiscreteAttributeWrapper attributeWrapper = new DiscreteAttributeWrapper(builtinAttributesFactory, this, (DiscreteAttribute) a);
				scenario.agents().getAttributes().addAttribute(attributeWrapper);
				agentAttributes.add(attributeWrapper);
			}
		} else {
			Attribute a = event.attribute;
			scenario.agents().getAttributes().removeAttribute(a);
		}
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		// Read once so the checks and the drawing below use the same cache object.
		VisCache cache = visCache;
		Preferences.KnownCrs targetCrs = drawer.getPainter().getTargetCrs();
		CoordinateTransformation ct = null;
		// A transformation exists only when both base and target CRS are known; otherwise points
		// are cached untransformed.
		if (drawer.getPainter().getBaseCrs() != null && targetCrs != null) {
			ct = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(), targetCrs.getDescription());
			drawer.getPainter().applyTargetCrs();
		}
		// Rebuilds when no cache exists, the target CRS differs, or the data version moved on; for
		// example, after dataChanged raises modCount to 3, a cache built at version 2 is rebuilt.
		if (cache == null || cache.getTargetCrs() != targetCrs || cache.getVersion() != modCount) {
			rebuildDisplayCache(ct, targetCrs, modCount);
			// May still be null after a rebuild, when there is no extent or a position attribute
			// name is unset, and then nothing is drawn.
			cache = visCache;
		}

		// Labels use a fixed 24-point font; the label font setting takes precedence, falling back
		// to the painter's preferred font, and the best available match is used.
		float fontSize = 24.0f;
		String fontName = displaySettingsData.householdLabelFontGroup.fontName;
		if (fontName == null) {
			fontName = drawer.getPainter().getPreferences().getFontname();
		}
		fontName = FontUtils.getBestFontMatch(fontName);
		PFont font = drawer.getPainter().createFont(fontName, fontSize);
		if (cache != null) {
			Rectangle2D r = drawer.getPainter().getVisibleRect();
			// Only cached points inside the painter's visible rectangle are drawn.
			cache.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), pt -> {
				pt.display(drawer, font, displaySettingsData.scale);
			});
		}
	}

	/**
	 * Reads both attributes at time 0 and returns the untransformed base-CRS position, or null
	 * when either name does not resolve; an attribute by that name that is not numeric makes the
	 * cast throw.
	 */
	public Coord getHouseholdCoord(Household hh) {
		NumericAttribute xAttribute = (NumericAttribute) attributes.getAttributeByName(displaySettingsData.xAttributeName);
		NumericAttribute yAttribute = (NumericAttribute) attributes.getAttributeByName(displaySettingsData.yAttributeName);
		if (xAttribute != null && yAttribute != null) {
			Id id = hh.getId();
			float time = 0f;
			double x = xAttribute.getValue(id, time);
			double y = yAttribute.getValue(id, time);
			return new CoordImpl(x, y);
		}
		return null;
	}

	public JPanel getSettingsPanel() {
		// Created lazily on first request and reused; removeData disposes it.
		if (settingsPanel == null) {
			settingsPanel = new SettingsPanel(this);
		}
		return settingsPanel;
	}

	public Extent getExtent() {
		return extent;
	}
	
	/**
	 * Needs a dataset to be set; if either position attribute is missing, the previous extent is
	 * left unchanged.
	 */
	private void calculateExtent() {
		NumericAttribute xAttribute = (NumericAttribute) attributes.getAttributeByName(displaySettingsData.xAttributeName);
		NumericAttribute yAttribute = (NumericAttribute) attributes.getAttributeByName(displaySettingsData.yAttributeName);
		if (xAttribute != null && yAttribute != null) {
			BoundingBoxCalculator bbc = new BoundingBoxCalculator();
			for (Household hh : householdsDataset.getHouseholds().households()) {
				// Positions are taken at time 0, matching the values the cache uses.
				double x = xAttribute.getValue(hh.getId(), 0.0f);
				double y = yAttribute.getValue(hh.getId(), 0.0f);
				bbc.addPoint(x, y);
			}
			extent = new Extent((float) bbc.getMinX(), (float) bbc.getMinY(), (float) bbc.getMaxX(), (float) bbc.getMaxY());
		}
	}

	@Override
	public void saveStyle(Group style) {
		HouseholdsLayerStylesIO.saveStyle(style, this);
	}

	@Override
	public void loadStyle(Group style) {
		HouseholdsLayerStylesIO.loadStyle(style, this);
		// The version is bumped so the next display rebuilds the cache with the loaded style.
		dataChanged();
	}
	
	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		HouseholdsLayerStylesIO.storeConfiguration(config, this);
	}

	@Override
	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);
		HouseholdsLayerStylesIO.loadConfiguration(config, this);
	}
	
	@Override
	public void removeData() {
		// Undoes the constructor's registrations and the agent attributes added by the mirroring.
		super.removeData();
		attributes.removeAttributesChangeListener(this::householdAttributeChanged);
		model.registry().removeRegistryListener(registryListener, AttributeFactory.class);
		model.registry().removeRegistryListener(registryListener, HouseholdAttributeFactory.class);
		AttributesManager<Attribute> agentAttributes = (AttributesManager) scenario.agents().getAttributes();
		for (Attribute attr : this.agentAttributes) {
			agentAttributes.removeAttribute(attr);
		}
		if (settingsPanel != null) {
			settingsPanel.dispose();
		}
	}

	public AttributesManager<Attribute> attributes() {
		// Raw cast exposes the manager under the generic interface type.
		return (AttributesManager) attributes;
	}

	Collection<? extends AttributeFactory> getHouseholdAttributeFactories() {
		return householdAttributeFactories.values();
	}

	/**
	 * Coordinates are in the cache's space, which is the target CRS when a transformation was
	 * applied; without a built cache the result is empty.
	 */
	public Collection<Household> getAllNearestHouseholds(double x, double y) {
		VisCache cache = visCache;
		if (cache == null) {
			return Collections.emptyList();
		}
		List<Household> households = new ArrayList<>();
		for (VisPoint pt : cache.getAllNearest(x, y)) {
			households.add(householdsDataset.getHouseholds().getHousehold(pt.id));
		}
		return households;
	}

	/**
	 * Does not trigger a rebuild, so before the first display or just after dataChanged no
	 * households are visited.
	 */
	public void forEachHouseholdInRegion(double minX, double minY, double maxX, double maxY, Consumer<Household> consumer) {
		VisCache cache = visCache;
		if (cache == null) {
			return;
		}
		cache.forEachInRegion(minX, minY, maxX, maxY, pt -> consumer.accept(householdsDataset.getHouseholds().getHousehold(pt.id)));
	}

	/**
	 * As {@link #forEachHouseholdInRegion(double, double, double, double, Consumer)}, and also gives
	 * where each household is drawn, in the coordinates of the region (target coordinates, if any).
	 */
	public void forEachHouseholdInRegion(double minX, double minY, double maxX, double maxY, BiConsumer<Household, Coord> consumer) {
		VisCache cache = visCache;
		if (cache == null) {
			return;
		}
		cache.forEachInRegion(minX, minY, maxX, maxY, pt -> consumer.accept(householdsDataset.getHouseholds().getHousehold(pt.id), new CoordImpl(pt.x, pt.y)));
	}

	/**
	 * Added factories are stored under their key; removal goes by key, so it drops whatever
	 * factory currently holds that key.
	 */
	private void registryChanged(RegistryChangeEvent event) {
		if (event.objectsAreAdded()) {
			for (Object o : event.getChangedObjects()) {
				if (o instanceof FacilityAttributeFactory) {
					FacilityAttributeFactory factory = (FacilityAttributeFactory) o;
					householdAttributeFactories.put(factory.getKey(), factory);
				} else if (o instanceof AttributeFactory) {
					AttributeFactory factory = (AttributeFactory) o;
					householdAttributeFactories.put(factory.getKey(), factory);
				}
			}
		} else {
			for (Object o : event.getChangedObjects()) {
				if (o instanceof FacilityAttributeFactory) {
					FacilityAttributeFactory factory = (FacilityAttributeFactory) o;
					householdAttributeFactories.remove(factory.getKey());
				} else if (o instanceof AttributeFactory) {
					AttributeFactory factory = (AttributeFactory) o;
					householdAttributeFactories.remove(factory.getKey());
				}
			}
		}
	}

	@Override
	public LayerDataWriter getDataWriter() {
		return new HouseholdsLayerIO.HouseholdsLayerWriter_V1(this);
	}

	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		// Only writer version 1 is read here; other versions go to the superclass.
		if (writerVersion == 1) {
			return new HouseholdsLayerIO.HouseholdsLayerReader_V1(this);
		}
		return super.getDataReader(writerVersion);
	}

	/**
	 * Invalidates the cache and requests a redraw, and the next display rebuilds because versions
	 * no longer match.
	 */
	public void dataChanged() {
		modCount++;
		visCache = null;
		model.requestRedraw();
	}

	void rebuildDisplayCache(CoordinateTransformation ct, Preferences.KnownCrs targetCrs, long version) {
		// Cleared first so that on any early return below, readers see no cache instead of a stale
		// one.
		visCache = null;

		// Household count passed to the builder; the cache can end up with fewer points when
		// positions are skipped.
		int size = householdsDataset.getHouseholds().householdCount();
		calculateExtent();
		if (extent == null) {
			return;
		}
		if (displaySettingsData.xAttributeName == null || displaySettingsData.yAttributeName == null) {
			return;
		}

		// The version stored here is the modCount passed in by display, which later calls compare
		// against.
		StaticVisCacheBuilder builder = VisCache.createStatic(size, extent, (AttributesManager) attributes, targetCrs, version);

		NumericAttribute xAttribute = (NumericAttribute) attributes.getAttributeByName(displaySettingsData.xAttributeName);
		NumericAttribute yAttribute = (NumericAttribute) attributes.getAttributeByName(displaySettingsData.yAttributeName);

		builder.setSymbolOption(displaySettingsData.householdSymbolGroup);
		builder.setSymbolSize(displaySettingsData.householdSizeGroup);
		builder.setSymbolColor(displaySettingsData.householdColorGroup);
		builder.setSymbolRotation(displaySettingsData.householdRotationGroup);
		builder.setSymbolTransparency(displaySettingsData.householdTransparencyGroup);
		builder.setHasLabels(displaySettingsData.showHouseholdLabels);
		builder.setLabel(displaySettingsData.householdLabelTextGroup);
		builder.setLabelColor(displaySettingsData.householdLabelColorGroup);
		builder.setLabelBackground(displaySettingsData.householdLabelBackgroundColorGroup);
		builder.setLabelTransparency(displaySettingsData.householdLabelTransparencyGroup);
		builder.setLabelPosition(displaySettingsData.householdLabelPositionGroup);
		builder.setLabelSize(displaySettingsData.householdLabelSizeGroup);

		float time = 0f;
		// One Coordinate is reused as the reprojection output for every household.
		Coordinate coord = new Coordinate();
		for (Household hh : householdsDataset.getHouseholds().households()) {
			Id id = hh.getId();
			double x = xAttribute.getValue(id, time);
			double y = yAttribute.getValue(id, time);
			// Households with a NaN or infinite coordinate are skipped, so they are neither drawn
			// nor found by region queries.
			if (!Double.isFinite(x) || !Double.isFinite(y)) {
				continue;
			}
			if (ct != null) {
				ct.reproject(x, y, coord);
				x = coord.x;
				y = coord.y;
			}
			builder.add(id, x, y);
		} 
		visCache = builder.get();
	}

	/**
	 * Presents a household numeric attribute as a person attribute: a person's value is their
	 * household's value, and it reuses the wrapped attribute's UUID and defaults.
	 */
	private static class NumericAttributeWrapper implements NumericAttribute {
		private final AttributeFactory attributeFactory;
		private final HouseholdsLayer households;
		private final NumericAttribute attribute;

		NumericAttributeWrapper(AttributeFactory attributeFactory, HouseholdsLayer households,  NumericAttribute attribute) {
			this.attributeFactory = attributeFactory;
			this.households = households;
			this.attribute = attribute;
		}

		@Override
		public AttributeFactory getFactory() {
			return attributeFactory;
		}

		@Override
		public String getUUID() {
			return attribute.getUUID();
		}

		@Override
		public boolean hasNewData(float newTime) {
			return attribute.hasNewData(newTime);
		}

		@Override
		public String getName() {
			// The prefix marks the attribute as household-derived in agent attribute lists.
			return "[Household] " + attribute.getName();
		}

		@Override
		public double getValue(Id id, float time) {
			// Reads the layer's live index, so results follow the latest setHouseholdsDataset; a
			// person without a household gets NaN.
			Household hh = households.householdPerPerson.get(id);
			if (hh == null) {
				return Double.NaN;
			}
			return attribute.getValue(hh.getId(), time);
		}

		@Override
		public void listValues(NumericValueListener listener) {
			// Delegates directly, so listeners receive household-level values, not one value per
			// person.
			attribute.listValues(listener);
		}

		@Override
		public NumericColorMapping getDefaultColorRamp() {
			return attribute.getDefaultColorRamp();
		}

		@Override
		public NumericFloatMapping getDefaultFloatMapping() {
			return attribute.getDefaultFloatMapping();
		}

		@Override
		public boolean isRemovable() {
			// Not removable by the user; its lifetime is tied to the layer, which removes it in
			// removeData.
			return false;
		}

		@Override
		public void remove() {
			// ignored, handled by household layer
		}

		@Override
		public void save(DataOutputStream out, List<Id> ids) throws IOException {
			attribute.save(out, ids);
		}
		
	}

	/**
	 * Discrete counterpart of the numeric wrapper; a person without a household gets null rather
	 * than NaN.
	 */
	private static class DiscreteAttributeWrapper implements DiscreteAttribute {
		private final AttributeFactory factory;

		private final HouseholdsLayer households;
		private final DiscreteAttribute attribute;

		DiscreteAttributeWrapper(AttributeFactory factory, HouseholdsLayer households, DiscreteAttribute attribute) {
			this.factory = factory;
			this.households = households;
			this.attribute = attribute;
		}

		@Override
		public boolean hasNewData(float newTime) {
			return attribute.hasNewData(newTime);
		}

		@Override
		public String getName() {
			return "[Household] " + attribute.getName();
		}

		@Override
		public String getValue(Id id, float time) {
			// Same lookup as the numeric wrapper, going through the person-to-household index.
			Household hh = households.householdPerPerson.get(id);
			if (hh == null) {
				return null;
			}
			return attribute.getValue(hh.getId(), time);
		}

		@Override
		public String getUUID() {
			return attribute.getUUID();
		}

		@Override
		public AttributeFactory getFactory() {
			return factory;
		}

		@Override
		public void listValues(DiscreteValueListener listener) {
			attribute.listValues(listener);
		}

		@Override
		public DiscreteColorMapping getDefaultColorRules() {
			return attribute.getDefaultColorRules();
		}

		@Override
		public DiscreteFloatMapping getDefaultFloatMapping() {
			return attribute.getDefaultFloatMapping();
		}

		@Override
		public boolean isRemovable() {
			return false;
		}

		@Override
		public void remove() {
			// ignored, handled by household layer
		}

		@Override
		public void save(DataOutputStream out, List<Id> ids) throws IOException {
			// Delegates to the wrapped household attribute with the ids as given.
			attribute.save(out, ids);
		}
		
	}
}
