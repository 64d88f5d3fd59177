/*
 * Builds average volume and speed link attributes from an events dataset, and saves and loads them
 * as tagged binary records. createFromEvents runs collectors and progress handlers through one
 * events load. On the final event it registers four attributes: absolute and relative volumes
 * sharing one LinkVolumesData, and absolute and relative speeds sharing one LinkSpeedsData. On
 * save, a data block is written ahead of an attribute's record only when the data names that
 * attribute as master user. On load, data objects are looked up by uuid in weakly held caches, so
 * attributes naming the same uuid share one object while any of them still holds it.
 */
package com.welrania.via.layers.network.linkattributes.dynamic;

import com.welrania.mistam.events.EventHandler;
import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.FirstEventHandler;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.arrays.SparseDoubleArray;
import com.welrania.utils.data.arrays.SparseDoubleArrayIO;
import com.welrania.via.ViaModel;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.SpeedUnit;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.loading.LoadingIndicator;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLinksAttributesManager;
import com.welrania.via.layers.network.linkattributes.LinkAttributeFactory;
import com.welrania.via.layers.network.linkattributes.dynamic.speeds.AbsoluteLinkSpeedsAttribute;
import com.welrania.via.layers.network.linkattributes.dynamic.speeds.LinkSpeedsData;
import com.welrania.via.layers.network.linkattributes.dynamic.speeds.LinkSpeedsSparseDataArray;
import com.welrania.via.layers.network.linkattributes.dynamic.speeds.LinkSpeedsSparseDataArrayIO;
import com.welrania.via.layers.network.linkattributes.dynamic.speeds.RelativeLinkSpeedsAttribute;
import com.welrania.via.layers.network.linkattributes.dynamic.speeds.SpeedsDataCollector;
import com.welrania.via.layers.network.linkattributes.dynamic.volumes.AbsoluteLinkVolumesAttribute;
import com.welrania.via.layers.network.linkattributes.dynamic.volumes.LinkVolumesData;
import com.welrania.via.layers.network.linkattributes.dynamic.volumes.RelativeLinkVolumesAttribute;
import com.welrania.via.layers.network.linkattributes.dynamic.volumes.VolumesDataCollector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;

public class DynamicLinkAttributeFactory implements LinkAttributeFactory {

	private final ViaModel model;
	/**
	 * Keyed by data uuid. Values are weak, so a cached data object can be collected once nothing
	 * holds it, and a later lookup then makes a fresh empty one.
	 */
	private final Map<String, WeakReference<LinkVolumesData>> volumesData = new ConcurrentHashMap<>();
	private final Map<String, WeakReference<LinkSpeedsData>> speedsData = new ConcurrentHashMap<>();

	public DynamicLinkAttributeFactory(ViaModel model) {
		this.model = model;
	}

	public String getName() {
		return "Avg. Speeds and Volumes";
	}

	@Override
	public String getKey() {
		return "network:dynamic";
	}

	public JPanel getSettingsPanel(AttributesManager<?> manager) {
		return new FactorySettingsPanel(model, manager, this);
	}

	/**
	 * Does nothing unless the manager manages network links, since the layer supplies the loading
	 * indicator. The collectors fill their data during the load, and the attributes reading that
	 * data are only added in the final event handler.
	 */
	void createFromEvents(EventsDataset events, AttributesManager<?> manager, final String identifier) {
		if(manager instanceof NetworkLinksAttributesManager) {
			final NetworkLayer layer = ((NetworkLinksAttributesManager) manager).getLayer();

			final LoadingIndicator indicator = layer.getGuiDelegate().addLoadingAction("dynamic link attributes");

			// Raised here and lowered in the final event handler, which also finishes the
			// indicator.
			layer.getGuiDelegate().incBusyness();

			final List<EventHandler> handlers = new ArrayList<>();

			final LinkVolumesData volumesData = new LinkVolumesData();
			final VolumesDataCollector volumesCollector = new VolumesDataCollector(volumesData);
			handlers.add(volumesCollector);

			final LinkSpeedsData speedsData = new LinkSpeedsData();
			final SpeedsDataCollector speedsCollector = new SpeedsDataCollector(speedsData);
			handlers.add(speedsCollector);

			handlers.add(new FirstEventHandler() {
				@Override
				public void handleEvent(FirstEvent firstEvent) {
					firstEvent.getFilePositionReporter().addObserver((position, length, isOpen) -> {
						// Tenths of a percent are computed first and then divided by 10.0 to show
						// one decimal. When the file is not open, the percentage text is empty.
						String percentage = isOpen ? (position * 1000 / length) / 10.0 + "%" : "";
						indicator.setProgress(position, length, percentage);
					});
					firstEvent.getProgressObserver().addProgressListener((count, ignore) -> {
						// The event count is shown in millions with one decimal: 2,345,678 events
						// gives 23.45678, which is truncated to 23 and shown as 2.3m.
						indicator.setInfo("Dynamic Link Attributes (" + (int)(count / 100_000.0) / 10.0 + "m)");
					});
				}

				public void reset() {
				}
			});

			handlers.add(new FinalEventHandler() {
				public void reset() {
				}

				@Override
				public void handleEvent(FinalEvent event) {
					// Each attribute gets a fresh random uuid. The two volume attributes share
					// volumesData and the two speed attributes share speedsData, and all four
					// carry the same identifier.
					manager.addAttribute(new AbsoluteLinkVolumesAttribute(DynamicLinkAttributeFactory.this, UUID.randomUUID().toString(), volumesData, identifier));
					manager.addAttribute(new RelativeLinkVolumesAttribute(DynamicLinkAttributeFactory.this, UUID.randomUUID().toString(), layer, volumesData, identifier));

					manager.addAttribute(new AbsoluteLinkSpeedsAttribute(DynamicLinkAttributeFactory.this, UUID.randomUUID().toString(), layer, speedsData, identifier));
					manager.addAttribute(new RelativeLinkSpeedsAttribute(DynamicLinkAttributeFactory.this, UUID.randomUUID().toString(), layer, speedsData, identifier));

					layer.getGuiDelegate().decBusyness();
					indicator.finishedLoading();
				}
			});

			events.load(handlers);
		}
	}

