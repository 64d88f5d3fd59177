/*
 * Writes the stops of the selected transit lines as point features to a shapefile or to GeoJSON
 * (line-delimited or a feature collection), each carrying 24 hourly departure counts and, when
 * stop counts are enabled, hourly boarding and alighting counts taken from the scenario's transit
 * legs. export picks one of four private methods from two settings. Per-route mode writes one
 * point per stop of every route, tagged with line and route. Global mode merges all routes into
 * one point per stop facility, accumulated in StopData. Only hours 0 to 23 are counted; times at
 * or past 24:00:00 are dropped.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.actions.shpexport;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.geojson.GeoJsonFeatureCollectionWriter;
import com.welrania.utils.geojson.GeoJsonLWriter;
import com.welrania.utils.geojson.GeoJsonWriter;
import com.welrania.utils.geotools.PointFeatureCreator;
import com.welrania.utils.geotools.ShapeFileWriter;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.geojson.Feature;
import org.geojson.Point;
import org.locationtech.jts.geom.Coordinate;

class StopsExporter {

    /**
     * Supplies the scenario, whose transit legs give the boarding and alighting counts, and the
     * schedule used to look up facilities in global mode.
     */
    private final TransitScheduleLayer layer;
	/**
	 * Read on every export for the format, the selected lines and the two flags
	 * exportStopsPerRoute and exportStopCounts.
	 */
	private final ExportSettings settings;

	public StopsExporter(final TransitScheduleLayer layer, ExportSettings settings) {
		this.layer = layer;
		this.settings = settings;
	}

	/**
	 * For the two GeoJSON formats the stream and writer are opened here and closed by
	 * try-with-resources, writer first; the shapefile methods open their own output from the
	 * filename. A format matching no case writes nothing and raises no error.
	 */
	void export(final String filename) throws IOException {

		if (settings.exportStopsPerRoute) {
			switch (settings.format) {
			case SHP:
				exportPerRoute_shp(filename);
				break;
			case GEOJSONL:
				try (BufferedOutputStream out = IOUtils.getBufferedOutputStream(filename);
						GeoJsonLWriter writer = new GeoJsonLWriter(out)) {
					exportPerRoute_geojson(writer);
				}
				break;
			case GEOJSONFC:
				try (BufferedOutputStream out = IOUtils.getBufferedOutputStream(filename);
						GeoJsonFeatureCollectionWriter writer = new GeoJsonFeatureCollectionWriter(out)) {
					exportPerRoute_geojson(writer);
				}
				break;
			default:
				break;
			}
		}
		else {
			switch (settings.format) {
			case SHP:
				exportGlobal_shp(filename);
				break;
			case GEOJSONL:
				try (BufferedOutputStream out = IOUtils.getBufferedOutputStream(filename);
						GeoJsonLWriter writer = new GeoJsonLWriter(out)) {
					exportGlobal_geojson(writer);
				}
				break;
			case GEOJSONFC:
				try (BufferedOutputStream out = IOUtils.getBufferedOutputStream(filename);
						GeoJsonFeatureCollectionWriter writer = new GeoJsonFeatureCollectionWriter(out)) {
					exportGlobal_geojson(writer);
				}
				break;
			default:
				break;
			}
		}

	}

	private void exportPerRoute_shp(final String filename) throws IOException {
		// A LinkedHashMap keeps the insertion order, which becomes the shapefile column order: ID,
		// NAME, LINE, ROUTE, then for each hour DEP, ENTER and EXIT.
		Map<String, Class<?>> attributeTypes = new LinkedHashMap<>();
		attributeTypes.put("ID", String.class);
		attributeTypes.put("NAME", String.class);
		attributeTypes.put("LINE", String.class);
		attributeTypes.put("ROUTE", String.class);

		for (int i = 0; i < 24; i++) {
		    // Hours are zero-padded so the names sort and align, e.g. hour 7 gives DEP_07 and hour
		    // 13 gives DEP_13.
		    attributeTypes.put("DEP_" + (i < 10 ? "0":"") + i, Integer.class);
		    // The ENTER and EXIT columns exist only when stop counts are enabled, and the fill
		    // loop below must use the same flag so keys match the schema.
		    if (settings.exportStopCounts) {
		        attributeTypes.put("ENTER_" + (i < 10 ? "0":"") + i, Integer.class);
		        attributeTypes.put("EXIT_" + (i < 10 ? "0":"") + i, Integer.class);
		    }
		}

		PointFeatureCreator creator = new PointFeatureCreator.Builder()
		        .setAttributes(attributeTypes)
		        .create();
		ShapeFileWriter writer = new ShapeFileWriter(filename, creator.getFeatureType());

		Transit transit = layer.getScenario().transit();
		Map<String, Object> attributes = new HashMap<>();
		// Numbers the features from 1 upward and serves as each feature's id string.
		int counter = 0;

		for (TransitLine line: settings.selectedLines) {
			for (TransitRoute route : line.getRoutes()) {

				// The same facility yields a separate feature for every route that serves it, so
				// overlapping points are expected.
				for (TransitRouteStop stop : route.getStops()) {
					int[] departures = new int[24];
					// A stop with an undefined departure offset keeps all 24 departure counts at
					// zero.
					if (!Time.isUndefinedtime(stop.getDepartureOffset()))   {
						for (Departure d: route.getDepartures()) {
							// The cast applies to the summed seconds, then integer division gives
							// the hour: a departure at 28200 s (07:50) with a 900 s offset gives
							// 29100 / 3600 = 8, counted in DEP_08.
							int depHour = (int) (d.getDepartureTime() + stop.getDepartureOffset()) / 3600;
							// Trips running past midnight give hours of 24 or more and are skipped
							// rather than wrapped to the next day.
							if (depHour < 24) {
								departures[depHour]++;
							}
						}
					}

					int[] enter = new int[24];
					int[] leave = new int[24];
					// Legs are matched by line and route, and counted only at the stop where they
					// board (ENTER) or leave (EXIT).
					for (Entry<Id, List<TransitLeg>> e: transit.getTransitLegs().entrySet()) {
					    for (TransitLeg leg: e.getValue()) {
					        if (line.getId().equals(leg.lineId) && route.getId().equals(leg.routeId)) {
					            // Float division then truncation gives the hour, e.g. boardingTime
					            // 30599 s gives 8.4997, so hour 8. All legs are rescanned for
					            // every stop, so the cost grows with stops times legs.
					            int enterHour = (int) (leg.boardingTime / 3600f);
					            if (enterHour < 24 && stop.getStopFacility().getId().equals(leg.getBoardingStopFacilityId(transit))) enter[enterHour]++;
					            int leaveHour = (int) (leg.endTime / 3600f);
					            if (leaveHour < 24 && stop.getStopFacility().getId().equals(leg.getLeavingStopFacilityId(transit))) leave[leaveHour]++;
					        }
					    }
					}

					counter++;
					TransitStopFacility fac = stop.getStopFacility();
					Coordinate coordinate = new Coordinate(fac.getCoord().getX(), fac.getCoord().getY());
					// One map is reused for every stop; clearing it drops the previous stop's
					// values before refilling.
					attributes.clear();
					attributes.put("ID", fac.getId().toString());
					attributes.put("NAME", fac.getName());
					attributes.put("LINE", line.getId().toString());
					attributes.put("ROUTE", route.getId().toString());
					
					for (int i = 0; i < 24; i++) {
						attributes.put("DEP_" + (i < 10 ? "0":"") + i, departures[i]);
					    if (settings.exportStopCounts) {
	                        attributes.put("ENTER_" + (i < 10 ? "0":"") + i, enter[i]);
	                        attributes.put("EXIT_" + (i < 10 ? "0":"") + i, leave[i]);
					    }
					}
					
					// Features are collected in the writer; nothing reaches the file until write()
					// runs after all lines are processed.
					writer.addFeature(creator.createPoint(coordinate, attributes, Integer.toString(counter)));
				}
			}
		}
		writer.write();
	}

	/**
	 * Same counting as the shapefile variant, but each stop becomes a GeoJSON Feature with a Point
	 * geometry and no feature id.
	 */
	private void exportPerRoute_geojson(final GeoJsonWriter writer) throws IOException {
		Transit transit = layer.getScenario().transit();
		Map<String, Object> attributes = new HashMap<>();

		for (TransitLine line: settings.selectedLines) {
			for (TransitRoute route : line.getRoutes()) {

				for (TransitRouteStop stop : route.getStops()) {
					int[] departures = new int[24];
					if (!Time.isUndefinedtime(stop.getDepartureOffset()))   {
						for (Departure d: route.getDepartures()) {
							//TODO support next day
							int depHour = (int) (d.getDepartureTime() + stop.getDepartureOffset()) / 3600;
							if (depHour < 24) {
								departures[depHour]++;
							}
						}
					}

					int[] enter = new int[24];
					int[] leave = new int[24];
					for (Entry<Id, List<TransitLeg>> e: transit.getTransitLegs().entrySet()) {
					    for (TransitLeg leg: e.getValue()) {
					        if (line.getId().equals(leg.lineId) && route.getId().equals(leg.routeId)) {
					            int enterHour = (int) (leg.boardingTime / 3600f);
					            if (enterHour < 24 && stop.getStopFacility().getId().equals(leg.getBoardingStopFacilityId(transit))) enter[enterHour]++;
					            int leaveHour = (int) (leg.endTime / 3600f);
					            if (leaveHour < 24 && stop.getStopFacility().getId().equals(leg.getLeavingStopFacilityId(transit))) leave[leaveHour]++;
					        }
					    }
					}

					TransitStopFacility fac = stop.getStopFacility();
					attributes.clear();
					attributes.put("ID", fac.getId().toString());
					attributes.put("NAME", fac.getName());
					attributes.put("LINE", line.getId().toString());
					attributes.put("ROUTE", route.getId().toString());
					
					for (int i = 0; i < 24; i++) {
						attributes.put("DEP_" + (i < 10 ? "0":"") + i, departures[i]);
					    if (settings.exportStopCounts) {
					        attributes.put("ENTER_" + (i < 10 ? "0":"") + i, enter[i]);
					        attributes.put("EXIT_" + (i < 10 ? "0":"") + i, leave[i]);
					    }
					}
					
					// The properties keep the same names as the shapefile columns, so both outputs
					// share one attribute layout.
					Feature feature = new Feature();
					feature.setGeometry(new Point(fac.getCoord().getX(), fac.getCoord().getY()));
					feature.setProperties(attributes);
					writer.addFeature(feature);
				}
			}
		}
		// Called on the writer passed in; export closes that writer and its stream once this
		// returns.
		writer.write();
	}

	private void exportGlobal_shp(final String filename) throws IOException {
		// Only ID and NAME precede the hourly columns here, since one point may stand for stops on
		// several lines and routes.
		Map<String, Class<?>> attributeTypes = new LinkedHashMap<>();
		attributeTypes.put("ID", String.class);
		attributeTypes.put("NAME", String.class);

		for (int i = 0; i < 24; i++) {
		    attributeTypes.put("DEP_" + (i < 10 ? "0":"") + i, Integer.class);
		    if (settings.exportStopCounts) {
               attributeTypes.put("ENTER_" + (i < 10 ? "0":"") + i, Integer.class);
               attributeTypes.put("EXIT_" + (i < 10 ? "0":"") + i, Integer.class);
		    }
		}

		PointFeatureCreator creator = new PointFeatureCreator.Builder()
		        .setAttributes(attributeTypes)
		        .create();
		ShapeFileWriter writer = new ShapeFileWriter(filename, creator.getFeatureType());

		Transit transit = layer.getScenario().transit();
		Map<String, Object> attributes = new HashMap<>();
		int counter = 0;

		// Keyed by facility id so each facility yields one point however many routes serve it; the
		// TreeMap writes the points in Id order.
		Map<Id, StopData> data = new TreeMap<>();
		// Legs are later filtered by these line ids only, not by route, so a leg on any route of a
		// selected line counts.
		Set<Id> selectedLinesIds = new HashSet<>();

		for (TransitLine line: settings.selectedLines) {
		    selectedLinesIds.add(line.getId());
			for (TransitRoute route : line.getRoutes()) {
				for (TransitRouteStop stop : route.getStops()) {
				    // Creates the StopData on first sight of the facility; later routes add their
				    // departures to the same arrays.
				    StopData stopData = data.get(stop.getStopFacility().getId());
                    if (stopData == null) {
                        stopData = new StopData();
                        data.put(stop.getStopFacility().getId(), stopData);
                    }

					if (!Time.isUndefinedtime(stop.getDepartureOffset()))   {
						for (Departure d: route.getDepartures()) {
							// Departures from every route through the facility are summed, e.g.
							// two routes each leaving at 07:10 give DEP_07 = 2.
							int depHour = (int) (d.getDepartureTime() + stop.getDepartureOffset()) / 3600;
							if (depHour < 24) {
							    stopData.depCount[depHour]++;
							}
						}
					}
				}
			}
		}

        for (Entry<Id, List<TransitLeg>> e: transit.getTransitLegs().entrySet()) {
            for (TransitLeg leg: e.getValue()) {
                // Boarding is counted at the leg's boarding facility and alighting at its leaving
                // facility, each under its own hour.
                if (selectedLinesIds.contains(leg.lineId)) {
                    // Truncated float hours as in the per-route methods; boarding at 86400 s or
                    // later gives hour 24 and is not counted.
                    int enterHour = (int) (leg.boardingTime / 3600f);
                    if (enterHour < 24) {
                        Id enterStopId = leg.getBoardingStopFacilityId(transit);
                        StopData stopData = data.get(enterStopId);
                        stopData.enterCount[enterHour]++;
                    }
                    int leaveHour = (int) (leg.endTime / 3600f);
                    if (leaveHour < 24) {
                        Id leaveStopId = leg.getLeavingStopFacilityId(transit);
                        StopData stopData = data.get(leaveStopId);
                        stopData.exitCount[leaveHour]++;
                    }
                }
            }
        }

        // Iterates in the TreeMap's key order, so the counter numbers features by facility id
        // order.
        for (Entry<Id, StopData> e: data.entrySet()) {
            Id stopFacilityId = e.getKey();
            // Coordinates and name come from the layer's schedule, looked up by the id stored as
            // the map key.
            TransitStopFacility fac = layer.getSchedule().getFacility(stopFacilityId);
            counter++;
            Coordinate coordinate = new Coordinate(fac.getCoord().getX(), fac.getCoord().getY());
            attributes.clear();
            attributes.put("ID", fac.getId().toString());
            attributes.put("NAME", fac.getName());
            StopData stopData = e.getValue();

            for (int i = 0; i < 24; i++) {
                attributes.put("DEP_" + (i < 10 ? "0":"") + i, stopData.depCount[i]);
                if (settings.exportStopCounts) {
                    attributes.put("ENTER_" + (i < 10 ? "0":"") + i, stopData.enterCount[i]);
                    attributes.put("EXIT_" + (i < 10 ? "0":"") + i, stopData.exitCount[i]);
                }
            }

            writer.addFeature(creator.createPoint(coordinate, attributes, Integer.toString(counter)));
        }

		writer.write();
	}

    /**
     * Mirrors exportGlobal_shp step for step, writing one GeoJSON Feature per facility instead of
     * a shapefile point.
     */
    private void exportGlobal_geojson(final GeoJsonWriter writer) throws IOException {
        Transit transit = layer.getScenario().transit();
        Map<String, Object> attributes = new HashMap<>();

        Map<Id, StopData> data = new TreeMap<>();
        Set<Id> selectedLinesIds = new HashSet<>();

        for (TransitLine line: settings.selectedLines) {
            selectedLinesIds.add(line.getId());
            for (TransitRoute route : line.getRoutes()) {
                for (TransitRouteStop stop : route.getStops()) {
                    StopData stopData = data.get(stop.getStopFacility().getId());
                    if (stopData == null) {
                        stopData = new StopData();
                        data.put(stop.getStopFacility().getId(), stopData);
                    }

                    if (!Time.isUndefinedtime(stop.getDepartureOffset()))   {
                        for (Departure d: route.getDepartures()) {
                            // TODO Support next day
                            int depHour = (int) (d.getDepartureTime() + stop.getDepartureOffset()) / 3600;
                            if (depHour < 24) {
                                stopData.depCount[depHour]++;
                            }
                        }
                    }
                }
            }
        }

        // Counts legs only after all facilities are known, since the boarding and leaving facility
        // must already have a StopData entry.
        for (Entry<Id, List<TransitLeg>> e: transit.getTransitLegs().entrySet()) {
            for (TransitLeg leg: e.getValue()) {
                if (selectedLinesIds.contains(leg.lineId)) {
                    int enterHour = (int) (leg.boardingTime / 3600f);
                    if (enterHour < 24) {
                        Id enterStopId = leg.getBoardingStopFacilityId(transit);
                        StopData stopData = data.get(enterStopId);
                        stopData.enterCount[enterHour]++;
                    }
                    int leaveHour = (int) (leg.endTime / 3600f);
                    if (leaveHour < 24) {
                        Id leaveStopId = leg.getLeavingStopFacilityId(transit);
                        StopData stopData = data.get(leaveStopId);
                        stopData.exitCount[leaveHour]++;
                    }
                }
            }
        }

        // Writes facilities in the TreeMap's Id order, the same order as the shapefile variant.
        for (Entry<Id, StopData> e: data.entrySet()) {
            Id stopFacilityId = e.getKey();
            TransitStopFacility fac = layer.getSchedule().getFacility(stopFacilityId);
            attributes.clear();
            attributes.put("ID", fac.getId().toString());
            attributes.put("NAME", fac.getName());
            StopData stopData = e.getValue();

            for (int i = 0; i < 24; i++) {
                attributes.put("DEP_" + (i < 10 ? "0":"") + i, stopData.depCount[i]);
                if (settings.exportStopCounts) {
                    attributes.put("ENTER_" + (i < 10 ? "0":"") + i, stopData.enterCount[i]);
                    attributes.put("EXIT_" + (i < 10 ? "0":"") + i, stopData.exitCount[i]);
                }
            }
            
            Feature feature = new Feature();
            feature.setGeometry(new Point(fac.getCoord().getX(), fac.getCoord().getY()));
            feature.setProperties(attributes);
            writer.addFeature(feature);
        }
        writer.write();
    }

	/**
	 * Per-facility accumulator for global mode; each array holds one counter per hour, indexed 0
	 * to 23, matching the _00 to _23 attribute suffixes.
	 */
	private static class StopData {
	    int[] enterCount = new int[24];
        int[] exitCount = new int[24];
        int[] depCount = new int[24];
	}
}
