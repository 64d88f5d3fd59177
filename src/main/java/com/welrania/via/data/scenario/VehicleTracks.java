/*
 * Keeps the scenario's vehicle tracks in a map keyed by vehicle id, capped at a fixed count,
 * together with the attribute manager that describes vehicles. The constructor registers six
 * built-in vehicle attributes; provideAgentAttributesAsDriverAttributes then mirrors each agent
 * attribute as a driver attribute, both now and as agents gain or lose attributes. Those wrappers
 * answer a value for a vehicle by finding its trip active at that time and asking the agent
 * attribute about that trip's driver. Callers report changes through modified(), which bumps a
 * counter and asks the view to redraw.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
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
import com.welrania.via.gui.ViewerHeaderElement;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A collection of vehicle tracks of the scenario. Vehicle tracks are associated with a vehicle id.
 */
public class VehicleTracks {

	/**
	 * Highest number of tracks getOrCreate will store; the check uses !=, so storing stops exactly
	 * when the map size equals it.
	 */
	private final long limit;
	// The label in the window header indicating the vehicles limit has been reached.
	private VehiclesLimitLabel vehiclesWarning = null;
	private final ViaModel model;
	/**
	 * Factory handed to the driver-attribute wrappers; the constructor gives the built-in
	 * attributes a separate instance.
	 */
	private final BuiltinAttributesFactory builtInFactory = new BuiltinAttributesFactory();
	/** A modification counter updated every time the vehicle tracks are marked as modified */
	private long modCount = 0;
	/** The collection of vehicle tracks in the scenario. */
	private final Map<Id, VehicleTrack> vehicleTracks = new Object2ObjectOpenHashMap<>();
	/** The attribute manager for attributes affecting vehicles. */
	private final DefaultAttributesManager attributes = new DefaultAttributesManager();

	/**
	 * Each built-in attribute receives this collection so it can look up tracks by vehicle id.
	 */
	VehicleTracks(ViaModel model, Scenario scenario, long vehiclesLimit) {
		this.limit = vehiclesLimit;
		this.model = model;
		var builtinAttributesFactory = new BuiltinAttributesFactory();
		attributes.addAttribute(new AbsoluteVehicleSpeedAttribute(builtinAttributesFactory, "absVehSpeed", this));
		attributes.addAttribute(new RelativeVehicleSpeedAttribute(builtinAttributesFactory, "relativeVehSpeed", this));
		attributes.addAttribute(new VehicleIdAttribute(builtinAttributesFactory, "vehId", this));
		attributes.addAttribute(new VehicleModeAttribute(builtinAttributesFactory, "vehMode", this));
		attributes.addAttribute(new VehicleDriverIdAttribute(builtinAttributesFactory, "vehDriverId", this));
		attributes.addAttribute(new VehicleIsEnRouteAttribute(builtinAttributesFactory, "isEnRoute", this));
	}

	/**
	 * The number of vehicle tracks in the scenario
	 *
	 * @return number of vehicle tracks
	 */
	public int size() {
		return vehicleTracks.size();
	}

	/**
	 * A live view of the stored tracks, in no particular order.
	 */
	public Collection<? extends VehicleTrack> values() {
		return vehicleTracks.values();
	}

	/**
	 * Clears the contents of the collection
	 */
	public void clear() {
		// Leaves the modification counter and any limit label untouched.
		vehicleTracks.clear();
	}

	/**
	 * Retrieves the Track associated with the given id.
	 *
	 * @param vehicleId the vehicle id of the track
	 * @return the track with the associated vehicle id
	 */
	public VehicleTrack get(Id vehicleId) {
		return vehicleTracks.get(vehicleId);
	}