	void createFromVehicleTracks() {

	}

	@Override
	public void save(Attribute attribute, DataOutputStream out, List<Id> ids) throws IOException {
		if(attribute instanceof AbsoluteLinkVolumesAttribute) {
			AbsoluteLinkVolumesAttribute attr = (AbsoluteLinkVolumesAttribute) attribute;
			LinkVolumesData data = attr.getData();
			// Only the attribute that the data reports as master user writes the block. Other
			// attributes over the same data refer to it through the data uuid in their record
			// alone.
			if(data.isMasterUser(attr)) {
				writeVolumes(out, ids, data);
			}
			out.writeUTF("ALV2");
			out.writeUTF(attr.getData().uuid);
			String identifier = attr.getIdentifier();
			out.writeBoolean(identifier != null);
			if (identifier != null) out.writeUTF(identifier);
			out.writeInt(attr.getTimeBinSize().ordinal());
			out.writeDouble(attr.getMultiplicator());
		}
		else if(attribute instanceof RelativeLinkVolumesAttribute) {
			RelativeLinkVolumesAttribute attr = (RelativeLinkVolumesAttribute) attribute;
			LinkVolumesData data = attr.getData();
			if(data.isMasterUser(attr)) {
				writeVolumes(out, ids, data);
			}
			out.writeUTF("RLV2");
			out.writeUTF(attr.getData().uuid);
			String identifier = attr.getIdentifier();
			out.writeBoolean(identifier != null);
			if (identifier != null) out.writeUTF(identifier);
			out.writeInt(attr.getTimeBinSize().ordinal());
			out.writeDouble(attr.getMultiplicator());
		}
		else if(attribute instanceof AbsoluteLinkSpeedsAttribute) {
			AbsoluteLinkSpeedsAttribute attr = (AbsoluteLinkSpeedsAttribute) attribute;
			LinkSpeedsData data = attr.getData();
			if(data.isMasterUser(attr)) {
				writeSpeeds(out, ids, data);
			}
			out.writeUTF("ALS2");
			out.writeUTF(attr.getData().uuid);
			String identifier = attr.getIdentifier();
			out.writeBoolean(identifier != null);
			if (identifier != null) out.writeUTF(identifier);
			out.writeInt(attr.getTimeBinSize().ordinal());
			out.writeInt(attr.getSpeedUnit().ordinal());
		}
		else if(attribute instanceof RelativeLinkSpeedsAttribute) {
			RelativeLinkSpeedsAttribute attr = (RelativeLinkSpeedsAttribute) attribute;
			LinkSpeedsData data = attr.getData();
			if(data.isMasterUser(attr)) {
				writeSpeeds(out, ids, data);
			}
			out.writeUTF("RLS2");
			out.writeUTF(attr.getData().uuid);
			String identifier = attr.getIdentifier();
			out.writeBoolean(identifier != null);
			if (identifier != null) out.writeUTF(identifier);
			out.writeInt(attr.getTimeBinSize().ordinal());
		}
		else {
			out.writeUTF("EOA");
		}
	}

