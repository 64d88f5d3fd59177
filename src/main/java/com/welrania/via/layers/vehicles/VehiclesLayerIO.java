/*
 * Writes the vehicle tracks of a VehiclesLayerImpl scenario to binary streams and reads them back,
 * with one writer and one reader class per format number. Every writer except format 2 first emits
 * the network's link ids as a table, so that trips can refer to links by position; format 2 writes
 * link id strings inline. Readers resolve those ids against the network handed to
 * setDataDependencies, so that call has to come before loadData. Formats 3 to 6 use protobuf's
 * CodedInputStream/CodedOutputStream with varints, while formats 1, 2 and 7 use fixed-width
 * DataInput/DataOutput primitives. Formats 6 and 7 split the data into tagged sections that are
 * read in a loop until "EOD", and every reader calls calcExtent on the layer once loading is done.
 */
package com.welrania.via.layers.vehicles;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.data.scenario.VehicleTrack.Trip;
import com.welrania.via.data.scenario.VehicleTrack.TripLinks;
import com.welrania.via.data.vehicles.VehiclesDataset;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class VehiclesLayerIO {

	/**
	 * Used only to warn about a loaded vehicle attribute that is neither discrete nor numeric.
	 */
	private static final Logger LOG = LogManager.getLogger(VehiclesLayerIO.class);

	/**
	 * Private constructor; the class only groups the nested reader and writer classes.
	 */
	private VehiclesLayerIO() {

	}

	/**
	 * Rejects a negative count read from the stream before it sizes an array or a TripLinks. A
	 * varint above Integer.MAX_VALUE arrives here as a negative int, so a count of -1 raises
	 * IOException instead of a NegativeArraySizeException later.
	 */
	private static int checkedCount(final int count) throws IOException {
		if (count < 0) {
			throw new IOException("Invalid count in vehicle data: " + count);
		}
		return count;
	}

	/**
	 * Bounds-checked access for indices read from the stream. A null array (its table section was
	 * not read yet), a negative index or an index at or past the length gives an IOException. For
	 * a 5-element link table, index 4 succeeds and index 5 fails.
	 */
	private static <T> T elementAt(final T[] array, final int index) throws IOException {
		if (array == null || index < 0 || index >= array.length) {
			throw new IOException("Invalid index in vehicle data: " + index);
		}
		return array[index];
	}

	/**
	 *
	 *         <b>Version History:</b><br>
	 *         2: VehicleTrack<br>
	 *         3: Buffered and links written by indices<br>
	 *         4: traffic mode was added to the saved data<br>
	 *         5: Traffic modes were grouped<br>
	 *         6: Sections, positions on link and driver ids are stored<br>
	 *         7: Vehicle-Attributes are stored in the dataset<br>
	 *
	 */
	static class DataWriter_V2 implements LayerDataWriter {

		private final VehiclesLayerImpl layer;

		public DataWriter_V2(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 2;
		}

		@Override
		public void writeData(final DataOutputStream stream,
				final ProgressObserver progress) throws IOException {
			// Format 2 layout, all fixed-width through the DataOutputStream: vehicle count, then
			// for each vehicle its id string and trip count. Each trip has its link count and its
			// start and end time as floats, then each link's id string and enter time.
			// DataReader_V2 reads exactly this order, and the double times are narrowed to float.
			stream.writeInt(layer.scenario.vehicleTracks().size());
			for (VehicleTrack vehicle : layer.scenario.vehicleTracks().values()) {
				stream.writeUTF(vehicle.getId().toString());
				stream.writeInt(vehicle.getTrips().size());
				for (VehicleTrack.Trip trip : vehicle.getTrips()) {
					// The link count is taken from the iterator and written before the loop,
					// because the reader sizes its TripLinks from it.
					VehicleTrack.LinkIterator li = trip.getLinksIterator();
					stream.writeInt(li.size());
					stream.writeFloat((float) trip.getStartTime());
					stream.writeFloat((float) trip.getEndTime());
					while (li.hasNext()) {
						li.next();
						stream.writeUTF(li.link().getId().toString());
						stream.writeFloat(li.linkEnterTime());
					}
				}
			}
		}

		/**
		 * Declares the network under the key "network"; the readers' setDataDependencies looks up
		 * that key to resolve link ids.
		 */
		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> map = new HashMap<>();
			map.put("network", layer.networkDataSet);
			return map;
		}
	}

	static class DataWriter_V3 implements LayerDataWriter {

		private final VehiclesLayerImpl layer;

		DataWriter_V3(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 3;
		}

		@Override
		public void writeData(final DataOutputStream stream,
				final ProgressObserver progress) throws IOException {
			// Buffers up to 1024 * 4 * 1024 = 4,194,304 bytes before handing them to the wrapped
			// stream. The flush at the end of the method is what pushes the last buffered bytes
			// out.
			CodedOutputStream out = CodedOutputStream.newInstance(stream,
					1024 * 4 * 1024);
			// Link ids are written in network array order, and the map records each link's
			// position by object identity. A trip link then costs one varint index instead of its
			// id string, and DataReader_V3 rebuilds the array position for position.
			Link[] links = layer.networkDataSet.getNetwork().getLinks();
			out.writeRawVarint32(links.length);
			Reference2IntOpenHashMap<Link> map = new Reference2IntOpenHashMap<>();
			int cnt = 0;
			for (Link link : links) {
				out.writeStringNoTag(link.getId().toString());
				map.put(link, cnt);
				cnt++;
			}
			// Vehicle block of format 3: varint vehicle count, then per vehicle its id string and
			// varint trip count. Each trip has a varint link count and its start and end floats,
			// then each link's varint table index and enter time.
			out.writeRawVarint32(layer.scenario.vehicleTracks().size());
			for (VehicleTrack vehicle : layer.scenario.vehicleTracks().values()) {
				out.writeStringNoTag(vehicle.getId().toString());
				out.writeRawVarint32(vehicle.getTrips().size());
				for (VehicleTrack.Trip trip : vehicle.getTrips()) {
					VehicleTrack.LinkIterator li = trip.getLinksIterator();
					out.writeRawVarint32(li.size());
					out.writeFloatNoTag((float) trip.getStartTime());
					out.writeFloatNoTag((float) trip.getEndTime());
					while (li.hasNext()) {
						li.next();
						out.writeRawVarint32(map.getInt(li.link()));
						out.writeFloatNoTag(li.linkEnterTime());
					}
				}
			}
			// Without this flush, the part of the data still in the 4 MiB buffer never reaches the
			// DataOutputStream.
			out.flush();
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> map = new HashMap<String, Dataset>();
			map.put("network", layer.networkDataSet);
			return map;
		}
	}

	/**
	 * Stores Vehicles Dataset with traffic-mode data
	 */
	static class DataWriter_V4 implements LayerDataWriter {

		private final VehiclesLayerImpl layer;

		public DataWriter_V4(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 4;
		}

		@Override
		public void writeData(final DataOutputStream stream,
				final ProgressObserver progress) throws IOException {
			CodedOutputStream out = CodedOutputStream.newInstance(stream,
					1024 * 4 * 1024);
			Link[] links = layer.networkDataSet.getNetwork().getLinks();
			out.writeRawVarint32(links.length);
			Reference2IntOpenHashMap<Link> map = new Reference2IntOpenHashMap<>();
			int cnt = 0;
			for (Link link : links) {
				out.writeStringNoTag(link.getId().toString());
				map.put(link, cnt);
				cnt++;
			}
			out.writeRawVarint32(layer.scenario.vehicleTracks().size());
			for (VehicleTrack vehicle : layer.scenario.vehicleTracks().values()) {
				out.writeStringNoTag(vehicle.getId().toString());
				out.writeRawVarint32(vehicle.getTrips().size());
				for (VehicleTrack.Trip trip : vehicle.getTrips()) {
					VehicleTrack.LinkIterator li = trip.getLinksIterator();
					// The mode string comes first in each trip, ahead of the link count. A null
					// mode is stored as the literal text "null", so DataReader_V4 reads it back as
					// the string "null", not as null.
					if (trip.getMode() == null) {
						out.writeStringNoTag("null");
					} else {
						out.writeStringNoTag(trip.getMode());
					}
					// After the mode, the trip layout is the same as in format 3: link count,
					// start, end, then index and enter time per link.
					out.writeRawVarint32(li.size());
					out.writeFloatNoTag((float) trip.getStartTime());
					out.writeFloatNoTag((float) trip.getEndTime());
					while (li.hasNext()) {
						li.next();
						out.writeRawVarint32(map.getInt(li.link()));
						out.writeFloatNoTag(li.linkEnterTime());
					}
				}
			}
			out.flush();
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> map = new HashMap<String, Dataset>();
			map.put("network", layer.networkDataSet);
			return map;
		}
	}

	static class DataWriter_V5 implements LayerDataWriter {

		private final VehiclesLayerImpl layer;

		public DataWriter_V5(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 5;
		}

		@Override
		public void writeData(final DataOutputStream stream,
				final ProgressObserver progress) throws IOException {
			CodedOutputStream out = CodedOutputStream.newInstance(stream,
					1024 * 4 * 1024);
			Link[] links = layer.networkDataSet.getNetwork().getLinks();
			out.writeRawVarint32(links.length);
			// Keys links by reference, like the fastutil map of formats 3 and 4. The boxed Integer
			// from get is unboxed when written below.
			IdentityHashMap<Link, Integer> indexes = new IdentityHashMap<>();
			int cnt = 0;
			for (Link link : links) {
				out.writeStringNoTag(link.getId().toString());
				indexes.put(link, cnt);
				cnt++;
			}
			// Builds the mode dictionary on the fly. The first occurrence of a mode writes its new
			// index followed by its name; later occurrences write only the index. Trips with modes
			// car, bus, car give 0 "car", 1 "bus", 0. New indices come from modes.size(), so they
			// appear in ascending order without gaps, which DataReader_V5's index check relies on.
			HashMap<String, Integer> modes = new HashMap<>();
			cnt = 0;
			int nOfVehicles = layer.scenario.vehicleTracks().size();
			out.writeRawVarint32(nOfVehicles);
			for (VehicleTrack vehicle : layer.scenario.vehicleTracks().values()) {
				// Progress is reported before each vehicle, counting from 0 to nOfVehicles - 1.
				if (progress != null) {
					progress.statusUpdate(cnt++, nOfVehicles);
				}
				out.writeStringNoTag(vehicle.getId().toString());
				out.writeRawVarint32(vehicle.getTrips().size());
				for (VehicleTrack.Trip trip : vehicle.getTrips()) {
					String mode = trip.getMode();
					if (mode == null) {
						mode = "null";
					}
					Integer modeIdx = modes.get(mode);
					if (modeIdx == null) {
						modeIdx = modes.size();
						modes.put(mode, modeIdx);
						out.writeRawVarint32(modeIdx);
						out.writeStringNoTag(mode);
					} else {
						out.writeRawVarint32(modeIdx);
					}
					// Unlike format 4, the times follow the mode directly and come before the link
					// data.
					out.writeFloatNoTag((float) trip.getStartTime());
					out.writeFloatNoTag((float) trip.getEndTime());
					VehicleTrack.LinkIterator li = trip.getLinksIterator();
					// Variant tag 1 marks a trip with links. DataReader_V5 also accepts 0 (a trip
					// without links) and 2 (a transit leg), which this writer does not emit.
					out.writeRawVarint32(1);
					out.writeRawVarint32(li.size());
					while (li.hasNext()) {
						li.next();
						out.writeRawVarint32(indexes.get(li.link()));
						out.writeFloatNoTag(li.linkEnterTime());
					}
				}
			}
			out.flush();
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> map = new HashMap<String, Dataset>();
			map.put("network", layer.networkDataSet);
			return map;
		}
	}

	/**
	 * Writes links, modes and vehicle tracks as tagged sections, including the
	 * positions on the start and end link and the driver id of each trip.
	 */
	static class DataWriter_V6 implements LayerDataWriter {

		private final VehiclesLayerImpl layer;

		public DataWriter_V6(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 6;
		}

		@Override
		public void writeData(final DataOutputStream stream,
				final ProgressObserver progress) throws IOException {
			CodedOutputStream out = CodedOutputStream.newInstance(stream,
					1024 * 4 * 1024);

			// Each section begins with a tag string: "LI" for links, "MO" for modes and "VT" for
			// vehicle tracks, with "EOD" ending the data. DataReader_V6 dispatches on these tags
			// instead of on fixed positions.
			out.writeStringNoTag("LI");
			Link[] links = layer.networkDataSet.getNetwork().getLinks();
			out.writeRawVarint32(links.length);
			IdentityHashMap<Link, Integer> linkIndices = new IdentityHashMap<>();
			int cnt = 0;
			for (Link link : links) {
				out.writeStringNoTag(link.getId().toString());
				linkIndices.put(link, cnt);
				cnt++;
			}
			out.writeStringNoTag("MO");
			// Modes are gathered in a first pass over all trips so that the whole mode table can
			// precede the tracks, with null modes collected as "null". Indices follow the
			// HashSet's iteration order; the reader indexes into the written table, so that order
			// need not be stable.
			Set<String> modes = new HashSet<>();
			for (VehicleTrack track : layer.scenario.vehicleTracks().values()) {
				for (VehicleTrack.Trip trip : track.getTrips()) {
					String mode = trip.getMode();
					if (mode != null) {
						modes.add(mode);
					} else {
						modes.add("null");
					}
				}
			}
			cnt = 0;
			out.writeRawVarint32(modes.size());
			Map<String, Integer> modeIndices = new HashMap<>();
			for (String mode : modes) {
				modeIndices.put(mode, cnt);
				out.writeStringNoTag(mode);
				cnt++;
			}

			out.writeStringNoTag("VT");
			cnt = 0;
			int nOfVehicles = layer.scenario.vehicleTracks().size();
			out.writeRawVarint32(nOfVehicles);
			List<Id> fixedVehicleIds = new ArrayList<>();
			for (VehicleTrack vehicle : layer.scenario.vehicleTracks().values()) {
				if (progress != null) {
					progress.statusUpdate(cnt++, nOfVehicles);
				}
				out.writeStringNoTag(vehicle.getId().toString());
				fixedVehicleIds.add(vehicle.getId());
				out.writeRawVarint32(vehicle.getTrips().size());
				for (VehicleTrack.Trip trip : vehicle.getTrips()) {
					String mode = trip.getMode();
					if (mode == null) {
						mode = "null";
					}
					Integer modeIdx = modeIndices.get(mode);
					out.writeRawVarint32(modeIdx);

					out.writeFloatNoTag((float) trip.getStartTime());
					out.writeFloatNoTag((float) trip.getEndTime());

					// Positions on the start and end link are scaled by 15000 and truncated to
					// int. For example, 0.5 becomes 7500, and 0.33333 becomes 4999 (from 4999.95).
					// DataReader_V6 divides by 15000.0, so a position survives only to steps of
					// 1/15000.
					out.writeRawVarint32((int) (trip.getStartPositionOnLink() * 15000.0));
					out.writeRawVarint32((int) (trip.getEndPositionOnLink() * 15000.0));

					// Presence flag: false alone means no driver; true is followed by the driver
					// id string.
					Id driverId = trip.getDriverId();
					if (driverId == null) {
						out.writeBoolNoTag(false);
					} else {
						out.writeBoolNoTag(true);
						out.writeStringNoTag(driverId.toString());
					}

					VehicleTrack.LinkIterator li = trip.getLinksIterator();
					out.writeRawVarint32(li.size());
					while (li.hasNext()) {
						li.next();
						// A trip entry without a link is written as index -1; the readers turn any
						// negative index back into a null link.
						if (li.link() == null) {
							out.writeRawVarint32(-1);
						} else {
							out.writeRawVarint32(linkIndices.get(li.link()));
						}
						out.writeFloatNoTag(li.linkEnterTime());
					}
				}
			}
			// End marker that stops DataReader_V6's section loop.
			out.writeStringNoTag("EOD");
			out.flush();
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> map = new HashMap<String, Dataset>();
			map.put("network", layer.networkDataSet);
			return map;
		}
	}

	/**
	 *
	 * <b>Version History:</b>
	 * <ul>
	 * <li>7: Vehicle-Attributes are stored in the dataset
	 * </ul>
	 *
	 */
	static class DataWriter_V7 implements LayerDataWriter {

		private final VehiclesLayerImpl layer;

		public DataWriter_V7(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 7;
		}

		@Override
		public void writeData(final DataOutputStream out,
				final ProgressObserver progress) throws IOException {

			// Same sections as format 6, but written straight to the DataOutputStream. Tags and
			// ids go through writeUTF (length-prefixed modified UTF-8, at most 65535 encoded
			// bytes). Counts, indices and scaled positions are 4-byte ints, so -1 for a missing
			// link is a plain int.
			out.writeUTF("LI");
			Link[] links = layer.networkDataSet.getNetwork().getLinks();
			out.writeInt(links.length);
			Reference2IntOpenHashMap<Link> map = new Reference2IntOpenHashMap<>();
			int cnt = 0;
			for (Link link : links) {
				out.writeUTF(link.getId().toString());
				map.put(link, cnt);
				cnt++;
			}
			out.writeUTF("MO");
			Set<String> modes = new HashSet<>();
			for (VehicleTrack track : layer.scenario.vehicleTracks().values()) {
				for (VehicleTrack.Trip trip : track.getTrips()) {
					String mode = trip.getMode();
					if (mode != null) {
						modes.add(mode);
					} else {
						modes.add("null");
					}
				}
			}
			cnt = 0;
			out.writeInt(modes.size());
			Map<String, Integer> modeIndices = new HashMap<>();
			for (String mode : modes) {
				modeIndices.put(mode, cnt);
				out.writeUTF(mode);
				cnt++;
			}

			out.writeUTF("VT");
			cnt = 0;
			int nOfVehicles = layer.scenario.vehicleTracks().size();
			out.writeInt(nOfVehicles);
			// Records the vehicle order of the "VT" section. Each attribute saves its values
			// against this list, and DataReader_V7 rebuilds the same list while reading the tracks
			// so the values line up with vehicles.
			List<Id> fixedVehicleIds = new ArrayList<>();
			for (VehicleTrack vehicle : layer.scenario.vehicleTracks().values()) {
				if (progress != null) {
					progress.statusUpdate(cnt++, nOfVehicles);
				}
				out.writeUTF(vehicle.getId().toString());
				fixedVehicleIds.add(vehicle.getId());
				out.writeInt(vehicle.getTrips().size());
				for (VehicleTrack.Trip trip : vehicle.getTrips()) {
					String mode = trip.getMode();
					if (mode == null) {
						mode = "null";
					}
					Integer modeIdx = modeIndices.get(mode);
					out.writeInt(modeIdx);

					out.writeFloat((float) trip.getStartTime());
					out.writeFloat((float) trip.getEndTime());

					out.writeInt((int) (trip.getStartPositionOnLink() * 15000.0));
					out.writeInt((int) (trip.getEndPositionOnLink() * 15000.0));

					Id driverId = trip.getDriverId();
					if (driverId == null) {
						out.writeBoolean(false);
					} else {
						out.writeBoolean(true);
						out.writeUTF(driverId.toString());
					}

					VehicleTrack.LinkIterator li = trip.getLinksIterator();
					out.writeInt(li.size());
					while (li.hasNext()) {
						li.next();
						if (li.link() == null) {
							out.writeInt(-1);
						} else {
							out.writeInt(map.getInt(li.link()));
						}
						out.writeFloat(li.linkEnterTime());
					}
				}
			}
			// Only attributes reporting isRemovable are stored. The first pass counts them to size
			// the array and the second fills it. The counter is reset in between, so it ends equal
			// to the array length that is written as the count.
			out.writeUTF("ATTR");
			Collection<? extends Attribute> allAttributes = layer.attributes().getAttributes();
			int attributesCount = 0;
			for (Attribute attribute : allAttributes) {
				if (attribute.isRemovable()) {
					attributesCount++;
				}
			}
			Attribute[] customAttributes = new Attribute[attributesCount];
			attributesCount = 0;
			for (Attribute attribute : allAttributes) {
				if (attribute.isRemovable()) {
					customAttributes[attributesCount] = attribute;
					attributesCount++;
				}
			}
			out.writeInt(attributesCount);
			for (Attribute customAttribute : customAttributes) {
				// Each attribute entry is its name, UUID and factory key, followed by whatever its
				// save method writes for the vehicles in fixedVehicleIds order. The reader uses
				// the factory key with getAttributeFactory to pick the loader.
				out.writeUTF(customAttribute.getName());
				out.writeUTF(customAttribute.getUUID());
				out.writeUTF(customAttribute.getFactory().getKey());
				customAttribute.save(out, fixedVehicleIds);
			}
			out.writeUTF("EOD");
			out.flush();
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> map = new HashMap<>();
			map.put("network", layer.networkDataSet);
			int counter = 0;

			// Besides the network, this declares every VehiclesDataset the model's data manager
			// returns, under the keys vehicles_0, vehicles_1 and so on in iteration order.
			// DataReader_V7 reads only the "network" entry.
			for (VehiclesDataset vehDS : layer.getModel().getDataManager().getAllDataSetsForClass(VehiclesDataset.class)) {
				map.put("vehicles_" + counter, vehDS);
				counter++;
			}
			return map;
		}
	}

	static class DataReader_V1 implements LayerDataReader {

		private final VehiclesLayerImpl layer;

		public DataReader_V1(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public void setDataDependencies(final Map<String, Dataset> dependencies) {
			// Passes the network dataset to the layer; loadData then resolves link ids through
			// layer.networkDataSet.
			layer.setNetwork((NetworkDataset) dependencies.get("network"));
		}

		@Override
		public void loadData(final DataInputStream stream,
				final ProgressObserver progress) throws IOException {
			// Format 1 has the same layout as format 2, except that each link entry carries a
			// second float after the enter time.
			final int nOfAgents = stream.readInt();
			for (int i = 0; i < nOfAgents; i++) {
				// Tracks come from getOrCreate, so a vehicle id that repeats in the stream appends
				// its trips to the same track.
				final Id agentId = IdCache.get(stream.readUTF());
				final int nOfTrips = stream.readInt();
				VehicleTrack vehicle = layer.scenario.vehicleTracks()
						.getOrCreate(agentId);
				for (int j = 0; j < nOfTrips; j++) {
					final int nOfRoads = checkedCount(stream.readInt());
					final float tripStartTime = stream.readFloat();
					final float tripEndTime = stream.readFloat();
					TripLinks tripLinks = new VehicleTrack.TripLinks(nOfRoads);
					for (int k = 0; k < nOfRoads; k++) {
						Id linkId = IdCache.get(Id.create(stream.readUTF()));
						float startTime = stream.readFloat();
						// The extra float of format 1 is read only to keep the stream aligned, and
						// its value is dropped.
						stream.readFloat();
						tripLinks.add(startTime, layer.networkDataSet
								.getNetwork().getLink(linkId));

					}
					// These formats store no mode, link positions or driver. Each trip therefore
					// gets mode "car", the vehicle id as driver and 1.0 for both positions.
					vehicle.addTrip(new Trip(tripStartTime, tripEndTime, "car",
							tripLinks, agentId, 1.0, 1.0));
				}
			}
			// The extent is computed once, after all tracks have been added.
			layer.calcExtent();
		}
	}

	static class DataReader_V2 implements LayerDataReader {

		private final VehiclesLayerImpl layer;

		public DataReader_V2(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public void setDataDependencies(final Map<String, Dataset> dependencies) {
			layer.setNetwork((NetworkDataset) dependencies.get("network"));
		}

		@Override
		public void loadData(final DataInputStream stream,
				final ProgressObserver progress) throws IOException {
			final int nOfAgents = stream.readInt();
			for (int i = 0; i < nOfAgents; i++) {
				final Id agentId = IdCache.get(stream.readUTF());
				final int nOfTrips = stream.readInt();
				VehicleTrack vehicle = layer.scenario.vehicleTracks()
						.getOrCreate(agentId);
				for (int j = 0; j < nOfTrips; j++) {
					final int nOfRoads = checkedCount(stream.readInt());
					final float tripStartTime = stream.readFloat();
					final float tripEndTime = stream.readFloat();
					TripLinks roadTrips = new VehicleTrack.TripLinks(nOfRoads);
					for (int k = 0; k < nOfRoads; k++) {
						Id linkId = IdCache.get(Id.create(stream.readUTF()));
						float startTime = stream.readFloat();
						roadTrips.add(startTime, layer.networkDataSet
								.getNetwork().getLink(linkId));
					}
					vehicle.addTrip(new Trip(tripStartTime, tripEndTime, "car",
							roadTrips, agentId, 1.0, 1.0));
				}
			}
			layer.calcExtent();
		}
	}

	static class DataReader_V3 implements LayerDataReader {

		private final VehiclesLayerImpl layer;

		public DataReader_V3(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public void setDataDependencies(final Map<String, Dataset> dependencies) {
			layer.setNetwork((NetworkDataset) dependencies.get("network"));
		}

		@Override
		public void loadData(final DataInputStream stream,
				final ProgressObserver progress) throws IOException {
			CodedInputStream in = CodedInputStream.newInstance(stream);
			// Link table: each id is looked up in the current network, so entry i maps the
			// writer's index i to this network's Link object.
			int nOfLinks = checkedCount(in.readRawVarint32());
			Link[] links = new Link[nOfLinks];
			for (int i = 0; i < nOfLinks; i++) {
				Id linkId = IdCache.get(Id.create(in.readString()));
				links[i] = layer.networkDataSet.getNetwork().getLink(linkId);
			}
			// The vehicle and trip counts skip checkedCount; a negative value just makes its loop
			// run zero times.
			int nOfAgents = in.readRawVarint32();
			for (int i = 0; i < nOfAgents; i++) {
				if (progress != null) {
					progress.statusUpdate(i, nOfAgents);
				}
				// CodedInputStream enforces a limit on the total bytes read. Resetting the counter
				// for each vehicle means only one vehicle's bytes count against it, so streams
				// larger than the limit still load.
				in.resetSizeCounter();
				final Id agentId = IdCache.get(in.readString());
				int nOfTrips = in.readRawVarint32();
				VehicleTrack vehicle = layer.scenario.vehicleTracks()
						.getOrCreate(agentId);
				for (int j = 0; j < nOfTrips; j++) {
					final int nOfRoads = checkedCount(in.readRawVarint32());
					final float tripStartTime = in.readFloat();
					final float tripEndTime = in.readFloat();
					TripLinks roadTrips = new VehicleTrack.TripLinks(nOfRoads);
					for (int k = 0; k < nOfRoads; k++) {
						int linkIndex = in.readRawVarint32();
						final float startTime = in.readFloat();
						// elementAt turns an index outside the link table into an IOException
						// instead of an ArrayIndexOutOfBoundsException.
						roadTrips.add(startTime, elementAt(links, linkIndex));
					}
					vehicle.addTrip(new Trip(tripStartTime, tripEndTime, "car",
							roadTrips, agentId, 1.0, 1.0));
				}
			}
			layer.calcExtent();
		}
	}

	static class DataReader_V4 implements LayerDataReader {

		private final VehiclesLayerImpl layer;

		DataReader_V4(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public void setDataDependencies(final Map<String, Dataset> dependencies) {
			layer.setNetwork((NetworkDataset) dependencies.get("network"));
		}

		@Override
		public void loadData(final DataInputStream stream,
				final ProgressObserver progress) throws IOException {
			CodedInputStream in = CodedInputStream.newInstance(stream);
			int nOfLinks = checkedCount(in.readRawVarint32());
			Link[] links = new Link[nOfLinks];
			for (int i = 0; i < nOfLinks; i++) {
				Id linkId = IdCache.get(Id.create(in.readString()));
				links[i] = layer.networkDataSet.getNetwork().getLink(linkId);
			}
			int nOfAgents = in.readRawVarint32();
			for (int i = 0; i < nOfAgents; i++) {
				if (progress != null) {
					progress.statusUpdate(i, nOfAgents);
				}
				in.resetSizeCounter();
				final Id agentId = IdCache.get(in.readString());
				int nOfTrips = in.readRawVarint32();
				VehicleTrack vehicle = layer.scenario.vehicleTracks()
						.getOrCreate(agentId);
				for (int j = 0; j < nOfTrips; j++) {
					// The mode is read before the link count, matching DataWriter_V4. The "null"
					// text written for missing modes stays the string "null".
					String mode = in.readString();
					final int nOfRoads = checkedCount(in.readRawVarint32());
					final float tripStartTime = in.readFloat();
					final float tripEndTime = in.readFloat();
					TripLinks roadTrips = new VehicleTrack.TripLinks(nOfRoads);
					for (int k = 0; k < nOfRoads; k++) {
						int linkIndex = in.readRawVarint32();
						final float startTime = in.readFloat();
						roadTrips.add(startTime, elementAt(links, linkIndex));
					}
					vehicle.addTrip(new Trip(tripStartTime, tripEndTime, mode,
							roadTrips, agentId, 1.0, 1.0));
				}
			}
			layer.calcExtent();
		}
	}

	static class DataReader_V5 implements LayerDataReader {

		private final VehiclesLayerImpl layer;

		DataReader_V5(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public void setDataDependencies(final Map<String, Dataset> dependencies) {
			layer.setNetwork((NetworkDataset) dependencies.get("network"));
		}

		@Override
		public void loadData(final DataInputStream stream,
				final ProgressObserver progress) throws IOException {
			CodedInputStream in = CodedInputStream.newInstance(stream);
			int nOfLinks = checkedCount(in.readRawVarint32());
			Link[] links = new Link[nOfLinks];
			for (int i = 0; i < nOfLinks; i++) {
				Id linkId = IdCache.get(Id.create(in.readString()));
				links[i] = layer.networkDataSet.getNetwork().getLink(linkId);
			}
			// The mode table starts empty and grows as new indices arrive; modeCount is the number
			// of names read so far.
			String[] modes = {};
			int modeCount = 0;
			// One empty TripLinks instance is shared by every variant-0 trip.
			VehicleTrack.TripLinks emptyTripLinks = new VehicleTrack.TripLinks();
			int nOfAgents = in.readRawVarint32();
			for (int i = 0; i < nOfAgents; i++) {
				if (progress != null) {
					progress.statusUpdate(i, nOfAgents);
				}
				in.resetSizeCounter();
				Id vehicleId = IdCache.get(in.readString());
				int nOfTrips = in.readRawVarint32();
				VehicleTrack vehicle = layer.scenario.vehicleTracks()
						.getOrCreate(vehicleId);
				for (int j = 0; j < nOfTrips; j++) {
					int modeIdx = in.readRawVarint32();
					// An index may be at most modeCount. Equal means a new mode whose name
					// follows; smaller means a mode already read. With two names read, index 2 is
					// accepted as new and index 3 is rejected.
					if (modeIdx < 0 || modeIdx > modeCount) {
						throw new IOException("Invalid mode index in vehicle data: " + modeIdx);
					}
					String[] tmp;
					// Each step sets the length to (length + 1) * 2, giving 2, 6, 14 and so on;
					// the loop repeats until modeIdx fits.
					while (modeIdx >= modes.length) {
						tmp = new String[(modes.length + 1) * 2];
						System.arraycopy(modes, 0, tmp, 0, modes.length);
						modes = tmp;
					}
					String mode = modes[modeIdx];
					// a mode index seen for the first time is followed by the mode's name
					if (mode == null) {
						mode = StringCache.get(in.readString());
						modes[modeIdx] = mode;
						modeCount++;

					}
					final float tripStartTime = in.readFloat();
					final float tripEndTime = in.readFloat();
					// The variant decides what follows the times: 0 adds a trip with no links, 1 a
					// trip with its link list, 2 a transit leg.
					int variant = in.readRawVarint32();
					if (variant == 0) {
						vehicle.addTrip(new Trip(tripStartTime, tripEndTime,
								mode, emptyTripLinks, vehicleId, 1.0, 1.0));
					} else if (variant == 1) {
						int nOfRoads = checkedCount(in.readRawVarint32());
						VehicleTrack.TripLinks roadTrips = new VehicleTrack.TripLinks(
								nOfRoads);
						for (int k = 0; k < nOfRoads; k++) {
							int linkIndex = in.readRawVarint32();
							final float startTime = in.readFloat();
							roadTrips.add(startTime, elementAt(links, linkIndex));
						}
						vehicle.addTrip(new Trip(tripStartTime, tripEndTime,
								mode, roadTrips, vehicleId, 1.0, 1.0));
					} else if (variant == 2) {
						// Variant 2 carries an optional boarding stop, an optional alighting stop,
						// a boarding time and an optional boarded vehicle; each optional id is
						// preceded by a presence flag. The stop ids are read even though the
						// TransitLeg is built from the times and the boarded vehicle, because
						// reading them keeps the stream aligned for the next trip.
						Id boardingStopId = in.readBool() ? IdCache.get(in
								.readString()) : null;
						Id alightingStopId = in.readBool() ? IdCache.get(in
								.readString()) : null;
						float boardingTime = in.readFloat();
						Id boardedVehicleId = in.readBool() ? IdCache.get(in
								.readString()) : null;
						layer.scenario.transit().addTransitLeg(vehicleId,
								new TransitLeg(tripStartTime,
										boardingTime, tripEndTime, 0,
										boardedVehicleId));
					}
				}
			}
			layer.calcExtent();

			// Transit legs are completed only after every vehicle has been read, so every leg is
			// registered by then.
			layer.scenario.transit().completeTransitLegs();
		}
	}

	/**
	 * The V6 read mode is based on V5
	 */
	static class DataReader_V6 implements LayerDataReader {

		private final VehiclesLayerImpl layer;
		/**
		 * State filled in by separate calls. The network comes from setDataDependencies; links and
		 * modes come from the "LI" and "MO" sections, and loadVehicleTracks indexes into them.
		 * fixedIds collects vehicle ids in stream order.
		 */
		private Network network = null;
		private Link[] links = null;
		private String[] modes = null;
		private final List<Id> fixedIds = new ArrayList<>();

		DataReader_V6(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public void setDataDependencies(final Map<String, Dataset> dependencies) {
			NetworkDataset nds = (NetworkDataset) dependencies.get("network");
			// Kept here because loadLinkIndices resolves ids through this field, so this call must
			// precede loadData.
			network = nds.getNetwork();
			layer.setNetwork(nds);
		}

		@Override
		public void loadData(final DataInputStream stream,
				final ProgressObserver progress) throws IOException {
			CodedInputStream in = CodedInputStream.newInstance(stream);
			String part;
			// Reads section tags until "EOD"; a tag matching no section consumes only the tag
			// itself. "LI" and "MO" must come before "VT". Otherwise elementAt finds a null table
			// and throws IOException.
			do {
				part = in.readString();
				if ("LI".equals(part)) {
					loadLinkIndices(in);
				}
				if ("MO".equals(part)) {
					loadModes(in);
				}
				if ("VT".equals(part)) {
					loadVehicleTracks(in, progress);
				}
			} while (!"EOD".equals(part));
			layer.calcExtent();
		}

		private void loadLinkIndices(final CodedInputStream stream)
				throws IOException {
			int linkCount = checkedCount(stream.readRawVarint32());
			Link[] links = new Link[linkCount];
			for (int i = 0; i < linkCount; i++) {
				String linkId = stream.readString();
				Id id = IdCache.get(Id.create(linkId));
				Link link = network.getLink(id);
				links[i] = link;
				// Resetting the size counter after each entry keeps long link tables within the
				// CodedInputStream byte limit.
				stream.resetSizeCounter();
			}
			this.links = links;
		}

		private void loadModes(final CodedInputStream stream)
				throws IOException {
			int modesCount = checkedCount(stream.readRawVarint32());
			String[] modes = new String[modesCount];
			for (int i = 0; i < modesCount; i++) {
				modes[i] = stream.readString();
				stream.resetSizeCounter();
			}
			this.modes = modes;
		}

		private void loadVehicleTracks(final CodedInputStream stream,
				final ProgressObserver progress) throws IOException {
			int vehicleTrackCount = stream.readRawVarint32();
			for (int i = 0; i < vehicleTrackCount; i++) {
				if (progress != null) {
					progress.statusUpdate(i, vehicleTrackCount);
				}

				String vehicleId = stream.readString();
				Id vehId = IdCache.get(Id.create(vehicleId));
				fixedIds.add(vehId);
				VehicleTrack vehicle = layer.scenario.vehicleTracks()
						.getOrCreate(vehId);
				int tripsCount = stream.readRawVarint32();
				for (int tripIndex = 0; tripIndex < tripsCount; tripIndex++) {
					int modeIndex = stream.readRawVarint32();
					// The mode index is checked against the table from the "MO" section.
					String mode = elementAt(modes, modeIndex);
					float startTime = stream.readFloat();
					float endTime = stream.readFloat();
					int startPosition = stream.readRawVarint32();
					int endPosition = stream.readRawVarint32();
					Id driverId = null;
					if (stream.readBool()) {
						// The driver id is made with Id.create alone, while vehicle and link ids
						// also go through IdCache.
						driverId = Id.create(stream.readString());
					}
					int linksCount = checkedCount(stream.readRawVarint32());
					TripLinks links = new VehicleTrack.TripLinks(linksCount);
					for (int linkCounter = 0; linkCounter < linksCount; linkCounter++) {
						int linkIndex = stream.readRawVarint32();
						float linkEnterTime = stream.readFloat();
						Link link = null;
						// A negative index yields a null link, matching the -1 that the writer
						// emits for missing links.
						if (linkIndex >= 0) {
							link = elementAt(this.links, linkIndex);
						}
						links.add(linkEnterTime, link);
						stream.resetSizeCounter();
					}
					// Stored positions are divided by 15000.0, so 7500 becomes 0.5 again.
					Trip trip = new VehicleTrack.Trip(startTime, endTime, mode,
							links, driverId, startPosition / 15000.0,
							endPosition / 15000.0);
					vehicle.addTrip(trip);
				}
			}
		}
	}

	static class DataReader_V7 implements LayerDataReader {

		private final VehiclesLayerImpl layer;
		private Network network = null;
		private Link[] links = null;
		private String[] modes = null;
		private final List<Id> fixedIds = new ArrayList<>();

		DataReader_V7(final VehiclesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public void setDataDependencies(final Map<String, Dataset> dependencies) {
			NetworkDataset nds = (NetworkDataset) dependencies.get("network");
			network = nds.getNetwork();
			layer.setNetwork(nds);
		}

		@Override
		public void loadData(final DataInputStream in,
				final ProgressObserver progress) throws IOException {
			// Same section loop as format 6, reading tags with readUTF and adding an "ATTR"
			// section. "VT" has to come before "ATTR" because attribute values are loaded against
			// fixedIds.
			String part;
			do {
				part = in.readUTF();
				if ("LI".equals(part)) {
					loadLinkIndices(in);
				}
				if ("MO".equals(part)) {
					loadModes(in);
				}
				if ("VT".equals(part)) {
					loadVehicleTracks(in, progress);
				}
				if ("ATTR".equals(part)) {
					// DataInputStream does no buffering of its own, so the wrapper reads from the
					// same stream, and the next readUTF continues right after the attribute data.
					loadVehicleAttributes(new DataInputStream(in), progress);
				}
			} while (!"EOD".equals(part));
			layer.calcExtent();
		}

		private void loadLinkIndices(final DataInputStream stream)
				throws IOException {
			// Counts here are 4-byte ints rather than varints, but they go through the same
			// negative check.
			int linkCount = checkedCount(stream.readInt());
			Link[] links = new Link[linkCount];
			for (int i = 0; i < linkCount; i++) {
				String linkId = stream.readUTF();
				Id id = IdCache.get(Id.create(linkId));
				Link link = network.getLink(id);
				links[i] = link;
			}
			this.links = links;
		}

		private void loadModes(final DataInputStream stream) throws IOException {
			int modesCount = checkedCount(stream.readInt());
			String[] modes = new String[modesCount];
			for (int i = 0; i < modesCount; i++) {
				modes[i] = stream.readUTF();
			}
			this.modes = modes;
		}

		private void loadVehicleTracks(final DataInputStream stream,
				final ProgressObserver progress) throws IOException {
			int vehicleTrackCount = stream.readInt();
			for (int i = 0; i < vehicleTrackCount; i++) {
				if (progress != null) {
					progress.statusUpdate(i, vehicleTrackCount);
				}

				String vehicleId = stream.readUTF();
				Id vehId = IdCache.get(Id.create(vehicleId));
				// This list reproduces DataWriter_V7's fixedVehicleIds, so an attribute's i-th
				// value belongs to the i-th vehicle read.
				fixedIds.add(vehId);
				VehicleTrack vehicle = layer.scenario.vehicleTracks()
						.getOrCreate(vehId);
				int tripsCount = stream.readInt();
				for (int tripIndex = 0; tripIndex < tripsCount; tripIndex++) {
					int modeIndex = stream.readInt();
					String mode = elementAt(modes, modeIndex);
					float startTime = stream.readFloat();
					float endTime = stream.readFloat();
					int startPosition = stream.readInt();
					int endPosition = stream.readInt();
					Id driverId = null;
					if (stream.readBoolean()) {
						driverId = Id.create(stream.readUTF());
					}
					int linksCount = checkedCount(stream.readInt());
					TripLinks links = new VehicleTrack.TripLinks(linksCount);
					for (int linkCounter = 0; linkCounter < linksCount; linkCounter++) {
						int linkIndex = stream.readInt();
						float linkEnterTime = stream.readFloat();
						Link link = null;
						if (linkIndex >= 0) {
							link = elementAt(this.links, linkIndex);
						}
						links.add(linkEnterTime, link);
					}
					Trip trip = new VehicleTrack.Trip(startTime, endTime, mode,
							links, driverId, startPosition / 15000.0,
							endPosition / 15000.0);
					vehicle.addTrip(trip);
				}
			}
		}

		private void loadVehicleAttributes(final DataInputStream stream,
				final ProgressObserver progress) throws IOException {

			// Each entry holds a name, UUID and factory key, followed by the data that the
			// factory's load method consumes.
			int cntAttributes = stream.readInt();
			if (cntAttributes == 0) {
				return;
			}
			for (int i = 0; i < cntAttributes; i++) {
				String name = stream.readUTF();
				String uuid = stream.readUTF();
				String factoryKey = stream.readUTF();
				AttributeFactory factory = layer.getAttributeFactory(factoryKey);
				if (factory != null) {
					Attribute attribute = factory.load(stream, fixedIds, name,
							uuid);
					// Discrete and numeric attributes are added to the layer's attribute set. Any
					// other non-null result is only logged and dropped, and a null result is
					// ignored.
					if (attribute instanceof DiscreteAttribute) {
						layer.attributes().addAttribute(attribute);
					} else if (attribute instanceof NumericAttribute) {
						layer.attributes().addAttribute(attribute);
					} else if (attribute != null) {
						LOG.warn("Could not load vehicle-attribute "
								+ attribute);
					}
				}
			}

		}

	}
}