	/**
	 * Once the map holds limit tracks, an unknown id still gets a new VehicleTrack, but it is not
	 * stored, so a later get returns null and each call makes a fresh one. Example with limit 2
	 * and two stored tracks: a third id returns an unstored track and registers the warning label;
	 * a fourth id skips the label because vehiclesWarning is already set. Known ids always return
	 * their stored track.
	 */
	public VehicleTrack getOrCreate(Id vehicleId) {
		var veh = vehicleTracks.get(vehicleId);
		if (veh == null) {
			veh = new VehicleTrack(vehicleId);
			if(vehicleTracks.size() != limit) {
				vehicleTracks.put(vehicleId, veh);
			} else if(vehiclesWarning == null) {
				vehiclesWarning = new VehiclesLimitLabel(limit);
				model.registry().register(vehiclesWarning);
			}
		}
		return veh;
	}

	/** Returns the modification count of the collection of vehicle tracks */
	public long getModificationCount() {
		return modCount;
	}

	/**
	 * Bumps the counter getModificationCount exposes, so readers comparing counts see a change,
	 * then asks the view to redraw; the null check covers a collection built without a model.
	 */
	public void modified() {
		modCount++;
		if (model != null) model.getView().requestRedraw();
	}

	/** Returns the attribute collection of all attributes handling vehicles */
	public AttributesManager<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * Returns the vehicle attribute which has the given name
	 * @param attributeName - the name of retrieved attribute
	 * @return the attribute with the given name or null if no attribute has the name
	 */
	public Attribute getAttributeByName(String attributeName) {
		return attributes.getAttributeByName(attributeName);
	}

	/** A label indicating the number of vehicles has been limited. */
	private static class VehiclesLimitLabel extends JLabel implements ViewerHeaderElement {
		private static final long serialVersionUID = 1L;

		VehiclesLimitLabel(long limit) {
			super("Only " + limit + " vehicles loaded.");
			setToolTipText("The free version only loads at most " + limit + " vehicles.");
			setForeground(Color.RED);
			setFont(UIManager.getFont("DockViewTitleBar.titleFont"));
			setBorder(new EmptyBorder(0, 10, 0, 10));
		}
	}

	/**
	 * Reads the agents' current attributes, subscribes to later changes, then replays each current
	 * one as a synthetic ADD event, so wrappers exist both for attributes present before the
	 * listener and for ones added after. Each call adds another listener and another set of
	 * wrappers.
	 */
	void provideAgentAttributesAsDriverAttributes(Agents agents) {
		var currentAttributes = agents.getAttributes().getAttributes();
		agents.getAttributes().addAttributesChangeListener(this::agentAttributesChanged);
		for(var a : currentAttributes) {
			agentAttributesChanged(new AttributesChangeEvent(AttributesChangeEvent.ChangeType.ADD, a));
		}
	}

	/**
	 * ADD wraps numeric and discrete agent attributes; other kinds get no vehicle counterpart.
	 * REMOVE finds a wrapper by identity of its agent attribute, removes only the first match and
	 * returns at once, so the loop never continues over the collection it just changed.
	 */
	private void agentAttributesChanged(AttributesChangeEvent event) {
		if(event.changeType == AttributesChangeEvent.ChangeType.ADD) {
			var a = event.attribute;
			if(a instanceof NumericAttribute) {
				attributes.addAttribute(new NumericAttributeWrapper(builtInFactory, this, (NumericAttribute)a));
			} else if(a instanceof DiscreteAttribute) {
				attributes.addAttribute(new DiscreteAttributeWrapper(builtInFactory, this, (DiscreteAttribute)a));
			}
		} else if(event.changeType == AttributesChangeEvent.ChangeType.REMOVE) {
			var a = event.attribute;
			for(var wrapped : attributes.getAttributes()) {
				if(wrapped instanceof NumericAttributeWrapper && ((NumericAttributeWrapper)wrapped).agentAttribute == a) {
					attributes.removeAttribute(wrapped);
					return;
				} else if(wrapped instanceof DiscreteAttributeWrapper && ((DiscreteAttributeWrapper)wrapped).agentAttribute == a) {
					attributes.removeAttribute(wrapped);
					return;
				}
			}
		}
	}

	/**
	 * Presents an agent attribute as a vehicle attribute: id, data checks, value listings,
	 * mappings and saving go to the agent attribute, while the name gets a driver prefix and
	 * values are looked up through the vehicle's trip.
	 */
	private static class NumericAttributeWrapper implements NumericAttribute {
		private final AttributeFactory attributeFactory;
		private final VehicleTracks vehicleTracks;
		private final NumericAttribute agentAttribute;