	/**
	 * Writes the min and max times as doubles, then one entry per id in the order of ids: a
	 * presence flag, followed by the array when present. Reading back needs the same id list in
	 * the same order to map entries to links.
	 */
	private void writeVolumes(DataOutputStream out, List<Id> ids, LinkVolumesData data) throws IOException {
		out.writeUTF("LVD1");
		out.writeUTF(data.uuid);
		out.writeDouble(data.getMinTime());
		out.writeDouble(data.getMaxTime());
		out.writeInt(ids.size());
		for(Id id : ids) {
			SparseDoubleArray array = data.volumes.get(id);
			boolean hasData = array != null;
			out.writeBoolean(hasData);
			if(hasData) {
				SparseDoubleArrayIO.save(out, array);
			}
		}
	}

	/**
	 * Same layout as writeVolumes, under the LSD1 tag and using the speed arrays from data.data.
	 */
	private void writeSpeeds(DataOutputStream out, List<Id> ids, LinkSpeedsData data) throws IOException {
		out.writeUTF("LSD1");
		out.writeUTF(data.uuid);
		out.writeDouble(data.getMinTime());
		out.writeDouble(data.getMaxTime());
		out.writeInt(ids.size());
		for(Id id : ids) {
			LinkSpeedsSparseDataArray array = data.data.get(id);
			boolean hasData = array != null;
			out.writeBoolean(hasData);
			if(hasData) {
				LinkSpeedsSparseDataArrayIO.save(out, array);
			}
		}
	}

