/*
 * Reads a network change events file into up to three time-dependent link attributes (capacity,
 * free speed and lane count), and saves or loads DoubleDynamicAttribute values as a binary stream.
 * loadChangeEvents walks the events in the order the reader returns them and keeps one
 * current-value map per quantity. As a result, each FACTOR or OFFSET change applies to the value
 * left for that link by earlier events. An attribute is created only when its first change
 * appears, and init then seeds it with every link's static value at time 0. Attributes are handed
 * to the manager only after all events are read.
 */
package com.welrania.via.layers.network.linkattributes.changeevents;

import com.welrania.mistam.networkchangeevents.NetworkChangeEvent;
import com.welrania.mistam.networkchangeevents.NetworkChangeEvents;
import com.welrania.mistam.networkchangeevents.NetworkChangeEventsReader;
import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributefactories.filebased.DoubleDynamicAttribute;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLinksAttributesManager;
import com.welrania.via.layers.network.linkattributes.LinkAttributeFactory;

import it.unimi.dsi.fastutil.objects.Object2DoubleLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.swing.JPanel;

public class ChangeEventsAttributeFactory implements LinkAttributeFactory {
	/**
	 * Reads one static number from a link. It is filled with Link::getCapacity, Link::getFreespeed
	 * or Link::getNumberOfLanes when an attribute is seeded.
	 */
	private interface DoubleProducer {
		double get(Link link);
	}

	private final ViaModel model;

	public ChangeEventsAttributeFactory(ViaModel model) {
		super();
		this.model = model;
	}

	public String getName() {
		return "Network Change Events";
	}

	@Override
	public String getKey() {
		return "changeevents";
	}

	/**
	 * Offers a panel only for link attribute managers; any other manager gets null.
	 */
	public JPanel getSettingsPanel(AttributesManager<?> attributeManager) {
		if (attributeManager instanceof NetworkLinksAttributesManager)
			return new SettingsPanel(model, (NetworkLinksAttributesManager)attributeManager, this);
		return null;
	}

	/**
	 * Stream layout per id, in the order of ids: an int count, then that many pairs of float time
	 * and double value. Attributes of any other type write nothing at all.
	 */
	@Override
	public void save(Attribute attribute, DataOutputStream out, List<Id> ids)
			throws IOException {
		if (!(attribute instanceof DoubleDynamicAttribute)) {
			return;
		}
		DoubleDynamicAttribute attr = (DoubleDynamicAttribute)attribute;
		for (Id id : ids) {
			DoubleDynamicAttribute.ValueIterator iter = attr.iterator(id);
			out.writeInt(iter.size());
			while (iter.hasNext()) {
				iter.next();
				out.writeFloat(iter.time());
				out.writeDouble(iter.value());
			}
		}
	}