		NumericAttributeWrapper(AttributeFactory attributeFactory, VehicleTracks vehicleTracks, NumericAttribute agentAttribute) {
			this.attributeFactory = attributeFactory;
			this.vehicleTracks = vehicleTracks;
			this.agentAttribute = agentAttribute;
		}

		@Override
		public AttributeFactory getFactory() {
			return attributeFactory;
		}

		@Override
		public String getUUID() {
			return agentAttribute.getUUID();
		}

		@Override
		public boolean hasNewData(float newTime) {
			return agentAttribute.hasNewData(newTime);
		}

		@Override
		public String getName() {
			return "[Driver] " + agentAttribute.getName();
		}

		@Override
		public double getValue(Id id, float time) {
			// With a trip driven by agent A active at time 100, the result is the agent
			// attribute's value for A at 100. No active trip, or a trip without a driver, yields
			// NaN. The vehicle id must have a stored track.
			var trip = vehicleTracks.get(id).getTrip(time);
			var driverId = trip == null ? null: trip.getDriverId();
			if(driverId == null) return Double.NaN;
			return agentAttribute.getValue(driverId, time);
		}

		@Override
		public void listValues(NumericValueListener listener) {
			agentAttribute.listValues(listener);
		}

		@Override
		public NumericColorMapping getDefaultColorRamp() {
			return agentAttribute.getDefaultColorRamp();
		}

		@Override
		public NumericFloatMapping getDefaultFloatMapping() {
			return agentAttribute.getDefaultFloatMapping();
		}

		/**
		 * These wrappers leave the manager only through a REMOVE event from the agent attributes,
		 * so direct removal is refused and remove() does nothing.
		 */
		@Override
		public boolean isRemovable() {
			return false;
		}

		@Override
		public void remove() {

		}

		@Override
		public void save(DataOutputStream out, List<Id> ids) throws IOException {
			agentAttribute.save(out, ids);
		}
	}

	/**
	 * Discrete counterpart of NumericAttributeWrapper, delegating the same way and prefixing names
	 * alike.
	 */
	private static class DiscreteAttributeWrapper implements DiscreteAttribute {
		private final AttributeFactory attributeFactory;
		private final VehicleTracks vehicleTracks;
		private final DiscreteAttribute agentAttribute;


		DiscreteAttributeWrapper(AttributeFactory attributeFactory, VehicleTracks vehicleTracks, DiscreteAttribute agentAttribute) {
			this.attributeFactory = attributeFactory;
			this.vehicleTracks = vehicleTracks;
			this.agentAttribute = agentAttribute;
		}

		@Override
		public boolean hasNewData(float newTime) {
			return agentAttribute.hasNewData(newTime);
		}

		@Override
		public String getName() {
			return "[Driver] " + agentAttribute.getName();
		}

		@Override
		public String getValue(Id id, float time) {
			var trip = vehicleTracks.get(id).getTrip(time);
			var driverId = trip == null ? null: trip.getDriverId();
			// Without an active trip or a driver the value is null, the discrete analogue of NaN
			// in the numeric wrapper.
			if(driverId == null) return null;
			return agentAttribute.getValue(driverId, time);
		}

		@Override
		public String getUUID() {
			return agentAttribute.getUUID();
		}

		@Override
		public AttributeFactory getFactory() {
			return attributeFactory;
		}

		@Override
		public void listValues(DiscreteValueListener listener) {
			agentAttribute.listValues(listener);
		}

		@Override
		public DiscreteColorMapping getDefaultColorRules() {
			return agentAttribute.getDefaultColorRules();
		}

		@Override
		public DiscreteFloatMapping getDefaultFloatMapping() {
			return agentAttribute.getDefaultFloatMapping();
		}

		@Override
		public boolean isRemovable() {
			return false;
		}

		@Override
		public void remove() {

		}

		@Override
		public void save(DataOutputStream out, List<Id> ids) throws IOException {
			agentAttribute.save(out, ids);
		}
	}
}