	/**
	 * Loading without a network layer is unsupported; callers must use the overload that takes the
	 * layer.
	 */
	@Override
	public Attribute load(DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Attribute load(NetworkLayer networkLayer, DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
		// A leading LVD1 or LSD1 tag means a data block comes before the attribute record. The
		// block is read into the cached data for its uuid, and the attribute tag that follows is
		// then read into type.
		String type = in.readUTF();
		if("LVD1".equals(type)) {
			String dataUuid = in.readUTF();
			LinkVolumesData data = getLinkVolumesData(dataUuid);
			readVolumes(in, ids, data);

			type = in.readUTF();
		}
		else if("LSD1".equals(type)) {
			String dataUuid = in.readUTF();
			LinkSpeedsData data = getLinkSpeedsData(dataUuid);
			readSpeeds(in, ids, data);

			type = in.readUTF();
		}
		if("ALV2".equals(type)) {
			String dataUuid = in.readUTF();
			String identifier = null;
			if (in.readBoolean()) identifier = in.readUTF();
			// Looking up the same uuid as the data block returns the object just filled, so the
			// attribute sees the loaded volumes. A record whose data was written earlier in the
			// stream finds it in the cache the same way, as long as that object is still held.
			LinkVolumesData data = getLinkVolumesData(dataUuid);
			AbsoluteLinkVolumesAttribute attr = new AbsoluteLinkVolumesAttribute(this, uuid, data, identifier);
			// The stored ordinal indexes TimeBinSize.values(); an ordinal outside the enum throws
			// ArrayIndexOutOfBoundsException.
			attr.setTimeBinSize(TimeBinSize.values()[in.readInt()]);
			attr.setMultiplicator(in.readDouble());
			return attr;
		}
		if("RLV2".equals(type)) {
			String dataUuid = in.readUTF();
			String identifier = null;
			if (in.readBoolean()) identifier = in.readUTF();
			LinkVolumesData data = getLinkVolumesData(dataUuid);
			RelativeLinkVolumesAttribute attr = new RelativeLinkVolumesAttribute(this, uuid, networkLayer, data, identifier);
			attr.setTimeBinSize(TimeBinSize.values()[in.readInt()]);
			attr.setMultiplicator(in.readDouble());
			return attr;
		}
		if("ALS2".equals(type)) {
			String dataUuid = in.readUTF();
			String identifier = null;
			if (in.readBoolean()) identifier = in.readUTF();
			LinkSpeedsData data = getLinkSpeedsData(dataUuid);
			AbsoluteLinkSpeedsAttribute attr = new AbsoluteLinkSpeedsAttribute(this, uuid, networkLayer, data, identifier);
			attr.setTimeBinSize(TimeBinSize.values()[in.readInt()]);
			attr.setSpeedUnit(SpeedUnit.values()[in.readInt()]);
			return attr;
		}
		if("RLS2".equals(type)) {
			String dataUuid = in.readUTF();
			String identifier = null;
			if (in.readBoolean()) identifier = in.readUTF();
			LinkSpeedsData data = getLinkSpeedsData(dataUuid);
			RelativeLinkSpeedsAttribute attr = new RelativeLinkSpeedsAttribute(this, uuid, networkLayer, data, identifier);
			attr.setTimeBinSize(TimeBinSize.values()[in.readInt()]);
			return attr;
		}
		// Version 1 records have no identifier flag, so the identifier is null and the time bin
		// ordinal follows the data uuid directly.
		if("ALV1".equals(type)) {  // first version without identifier
			String dataUuid = in.readUTF();
			LinkVolumesData data = getLinkVolumesData(dataUuid);
			AbsoluteLinkVolumesAttribute attr = new AbsoluteLinkVolumesAttribute(this, uuid, data, null);
			attr.setTimeBinSize(TimeBinSize.values()[in.readInt()]);
			attr.setMultiplicator(in.readDouble());
			return attr;
		}
		if("RLV1".equals(type)) {  // first version without identifier
			String dataUuid = in.readUTF();
			LinkVolumesData data = getLinkVolumesData(dataUuid);
			RelativeLinkVolumesAttribute attr = new RelativeLinkVolumesAttribute(this, uuid, networkLayer, data, null);
			attr.setTimeBinSize(TimeBinSize.values()[in.readInt()]);
			attr.setMultiplicator(in.readDouble());
			return attr;
		}
		if("ALS1".equals(type)) {  // first version without identifier
			String dataUuid = in.readUTF();
			LinkSpeedsData data = getLinkSpeedsData(dataUuid);
			AbsoluteLinkSpeedsAttribute attr = new AbsoluteLinkSpeedsAttribute(this, uuid, networkLayer, data, null);
			attr.setTimeBinSize(TimeBinSize.values()[in.readInt()]);
			attr.setSpeedUnit(SpeedUnit.values()[in.readInt()]);
			return attr;
		}
		if("RLS1".equals(type)) {  // first version without identifier
			String dataUuid = in.readUTF();
			LinkSpeedsData data = getLinkSpeedsData(dataUuid);
			RelativeLinkSpeedsAttribute attr = new RelativeLinkSpeedsAttribute(this, uuid, networkLayer, data, null);
			attr.setTimeBinSize(TimeBinSize.values()[in.readInt()]);
			return attr;
		}
		// EOA and any unrecognized tag both return null, with the stream left just after the tag.
		if("EOA".equals(type)) {  //End of Attributes
			return null;
		}
		return null;
	}

	/**
	 * Returns the cached data for uuid. When the entry is missing or its referent was collected,
	 * it stores and returns a new data object created with that uuid.
	 */
	private LinkVolumesData getLinkVolumesData(String uuid) {
		WeakReference<LinkVolumesData> data = volumesData.get(uuid);
		if(data == null || data.get() == null) {
			data = new WeakReference<>(new LinkVolumesData(uuid));
			volumesData.put(uuid, data);
		}
		LinkVolumesData linkVolumesData = data.get();
		return linkVolumesData;
	}

	private LinkSpeedsData getLinkSpeedsData(String uuid) {
		WeakReference<LinkSpeedsData> data = speedsData.get(uuid);
		if(data == null || data.get() == null) {
			data = new WeakReference<>(new LinkSpeedsData(uuid));
			speedsData.put(uuid, data);
		}
		return data.get();
	}

	/**
	 * Expects the stream to be just past the data uuid, which load has already read.
	 */
	private void readVolumes(DataInputStream in, List<Id> ids, LinkVolumesData data) throws IOException {
		double minTime = in.readDouble();
		double maxTime = in.readDouble();
		data.setMinTime(minTime);
		data.setMaxTime(maxTime);
		int idCount = in.readInt();
		// The i-th flag belongs to ids.get(i). A flagged entry beyond the end of ids throws
		// IndexOutOfBoundsException.
		for(int i = 0; i < idCount; i++) {
			boolean hasData = in.readBoolean();
			if(hasData) {
				SparseDoubleArray array = new SparseDoubleArray();
				SparseDoubleArrayIO.load(in, array);
				data.volumes.put(ids.get(i), array);
			}
		}
	}

	/**
	 * Same layout as readVolumes, but each array is a LinkSpeedsSparseDataArray stored into
	 * data.data.
	 */
	private void readSpeeds(DataInputStream in, List<Id> ids, LinkSpeedsData data) throws IOException {
		double minTime = in.readDouble();
		double maxTime = in.readDouble();
		data.setMinTime(minTime);
		data.setMaxTime(maxTime);
		int idCount = in.readInt();
		for(int i = 0; i < idCount; i++) {
			boolean hasData = in.readBoolean();
			if(hasData) {
				LinkSpeedsSparseDataArray array = new LinkSpeedsSparseDataArray();
				LinkSpeedsSparseDataArrayIO.load(in, array);
				data.data.put(ids.get(i), array);
			}
		}
	}

}
