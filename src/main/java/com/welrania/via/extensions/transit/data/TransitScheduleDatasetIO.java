/*
 * Writes a transit schedule dataset to a binary stream and reads it back, in two format versions,
 * each a matching writer and reader pair. Both sides must handle fields in exactly the same order:
 * stops first (id, optional name, x, y, blocking flag, optional link id), then lines, each with
 * its routes, route stops, optional network route and departures. Each optional value is preceded
 * by a boolean presence flag, and undefined stop offsets are stored as NaN. Version 2 writes both
 * counts first, then schedule attributes, and adds an attribute block after each stop, line, route
 * and departure. Readers add into the dataset's existing schedule, and stops must be loaded before
 * route stops can look up their facility ids.
 */
package com.welrania.via.extensions.transit.data;

import com.welrania.mistam.attributes.AttributesDataStreamReader;
import com.welrania.mistam.attributes.AttributesDataStreamWriter;
import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.DepartureImpl;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitLineImpl;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteImpl;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStopImpl;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitScheduleImpl;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacilityImpl;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.mistam.routes.NetworkRouteImpl;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Only groups the versioned reader and writer classes; the private constructor means no instances
 * can be made.
 */
public final class TransitScheduleDatasetIO {
	private TransitScheduleDatasetIO() {
	}

	/**
	 * Writes format version 1, which has no attribute blocks and puts the stop count right before
	 * the stops and the line count right before the lines.
	 */
	static class DataWriter_V1 implements DataWriter {

		private final TransitScheduleDataset dataset;

		public DataWriter_V1(final TransitScheduleDataset dataset) {
			this.dataset = dataset;
		}

		@Override
		public long getVersion() {
			// DataReader_V1 reads the layout this writer produces, so changing either class means
			// changing the other one in the same way.
			return 1;
		}

		@Override
		public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
			// Every count is written before its items, and the reader loops over exactly that
			// many, so a count that differs from the number of items iterated would misalign every
			// later field.
			TransitSchedule s = this.dataset.getTransitSchedule();

			/* Handle all Stops for total number. */
			stream.writeInt(s.getNumberOfFacilities());
			for (TransitStopFacility stop : s.getFacilities()) {
				stream.writeUTF(stop.getId().toString());

				String name = stop.getName();
				// A null name is written as a false flag with no string, and the reader turns that
				// back into null.
				boolean hasName = name != null;
				stream.writeBoolean(hasName);
				if (hasName) {
					stream.writeUTF(name);
				}

				stream.writeDouble(stop.getCoord().getX());
				stream.writeDouble(stop.getCoord().getY());
				// Coordinates and the blocking flag are always present and have no presence flag.
				stream.writeBoolean(stop.getIsBlockingLane());

				Id linkId = stop.getLinkId();
				boolean hasLinkId = linkId != null;
				stream.writeBoolean(hasLinkId);
				if (hasLinkId) {
					stream.writeUTF(linkId.toString());
				}
			}