	@Override
	public Attribute load(DataInputStream in, List<Id> ids, String name, String uuid)
			throws IOException {
		// Reads back the layout written by save, so ids must come in the same order and number as
		// when saving. Each value is added under its id at its time.
		DoubleDynamicAttribute attr = new DoubleDynamicAttribute(this, uuid, name);
		for (Id id : ids) {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				float time = in.readFloat();
				double value = in.readDouble();
				attr.addValue(id, time, value);
			}
		}
		return attr;
	}

	@Override
	public Attribute load(NetworkLayer networkLayer, DataInputStream in, List<Id> ids, String name, String uuid)
		throws IOException {
		// Ignores the layer; the result depends only on the stream and the ids.
		return load(in, ids, name, uuid);
	}

	/**
	 * Package-private; SettingsPanel calls it after a file is picked.
	 */
	void loadChangeEvents(File f, NetworkLinksAttributesManager manager) {
		Network network = manager.getLayer().getNetwork();
		DoubleDynamicAttribute dynFlowCapAttribute = null;
		DoubleDynamicAttribute dynFreespeedAttribute = null;
		DoubleDynamicAttribute dynLanesAttribute = null;
		// Linked maps with an initial capacity of 1000 hold the latest value per link id, one map
		// for each quantity.
		Object2DoubleLinkedOpenHashMap capacityMap = new Object2DoubleLinkedOpenHashMap(1000);
		Object2DoubleLinkedOpenHashMap freespeedMap = new Object2DoubleLinkedOpenHashMap(1000);
		Object2DoubleLinkedOpenHashMap lanesMap = new Object2DoubleLinkedOpenHashMap(1000);
		NetworkChangeEvents changeEvents = new NetworkChangeEventsReader().readFile(f.getAbsolutePath());

		for (NetworkChangeEvent event : changeEvents.events()) {
			NetworkChangeEvent.Change change = event.getFlowCapacityChange();
			// The event start time is narrowed to float, the time type that addValue takes.
			float time = (float)event.getStartTime();
			if (change != null) {
				// Seeding here, before the first capacity change is applied, gives FACTOR and
				// OFFSET a base value for every network link.
				if (dynFlowCapAttribute == null) {
					dynFlowCapAttribute = init(new DoubleDynamicAttribute(this, UUID.randomUUID().toString(), "Capacity (time-dependent)"), capacityMap, Link::getCapacity, network);
				}
				for (Id linkId : event.getLinkIds()) {
					// Stays NaN if the change type is none of the three handled below.
					double value = Double.NaN;
					if (change.type == NetworkChangeEvent.ChangeType.ABSOLUTE) {
						// ABSOLUTE and OFFSET capacity values are multiplied by 3600, but FACTOR
						// is not. Example: capacity 2000 with FACTOR 0.5 gives 1000; a later
						// OFFSET of 0.1 then gives 1000 + 360 = 1360.
						value = change.value * 3600.0;
					}
					if (change.type == NetworkChangeEvent.ChangeType.FACTOR) {
						// A link id that is not in the network reads the map's default return
						// value here, because init only seeded network links.
						value = capacityMap.getDouble(linkId) * change.value;
					}
					if (change.type == NetworkChangeEvent.ChangeType.OFFSET) {
						value = capacityMap.getDouble(linkId) + change.value * 3600.0;
					}
					dynFlowCapAttribute.addValue(linkId, time, value);
					// Storing the new value makes the next event for this link build on it instead
					// of on the static value.
					capacityMap.put(linkId, value);
				}
			}

			change = event.getFreespeedChange();
			if (change != null) {
				if (dynFreespeedAttribute == null) {
					dynFreespeedAttribute = init(new DoubleDynamicAttribute(this, UUID.randomUUID().toString(), "Free Speed (time-dependent)"), freespeedMap, Link::getFreespeed, network);
				}
				for (Id linkId : event.getLinkIds()) {
					double value = Double.NaN;
					if (change.type == NetworkChangeEvent.ChangeType.ABSOLUTE) {
						// Free speed changes use the change value unscaled, unlike capacity.
						value = change.value;
					}
					if (change.type == NetworkChangeEvent.ChangeType.FACTOR) {
						value = freespeedMap.getDouble(linkId) * change.value;
					}
					if (change.type == NetworkChangeEvent.ChangeType.OFFSET) {
						value = freespeedMap.getDouble(linkId) + change.value;
					}
					dynFreespeedAttribute.addValue(linkId, time, value);
					freespeedMap.put(linkId, value);
				}
			}

			// Lane changes follow the same rules as free speed, also without scaling.
			change = event.getLanesChange();
			if (change != null) {
				if (dynLanesAttribute == null) {
					dynLanesAttribute = init(new DoubleDynamicAttribute(this, UUID.randomUUID().toString(), "Number of Lanes (time-dependent)"), lanesMap, Link::getNumberOfLanes, network);
				}
				for (Id linkId : event.getLinkIds()) {
					double value = Double.NaN;
					if (change.type == NetworkChangeEvent.ChangeType.ABSOLUTE) {
						value = change.value;
					}
					if (change.type == NetworkChangeEvent.ChangeType.FACTOR) {
						value = lanesMap.getDouble(linkId) * change.value;
					}
					if (change.type == NetworkChangeEvent.ChangeType.OFFSET) {
						value = lanesMap.getDouble(linkId) + change.value;
					}
					dynLanesAttribute.addValue(linkId, time, value);
					lanesMap.put(linkId, value);
				}
			}
		}

		// Only quantities that received at least one change produce an attribute, so a file with
		// no changes adds none.
		if (dynFlowCapAttribute != null)
			manager.addAttribute(dynFlowCapAttribute);
		if (dynFreespeedAttribute != null)
			manager.addAttribute(dynFreespeedAttribute);
		if (dynLanesAttribute != null)
			manager.addAttribute(dynLanesAttribute);
	}

	/**
	 * Adds every link's value at time 0 and mirrors it into the current-value map. It returns the
	 * same attribute so the caller can assign it inline.
	 */
	private DoubleDynamicAttribute init(DoubleDynamicAttribute attr, Object2DoubleMap<Id> currentValueMap, DoubleProducer producer, Network network) {
		for (Link link : network.getLinks()) {
			double value = producer.get(link);
			attr.addValue(link.getId(), 0f, value);
			currentValueMap.put(link.getId(), value);
		}
		return attr;
	}
}
