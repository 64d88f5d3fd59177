/*
 * Writes the routes of the selected transit lines as polyline features to a shapefile or a GeoJSON
 * stream. In split mode each feature covers the stretch between two consecutive stops and carries
 * hourly departure and, optionally, passenger counts taken from the scenario's assignment results.
 * In full mode each route becomes one feature with hourly counts of its scheduled departures.
 * Geometry follows network nodes when on-network export is set and a network layer exists;
 * otherwise it joins stop coordinates in straight lines. Features are collected in a writer and
 * written once at the end of each pass.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.actions.shpexport;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.TId;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.geojson.GeoJsonFeatureCollectionWriter;
import com.welrania.utils.geojson.GeoJsonLWriter;
import com.welrania.utils.geojson.GeoJsonWriter;
import com.welrania.utils.geotools.PolylineFeatureCreator;
import com.welrania.utils.geotools.ShapeFileWriter;
import com.welrania.via.data.network.Node;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.scenario.TransitStopData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geojson.Feature;
import org.geojson.LineString;
import org.geojson.LngLatAlt;
import org.locationtech.jts.geom.Coordinate;

class RoutesExporter {
	/**
	 * Hourly counters for one route stop, indexed by hour of day 0 to 23.
	 */
	private static class StopData {
		int[] paxCount = new int[24];
		int[] depCount = new int[24];
	}
	
	private final TransitScheduleLayer layer;
	private final ExportSettings settings;
	
	public RoutesExporter(TransitScheduleLayer layer, ExportSettings settings) {
		this.layer = layer;
		this.settings = settings;
	}
	
	/**
	 * For SHP the filename goes straight to the shapefile writer. For GeoJSON the stream and
	 * writer are opened here with try-with-resources, so both close after the export even when it
	 * throws.
	 */
	void export(String filename) throws IOException {
		if (this.settings.exportRoutesSplitted) {
			switch (this.settings.format) {
			case SHP:
				exportBySegment(filename, null);
				break;
			case GEOJSONL:
				try (BufferedOutputStream out = IOUtils.getBufferedOutputStream(filename)) {
					try (GeoJsonLWriter writer = new GeoJsonLWriter(out)) {
						exportBySegment(null, writer);
					}
				}
				break;
			case GEOJSONFC:
				try (BufferedOutputStream out = IOUtils.getBufferedOutputStream(filename)) {
					try (GeoJsonFeatureCollectionWriter writer = new GeoJsonFeatureCollectionWriter(out)) {
						exportBySegment(null, writer);
					}
				}
				break;
			}
		} else {
			switch (this.settings.format) {
			case SHP:
				exportFull(filename, null);
				break;
			case GEOJSONL:
				try (BufferedOutputStream out = IOUtils.getBufferedOutputStream(filename)) {
					try (GeoJsonLWriter writer = new GeoJsonLWriter(out)) {
						exportFull(null, writer);
					}
				}
				break;
			case GEOJSONFC:
				try (BufferedOutputStream out = IOUtils.getBufferedOutputStream(filename)) {
					try (GeoJsonFeatureCollectionWriter writer = new GeoJsonFeatureCollectionWriter(out)) {
						exportFull(null, writer);
					}
				}
				break;
			}
		}
	}
	/**
	 * Whichever argument is non-null receives the features. Counts are rebuilt per route before
	 * its segments are emitted, because each segment reads the counts of its start stop.
	 */
	private void exportBySegment(String shpFilename, GeoJsonWriter geojsonWriter) throws IOException {
		ShapeFileWriter shpWriter = null;
		PolylineFeatureCreator shpCreator = null;
		if (shpFilename != null) {
			Map<String, Class<?>> attributeTypes = new LinkedHashMap<>();
			attributeTypes.put("SEGMENT", String.class);
			attributeTypes.put("FROM", String.class);
			attributeTypes.put("TO", String.class);
			attributeTypes.put("LINE", String.class);
			attributeTypes.put("ROUTE", String.class);
			for (int i=0; i<24; i++) {
				// Zero-padded hour suffix, e.g. hour 7 gives DEP_07 and hour 15 gives DEP_15. PAX
				// fields exist only when counts are exported, and the attribute loop below adds
				// them under the same condition.
				attributeTypes.put("DEP_"+(i<10 ? "0" : "")+i, Integer.class);
				if (this.settings.exportRoutesCounts) attributeTypes.put("PAX_"+(i<10 ? "0" : "")+i, Integer.class);
			}
			
			shpCreator = new PolylineFeatureCreator.Builder().setAttributes(attributeTypes).create();
			shpWriter = new ShapeFileWriter(shpFilename, shpCreator.getFeatureType());
		}
		
		Transit transit = this.layer.getScenario().transit();
		Map<String, Object> attributes = new HashMap<>();
		int counter = 0;
		for (TransitLine line : this.settings.selectedLines) {
			for (TransitRoute route : line.getRoutes()) {
				Map<TId<TransitRouteStop>, StopData> data = new HashMap<>();
				for (TransitRouteStop stop : route.getStops()) {
					data.put(stop.getRouteStopId(), new StopData());
				}
				// Scans every vehicle's assignments and adds one departure per matching stop visit
				// to that stop's hour. For example, 27000 s gives 7.5, which truncates to hour 7.
				// Times of 86400 s or more fall outside 0 to 23 and are dropped.
				for (Map.Entry<Id, List<TransitAssignment>> e : transit.getTransitAssignmentsPerVehicle().entrySet()) {
					for (TransitAssignment ta : e.getValue()) {
						if (line.getId().equals(ta.lineId) && route.getId().equals(ta.routeId)) {
							for (TransitStopData tsData : ta.stopData) {
								StopData stopData = data.get(tsData.routeStopId);
								int enterHour = (int) (tsData.departureTime / 3600f);
								if (enterHour < 24) stopData.depCount[enterHour]++;
							}
						}
					}
				}
				
				// running passenger balance per hour, accumulated along the route's stops
				int[] pax = new int[24];
				// Stops are visited in route order. Boardings at a stop add to their hour and
				// alightings subtract, and pax is never reset, so each stop ends up with the load
				// carried after it. Example: 3 boardings at the first stop and 1 alighting at the
				// second, all in hour 8, give pax[8] = 3 at the first stop and 2 at the second.
				for (TransitRouteStop stop : route.getStops()) {
					for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
						for (TransitLeg leg : e.getValue()) {
							if (line.getId().equals(leg.lineId) && route.getId().equals(leg.routeId)) {
								if (stop.getRouteStopId().equals(leg.boardingStopId)) {
									// Boardings are bucketed by boarding time and alightings by
									// end time, so a ride that spans an hour boundary adds to one
									// hour and subtracts from another.
									int enterHour = (int) (leg.boardingTime / 3600f);
									if (enterHour < 24) pax[enterHour]++;
								}
								if (stop.getRouteStopId().equals(leg.leavingStopId)) {
									int leaveHour = (int) (leg.endTime / 3600f);
									if (leaveHour < 24) pax[leaveHour]--;
								}
							}
						}
					}
					StopData stopData = data.get(stop.getRouteStopId());
					// A copy is needed because pax keeps changing for the later stops.
					System.arraycopy(pax, 0, stopData.paxCount, 0, pax.length);
				}

				NetworkLayer network = this.layer.getModel().getLayer(NetworkLayer.class);
				TransitRouteStop prevStop = null;
				int segment = 0;
				// The link iterator and lastLinkId persist across stops, so each stop resumes the
				// link walk where the previous stop stopped.
				Iterator<Id> linkIdIter = route.getRoute().getLinkIds().iterator();
				Id lastLinkId = route.getRoute().getStartLinkId();
				List<Id> segmentLinkIds = new ArrayList<>();
				for (TransitRouteStop stop : route.getStops()) {
					Id stopLinkId = stop.getStopFacility().getLinkId();
					segmentLinkIds.clear();
					if (this.settings.exportRoutesOnNetwork) {
						// A segment starts on the link where the previous stop lies (the start
						// link for the first stop) and advances until it reaches the current
						// stop's link.
						segmentLinkIds.add(lastLinkId);
						while (!lastLinkId.equals(stopLinkId) && linkIdIter.hasNext()) {
							lastLinkId = linkIdIter.next();
							segmentLinkIds.add(lastLinkId);
						}
						// A stop whose link was not found among the inner links lies on the end
						// link, which is appended.
						if (!lastLinkId.equals(stopLinkId)) {
							lastLinkId = route.getRoute().getEndLinkId();
							segmentLinkIds.add(lastLinkId);
						}
					}
					// The first stop only sets prevStop and emits no feature. Segment numbers
					// restart at 1 for each route, while counter runs over the whole export and
					// serves as the shapefile feature id.
					if (prevStop != null) {
						segment++;
						counter++;
						List<Coord> coords = new ArrayList<>();
						if (this.settings.exportRoutesOnNetwork && (network != null)) {
							// Each link contributes its to-node, so the line starts at the end of
							// the previous stop's link.
							for (Id linkId : segmentLinkIds) {
								Link link = network.getLink(linkId);
								Node node = network.getNode(link.getToNodeId());
								coords.add(new CoordImpl(node.getX(), node.getY()));
							}
						} else {
							coords.add(prevStop.getStopFacility().getCoord());
							coords.add(stop.getStopFacility().getCoord());
						}
						
						// The attribute map is shared by all features and refilled for each one.
						attributes.clear();
						attributes.put("SEGMENT", Integer.toString(segment));
						attributes.put("FROM", prevStop.getStopFacility().getId().toString());
						attributes.put("TO", stop.getStopFacility().getId().toString());
						attributes.put("LINE", line.getId().toString());
						attributes.put("ROUTE", route.getId().toString());
						// Counts come from the segment's start stop, where the vehicle departs.
						StopData stopData = data.get(prevStop.getRouteStopId());
						for (int i=0; i<24; i++) {
							attributes.put("DEP_"+(i<10 ? "0" : "")+i, stopData.depCount[i]);
							if (this.settings.exportRoutesCounts) attributes.put("PAX_"+(i<10 ? "0" : "")+i, stopData.paxCount[i]);
						}
						if (shpWriter != null) {
							// JTS coordinates for the shapefile, built from the same point list as
							// the GeoJSON geometry.
							Coordinate[] coordinates = new Coordinate[coords.size()];
							int i = 0;
							for (Coord coord : coords) {
								coordinates[i] = new Coordinate(coord.getX(), coord.getY());
								i++;
							}
							shpWriter.addFeature(shpCreator.createPolyline(coordinates, attributes, Integer.toString(counter)));
						}
						if (geojsonWriter != null) {
							LngLatAlt[] lnglats = new LngLatAlt[coords.size()];
							int i = 0;
							for (Coord coord : coords) {
								lnglats[i] = new LngLatAlt(coord.getX(), coord.getY());
								i++;
							}
							Feature feature = new Feature();
							feature.setGeometry(new LineString(lnglats));
							feature.setProperties(attributes);
							geojsonWriter.addFeature(feature);
						}
					}
					prevStop = stop;
				}
			}
		}
		// Features are written only after every line and route has been processed.
		if (shpWriter != null) shpWriter.write();
		if (geojsonWriter != null) geojsonWriter.write();
	}
	
	/**
	 * Emits one feature per route with its line and route ids and its scheduled departures per
	 * hour.
	 */
	private void exportFull(String shpFilename, GeoJsonWriter geojsonWriter) throws IOException {
		PolylineFeatureCreator shpCreator = null;
		ShapeFileWriter shpWriter = null;
		if (shpFilename != null) {
			Map<String, Class<?>> attributeTypes = new LinkedHashMap<>();
			attributeTypes.put("LINE", String.class);
			attributeTypes.put("ROUTE", String.class);
			for (int i=0; i<24; i++) {
				attributeTypes.put("DEP_"+(i<10 ? "0" : "")+i, Integer.class);
			}
			
			shpCreator = new PolylineFeatureCreator.Builder().setAttributes(attributeTypes).create();
			shpWriter = new ShapeFileWriter(shpFilename, shpCreator.getFeatureType());
		}
		
		Map<String, Object> attributes = new HashMap<>();
		int counter = 0;
		for (TransitLine line : this.settings.selectedLines) {
			for (TransitRoute route : line.getRoutes()) {
				// Counts routes across all lines, serving as the shapefile feature id.
				counter++;
				List<TransitRouteStop> stops = route.getStops();
				List<Coord> coords = new ArrayList<>();
				NetworkLayer network = this.layer.getModel().getLayer(NetworkLayer.class);
				// From-node of the start link, the from-nodes of the inner links and of the end
				// link, then the to-node of the end link, tracing the whole path in order.
				if (this.settings.exportRoutesOnNetwork && (network!=null)) {
					// The geometry traces the route's nodes in order: the from-node of the start
					// link, the from-node of each inner link, then both ends of the end link.
					Link link = network.getLink(route.getRoute().getStartLinkId());
					Node node = network.getNode(link.getFromNodeId());
					coords.add(new CoordImpl(node.getX(), node.getY()));
					for (Id linkId : route.getRoute().getLinkIds()) {
						link = network.getLink(linkId);
						node = network.getNode(link.getFromNodeId());
						coords.add(new CoordImpl(node.getX(), node.getY()));
					}
					link = network.getLink(route.getRoute().getEndLinkId());
					node = network.getNode(link.getFromNodeId());
					coords.add(new CoordImpl(node.getX(), node.getY()));
					node = network.getNode(link.getToNodeId());
					coords.add(new CoordImpl(node.getX(), node.getY()));
				} else {
					for (TransitRouteStop stop : stops) {
						coords.add(stop.getStopFacility().getCoord());
					}
				}

				attributes.clear();
				attributes.put("LINE", line.getId().toString());
				attributes.put("ROUTE", route.getId().toString());
				
				int[] departures = new int[24];
				for (Departure dep : route.getDepartures()) {
					double depTime = dep.getDepartureTime();
					// Departure seconds truncated to the hour, e.g. 30600 s gives 8. Departures at
					// 24 h or later are not counted.
					int hour = (int)(depTime / 3600d);
					if (hour < 24) departures[hour]++;
				}
				for (int i=0;i<24;i++) {
					attributes.put("DEP_"+(i<10 ? "0" : "")+i, departures[i]);
				}
				if (shpWriter != null) {
					Coordinate[] coordinates = new Coordinate[coords.size()];
					int i = 0;
					for (Coord coord : coords) {
						coordinates[i] = new Coordinate(coord.getX(), coord.getY());
						i++;
					}
					shpWriter.addFeature(shpCreator.createPolyline(coordinates, attributes, Integer.toString(counter)));
				}
				if (geojsonWriter != null) {
					LngLatAlt[] geoms = new LngLatAlt[coords.size()];
					int i = 0;
					for (Coord coord : coords) {
						geoms[i] = new LngLatAlt(coord.getX(), coord.getY());
						i++;
					}
					Feature feature = new Feature();
					feature.setGeometry(new LineString(geoms));
					feature.setProperties(attributes);
					geojsonWriter.addFeature(feature);
				}
			}
		}
		// Writes the collected features in one pass after the loops.
		if (shpWriter != null) shpWriter.write();
		if (geojsonWriter != null) geojsonWriter.write();
	}
}