			/* Handle all TransitLines */
			stream.writeInt(s.getNumberOfTransitLines());
			for (TransitLine line : s.getTransitLines()) {
				stream.writeUTF(line.getId().toString());
				stream.writeInt(line.getNumberOfRoutes());

				for (TransitRoute route : line.getRoutes()) {
					stream.writeUTF(route.getId().toString());
					String desc = route.getDescription();
					boolean hasDesc = desc != null;
					stream.writeBoolean(hasDesc);
					if (hasDesc) {
						stream.writeUTF(desc);
					}
					stream.writeUTF(route.getTransportMode());

					stream.writeInt(route.getStops().size());
					for (TransitRouteStop stop : route.getStops()) {
						double d = stop.getArrivalOffset();
						// Undefined offsets are replaced by NaN so the reader can detect them with
						// Double.isNaN and restore Time.getUndefinedTime(); a defined offset such
						// as 120.0 is written unchanged.
						stream.writeDouble(Time.isUndefinedtime(d) ? Double.NaN : d);
						d = stop.getDepartureOffset();
						stream.writeDouble(Time.isUndefinedtime(d) ? Double.NaN : d);
						// Only the facility id is stored, and the reader looks it up among the
						// stops it has already read, so each route stop's facility must also be
						// among the schedule's facilities.
						stream.writeUTF(stop.getStopFacility().getId().toString());
					}
					NetworkRoute netRoute = route.getRoute();
					boolean hasNetRoute = netRoute != null;
					stream.writeBoolean(hasNetRoute);
					if (hasNetRoute) {
						// A network route is written as start link, then the count and ids of the
						// links in between, then end link, then an optional vehicle id.
						stream.writeUTF(netRoute.getStartLinkId().toString());
						stream.writeInt(netRoute.getLinkIds().size());
						for (Id linkId : netRoute.getLinkIds()) {
							stream.writeUTF(linkId.toString());
						}
						stream.writeUTF(netRoute.getEndLinkId().toString());
						boolean hasVehicleId = netRoute.getVehicleId() != null;
						stream.writeBoolean(hasVehicleId);
						if (hasVehicleId) {
							stream.writeUTF(netRoute.getVehicleId().toString());
						}
					}

					stream.writeInt(route.getNumberOfDepartures());
					for (Departure d : route.getDepartures()) {
						stream.writeUTF(d.getId().toString());
						// The departure time is written as is, with no NaN mapping, unlike the
						// stop offsets above.
						stream.writeDouble(d.getDepartureTime());
						boolean hasVehicleId = d.getVehicleId() != null;
						stream.writeBoolean(hasVehicleId);
						if (hasVehicleId) {
							stream.writeUTF(d.getVehicleId().toString());
						}
					}
				}
			}
		}

	}

	/**
	 * Writes format version 2: the same fields as version 1, plus attribute blocks at fixed places
	 * that DataReader_V2 expects.
	 */
	static class DataWriter_V2 implements DataWriter {
		private final TransitScheduleDataset dataset;

		public DataWriter_V2(final TransitScheduleDataset dataset) {
			this.dataset = dataset;
		}

		@Override
		public long getVersion() {
			return 2;
		}

		@Override
		public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
			TransitSchedule s = this.dataset.getTransitSchedule();
			// The attribute writer wraps the same stream, so attribute bytes are placed in between
			// the plain fields.
			AttributesDataStreamWriter attrWriters = new AttributesDataStreamWriter(stream);
			/* Handle all Stops for total number. */
			stream.writeInt(s.getNumberOfFacilities());

			/* Handle all TransitLines */
			stream.writeInt(s.getNumberOfTransitLines());

			// Schedule attributes come after both counts and before the first stop; DataReader_V2
			// reads both counts and then these attributes in the same order.
			attrWriters.write(s.getAttributes());

			for (TransitStopFacility stop : s.getFacilities()) {
				stream.writeUTF(stop.getId().toString());

				String name = stop.getName();
				boolean hasName = name != null;
				stream.writeBoolean(hasName);
				if (hasName) {
					stream.writeUTF(name);
				}

				stream.writeDouble(stop.getCoord().getX());
				stream.writeDouble(stop.getCoord().getY());
				stream.writeBoolean(stop.getIsBlockingLane());

				Id linkId = stop.getLinkId();
				boolean hasLinkId = linkId != null;
				stream.writeBoolean(hasLinkId);
				if (hasLinkId) {
					stream.writeUTF(linkId.toString());
				}
				// Each stop's attributes follow its optional link id.
				attrWriters.write(stop.getAttributes());
			}

			for (TransitLine line : s.getTransitLines()) {
				stream.writeUTF(line.getId().toString());
				// Line attributes come between the line id and the route count.
				attrWriters.write(line.getAttributes());
				stream.writeInt(line.getNumberOfRoutes());

				for (TransitRoute route : line.getRoutes()) {
					stream.writeUTF(route.getId().toString());
					String desc = route.getDescription();
					boolean hasDesc = desc != null;
					stream.writeBoolean(hasDesc);
					if (hasDesc) {
						stream.writeUTF(desc);
					}
					stream.writeUTF(route.getTransportMode());

					stream.writeInt(route.getStops().size());
					for (TransitRouteStop stop : route.getStops()) {
						double d = stop.getArrivalOffset();
						stream.writeDouble(Time.isUndefinedtime(d) ? Double.NaN : d);
						d = stop.getDepartureOffset();
						stream.writeDouble(Time.isUndefinedtime(d) ? Double.NaN : d);
						stream.writeUTF(stop.getStopFacility().getId().toString());
					}
					NetworkRoute netRoute = route.getRoute();
					boolean hasNetRoute = netRoute != null;
					stream.writeBoolean(hasNetRoute);
					if (hasNetRoute) {
						stream.writeUTF(netRoute.getStartLinkId().toString());
						stream.writeInt(netRoute.getLinkIds().size());
						for (Id linkId : netRoute.getLinkIds()) {
							stream.writeUTF(linkId.toString());
						}
						stream.writeUTF(netRoute.getEndLinkId().toString());
						boolean hasVehicleId = netRoute.getVehicleId() != null;
						stream.writeBoolean(hasVehicleId);
						if (hasVehicleId) {
							stream.writeUTF(netRoute.getVehicleId().toString());
						}
					}
					// Route attributes follow the network-route block and come before the
					// departure count.
					attrWriters.write(route.getAttributes());
					stream.writeInt(route.getNumberOfDepartures());
					for (Departure d : route.getDepartures()) {
						stream.writeUTF(d.getId().toString());
						stream.writeDouble(d.getDepartureTime());
						boolean hasVehicleId = d.getVehicleId() != null;
						stream.writeBoolean(hasVehicleId);
						if (hasVehicleId) {
							stream.writeUTF(d.getVehicleId().toString());
						}
						// Each departure's attributes follow its optional vehicle id.
						attrWriters.write(d.getAttributes());
					}
				}
			}
		}

	}

	/**
	 * Reads format version 1 into the dataset's schedule, building every stop, line, route and
	 * departure in the order DataWriter_V1 wrote them.
	 */
	static class DataReader_V1 implements DataReader {
		private final TransitScheduleDataset dataset;

		public DataReader_V1(final TransitScheduleDataset dataset) {
			this.dataset = dataset;
		}

		@Override
		public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
			// The cast requires the dataset's schedule to be a TransitScheduleImpl, because
			// addStopFacility and addTransitLine are called on that type.
			TransitScheduleImpl s = (TransitScheduleImpl) dataset.getTransitSchedule();

			int nOfStops = stream.readInt();
			for (int i = 0; i < nOfStops; i++) {
				// Ids are obtained through IdCache.get and stop names through StringCache.get,
				// rather than from the raw strings.
				Id id = IdCache.get(stream.readUTF());

				String name = null;
				boolean hasName = stream.readBoolean();
				if (hasName) {
					name = StringCache.get(stream.readUTF());
				}

				double x = stream.readDouble();
				double y = stream.readDouble();
				boolean isBlocking = stream.readBoolean();
				Id linkId = null;
				boolean hasLinkId = stream.readBoolean();
				if (hasLinkId) {
					linkId = IdCache.get(stream.readUTF());
				}

				// The final constructor argument is passed as null.
				TransitStopFacility stop = new TransitStopFacilityImpl(id, new CoordImpl(x, y), isBlocking, linkId,
						name, null);
				s.addStopFacility(stop);
			}

			int nOfLines = stream.readInt();
			for (int i = 0; i < nOfLines; i++) {
				Id lineId = IdCache.get(stream.readUTF());
				TransitLineImpl line = new TransitLineImpl(lineId);
				// The line is added to the schedule before its routes are read; each route is
				// attached later with line.addRoute.
				s.addTransitLine(line);

				int nOfRoutes = stream.readInt();
				for (int j = 0; j < nOfRoutes; j++) {
					Id routeId = IdCache.get(stream.readUTF());

					String desc = null;
					boolean hasDesc = stream.readBoolean();
					if (hasDesc) {
						// The description is kept as read, while the mode string is interned.
						desc = stream.readUTF();
					}
					String mode = stream.readUTF().intern();

					int nOfRouteStops = stream.readInt();

					// Needs to allow multiple occurrences of same stop.
					List<TransitRouteStop> stops = new ArrayList<>(nOfRouteStops);
					// Counts how many times each facility has appeared so far in this route; with
					// a no-entry value of 0, adjustOrPutValue(id, 1, 1) returns 1 on the first
					// sighting and 2 on the second. Stops A, B, A therefore get counts 1, 1, 2.
					TObjectIntHashMap<Id> stopCountsForRoute = new TObjectIntHashMap<>(100, 0.75f, 0);
					for (int k = 0; k < nOfRouteStops; k++) {
						double arrOffset = stream.readDouble();
						double depOffset = stream.readDouble();
						Id stopFacId = IdCache.get(stream.readUTF());
						int newCount = stopCountsForRoute.adjustOrPutValue(stopFacId, 1, 1);
						// The facility is looked up among the stops loaded above, and the
						// occurrence count is passed as the last argument so a repeated stop can
						// be told apart.
						stops.add(new TransitRouteStopImpl(s.getFacility(stopFacId),
								Double.isNaN(arrOffset) ? Time.getUndefinedTime() : arrOffset,
								Double.isNaN(depOffset) ? Time.getUndefinedTime() : depOffset,
								newCount));
					}

					NetworkRouteImpl impl = null;
					boolean hasNetRoute = stream.readBoolean();
					if (hasNetRoute) {
						Id startLinkId = IdCache.get(stream.readUTF());
						int nOfLinkIds = stream.readInt();
						List<Id> linkIds = new ArrayList<>(nOfLinkIds);
						for (int k = 0; k < nOfLinkIds; k++) {
							linkIds.add(IdCache.get(stream.readUTF()));
						}
						Id endLinkId = IdCache.get(stream.readUTF());
						Id vehicleId = null;
						boolean hasVehicleId = stream.readBoolean();
						if (hasVehicleId) {
							vehicleId = IdCache.get(stream.readUTF());
						}
						// The link list is built in the written order, between the start and end
						// link ids.
						impl = new NetworkRouteImpl(startLinkId, linkIds, endLinkId, vehicleId);
					}

					// The route is built with its full stop list before any departures are added.
					TransitRouteImpl route = new TransitRouteImpl(routeId, impl, stops, mode, desc);

					int nOfDepartures = stream.readInt();
					for (int k = 0; k < nOfDepartures; k++) {
						Id id = IdCache.get(stream.readUTF());
						double depTime = stream.readDouble();
						Id vehicleId = null;
						boolean hasVehicleId = stream.readBoolean();
						if (hasVehicleId) {
							vehicleId = IdCache.get(stream.readUTF());
						}
						// The constructor takes id, vehicle id, then time, while the stream gives
						// id, time, then vehicle id.
						DepartureImpl d = new DepartureImpl(id, vehicleId, depTime);
						route.addDeparture(d);
					}
					// The route is attached to its line only after all of its departures have been
					// read.
					line.addRoute(route);
				}
			}
		}
	}

	/**
	 * Reads format version 2, which has the same structure as version 1 plus attribute blocks that
	 * DataWriter_V2 places after each element.
	 */
	static class DataReader_V2 implements DataReader {
		private final TransitScheduleDataset dataset;

		public DataReader_V2(final TransitScheduleDataset dataset) {
			this.dataset = dataset;
		}

		@Override
		public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
			TransitScheduleImpl s = (TransitScheduleImpl) dataset.getTransitSchedule();
			// The attribute reader consumes from the same stream, so each read call has to come at
			// the same place where the writer wrote that block.
			AttributesDataStreamReader attrReader = new AttributesDataStreamReader(stream);

			int nOfStops = stream.readInt();
			// Both counts come first in this version and are stored until their loops, because
			// schedule attributes sit between them and the first stop.
			int nOfLines = stream.readInt();
			
			attrReader.read(s.getAttributes());

			for (int i = 0; i < nOfStops; i++) {
				Id id = IdCache.get(stream.readUTF());

				String name = null;
				boolean hasName = stream.readBoolean();
				if (hasName) {
					name = StringCache.get(stream.readUTF());
				}

				double x = stream.readDouble();
				double y = stream.readDouble();
				boolean isBlocking = stream.readBoolean();
				Id linkId = null;
				boolean hasLinkId = stream.readBoolean();
				if (hasLinkId) {
					linkId = IdCache.get(stream.readUTF());
				}

				TransitStopFacility stop = new TransitStopFacilityImpl(id, new CoordImpl(x, y), isBlocking, linkId,
						name, null);
				s.addStopFacility(stop);
				// Stop attributes are read into the stop after it has been created and added,
				// since they follow its link id on the stream.
				attrReader.read(stop.getAttributes());
			}


			for (int i = 0; i < nOfLines; i++) {
				Id lineId = IdCache.get(stream.readUTF());
				TransitLineImpl line = new TransitLineImpl(lineId);
				s.addTransitLine(line);
				// Line attributes come before the route count, which matches DataWriter_V2.
				attrReader.read(line.getAttributes());
				int nOfRoutes = stream.readInt();
				
				for (int j = 0; j < nOfRoutes; j++) {
					Id routeId = IdCache.get(stream.readUTF());

					String desc = null;
					boolean hasDesc = stream.readBoolean();
					if (hasDesc) {
						desc = stream.readUTF();
					}
					String mode = stream.readUTF().intern();

					int nOfRouteStops = stream.readInt();

					// Needs to allow multiple occurrences of same stop.
					List<TransitRouteStop> stops = new ArrayList<>(nOfRouteStops);
					// The same per-route occurrence counting as in version 1; stops A, B, A get
					// counts 1, 1, 2.
					TObjectIntHashMap<Id> stopCountsForRoute = new TObjectIntHashMap<>(100, 0.75f, 0);
					for (int k = 0; k < nOfRouteStops; k++) {
						double arrOffset = stream.readDouble();
						double depOffset = stream.readDouble();
						Id stopFacId = IdCache.get(stream.readUTF());
						int newCount = stopCountsForRoute.adjustOrPutValue(stopFacId, 1, 1);
						stops.add(new TransitRouteStopImpl(s.getFacility(stopFacId),
								Double.isNaN(arrOffset) ? Time.getUndefinedTime() : arrOffset,
										Double.isNaN(depOffset) ? Time.getUndefinedTime() : depOffset,
												newCount));
					}

					NetworkRouteImpl impl = null;
					boolean hasNetRoute = stream.readBoolean();
					if (hasNetRoute) {
						Id startLinkId = IdCache.get(stream.readUTF());
						int nOfLinkIds = stream.readInt();
						List<Id> linkIds = new ArrayList<>(nOfLinkIds);
						for (int k = 0; k < nOfLinkIds; k++) {
							linkIds.add(IdCache.get(stream.readUTF()));
						}
						Id endLinkId = IdCache.get(stream.readUTF());
						Id vehicleId = null;
						boolean hasVehicleId = stream.readBoolean();
						if (hasVehicleId) {
							vehicleId = IdCache.get(stream.readUTF());
						}
						impl = new NetworkRouteImpl(startLinkId, linkIds, endLinkId, vehicleId);
					}

					TransitRouteImpl route = new TransitRouteImpl(routeId, impl, stops, mode, desc);
					// Route attributes can only be read once the route object exists, and they
					// must be read before the departure count.
					attrReader.read(route.getAttributes());
					int nOfDepartures = stream.readInt();
					for (int k = 0; k < nOfDepartures; k++) {
						Id id = IdCache.get(stream.readUTF());
						double depTime = stream.readDouble();
						Id vehicleId = null;
						boolean hasVehicleId = stream.readBoolean();
						if (hasVehicleId) {
							vehicleId = IdCache.get(stream.readUTF());
						}
						DepartureImpl d = new DepartureImpl(id, vehicleId, depTime);
						route.addDeparture(d);
						// Each departure's attributes are read right after that departure is
						// added, before the next departure's id.
						attrReader.read(d.getAttributes());
					}
					// The route is attached to its line only after its departures and their
					// attributes have been read.
					line.addRoute(route);
				}
			}
		}
	}
}
