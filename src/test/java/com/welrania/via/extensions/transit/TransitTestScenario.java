/*
 * Sets up a model with the transit plug-in's extensions, writes three hand-made XML texts to files
 * and opens each through the registered data set creator. It then builds the network and transit
 * schedule layers with their registered factories and loads the events once more at the end. The
 * constructor waits for background work after each step, so a returned scenario is fully loaded.
 * Helpers then give tests stop and route objects, run registered query actions and render frames.
 * screenX and screenY use the view's current zoom, which render sets, so they match pixels only of
 * frames taken after a render.
 */
package com.welrania.via.extensions.transit;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.transit.data.TransitScheduleDataset;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;


/**
 * A model set up as the program does behind its licence check, with the transit plug-in's
 * extensions started as {@code Via.loadPlugins} does, and a small hand-made network, schedule and
 * events file opened as the program opens files (a registered creator accepts each, the data sets
 * are added to the model and loaded), with the network and transit schedule layers created by
 * their registered factories.
 * <p>
 * Line 1 runs A-B-T (departures 07:00 by bus1 and 07:30 by bus2), line 2 runs T-C-D (07:15 by
 * tram1); T is the only stop both serve. In the events, p1 rides bus1 from A to T and changes to
 * tram1 to D; p2 rides bus1 from B to T.
 */
public final class TransitTestScenario {

	/**
	 * Nodes run along the x axis from w at -3000 to t at 6000, then north to d at (6000, 6000).
	 * Links lA, lB and lT allow car and bus, lC and lD allow only tram, and each is 3000 long.
	 */
	public static final String NETWORK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE network SYSTEM \"http://www.matsim.org/files/dtd/network_v1.dtd\">\n"
			+ "<network>\n<nodes>\n"
			+ "<node id=\"w\" x=\"-3000\" y=\"0\"/><node id=\"a\" x=\"0\" y=\"0\"/><node id=\"b\" x=\"3000\" y=\"0\"/>\n"
			+ "<node id=\"t\" x=\"6000\" y=\"0\"/><node id=\"c\" x=\"6000\" y=\"3000\"/><node id=\"d\" x=\"6000\" y=\"6000\"/>\n"
			+ "</nodes>\n<links capperiod=\"01:00:00\">\n"
			+ "<link id=\"lA\" from=\"w\" to=\"a\" length=\"3000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car,bus\"/>\n"
			+ "<link id=\"lB\" from=\"a\" to=\"b\" length=\"3000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car,bus\"/>\n"
			+ "<link id=\"lT\" from=\"b\" to=\"t\" length=\"3000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car,bus\"/>\n"
			+ "<link id=\"lC\" from=\"t\" to=\"c\" length=\"3000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"tram\"/>\n"
			+ "<link id=\"lD\" from=\"c\" to=\"d\" length=\"3000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"tram\"/>\n"
			+ "</links>\n</network>\n";

	/**
	 * Each stop lies at the end node of its referenced link; for example A at (0, 0) is the end of
	 * lA from w to a. Both routes take 5 minutes per stop, so a run ends 10 minutes after it
	 * starts.
	 */
	public static final String SCHEDULE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE transitSchedule SYSTEM \"http://www.matsim.org/files/dtd/transitSchedule_v2.dtd\">\n"
			+ "<transitSchedule>\n<transitStops>\n"
			+ "<stopFacility id=\"A\" x=\"0\" y=\"0\" linkRefId=\"lA\" name=\"Alpha\"/>\n"
			+ "<stopFacility id=\"B\" x=\"3000\" y=\"0\" linkRefId=\"lB\" name=\"Bravo\"/>\n"
			+ "<stopFacility id=\"T\" x=\"6000\" y=\"0\" linkRefId=\"lT\" name=\"Transfer\"/>\n"
			+ "<stopFacility id=\"C\" x=\"6000\" y=\"3000\" linkRefId=\"lC\" name=\"Charlie\"/>\n"
			+ "<stopFacility id=\"D\" x=\"6000\" y=\"6000\" linkRefId=\"lD\" name=\"Delta\"/>\n"
			+ "</transitStops>\n"
			+ "<transitLine id=\"1\"><transitRoute id=\"1e\"><transportMode>bus</transportMode>\n<routeProfile>\n"
			+ "<stop refId=\"A\" departureOffset=\"00:00:00\"/>\n"
			+ "<stop refId=\"B\" arrivalOffset=\"00:05:00\" departureOffset=\"00:05:00\"/>\n"
			+ "<stop refId=\"T\" arrivalOffset=\"00:10:00\"/>\n"
			+ "</routeProfile>\n<route><link refId=\"lA\"/><link refId=\"lB\"/><link refId=\"lT\"/></route>\n"
			// listed out of time order on purpose
			+ "<departures><departure id=\"d2\" departureTime=\"07:30:00\" vehicleRefId=\"bus2\"/>\n"
			+ "<departure id=\"d1\" departureTime=\"07:00:00\" vehicleRefId=\"bus1\"/></departures>\n"
			+ "</transitRoute></transitLine>\n"
			+ "<transitLine id=\"2\"><transitRoute id=\"2n\"><transportMode>tram</transportMode>\n<routeProfile>\n"
			+ "<stop refId=\"T\" departureOffset=\"00:00:00\"/>\n"
			+ "<stop refId=\"C\" arrivalOffset=\"00:05:00\" departureOffset=\"00:05:00\"/>\n"
			+ "<stop refId=\"D\" arrivalOffset=\"00:10:00\"/>\n"
			+ "</routeProfile>\n<route><link refId=\"lT\"/><link refId=\"lC\"/><link refId=\"lD\"/></route>\n"
			+ "<departures><departure id=\"t1\" departureTime=\"07:15:00\" vehicleRefId=\"tram1\"/></departures>\n"
			+ "</transitRoute></transitLine>\n"
			+ "</transitSchedule>\n";

	/**
	 * Times are seconds after midnight, so 25200 is 07:00. bus1 arrives at T at 25800, ten minutes
	 * after 07:00 as the route profile gives. The pt interaction activity at T marks p1's change
	 * from bus1 to tram1.
	 */
	public static final String EVENTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n"
			+ ev("25100", "actend", "person=\"p1\" link=\"lA\" actType=\"home\"")
			+ ev("25100", "departure", "person=\"p1\" link=\"lA\" legMode=\"pt\"")
			+ ev("25140", "TransitDriverStarts", "driverId=\"pt_bus1\" vehicleId=\"bus1\" transitLineId=\"1\" transitRouteId=\"1e\" departureId=\"d1\"")
			+ ev("25140", "PersonEntersVehicle", "person=\"pt_bus1\" vehicle=\"bus1\"")
			+ ev("25190", "VehicleArrivesAtFacility", "vehicle=\"bus1\" facility=\"A\"")
			+ ev("25200", "PersonEntersVehicle", "person=\"p1\" vehicle=\"bus1\"")
			+ ev("25210", "VehicleDepartsAtFacility", "vehicle=\"bus1\" facility=\"A\"")
			+ ev("25260", "actend", "person=\"p2\" link=\"lB\" actType=\"home\"")
			+ ev("25260", "departure", "person=\"p2\" link=\"lB\" legMode=\"pt\"")
			+ ev("25500", "VehicleArrivesAtFacility", "vehicle=\"bus1\" facility=\"B\"")
			+ ev("25505", "PersonEntersVehicle", "person=\"p2\" vehicle=\"bus1\"")
			+ ev("25510", "VehicleDepartsAtFacility", "vehicle=\"bus1\" facility=\"B\"")
			+ ev("25800", "VehicleArrivesAtFacility", "vehicle=\"bus1\" facility=\"T\"")
			+ ev("25805", "PersonLeavesVehicle", "person=\"p1\" vehicle=\"bus1\"")
			+ ev("25805", "arrival", "person=\"p1\" link=\"lT\" legMode=\"pt\"")
			+ ev("25805", "actstart", "person=\"p1\" link=\"lT\" actType=\"pt interaction\"")
			+ ev("25805", "actend", "person=\"p1\" link=\"lT\" actType=\"pt interaction\"")
			+ ev("25805", "departure", "person=\"p1\" link=\"lT\" legMode=\"pt\"")
			+ ev("25806", "PersonLeavesVehicle", "person=\"p2\" vehicle=\"bus1\"")
			+ ev("25820", "VehicleDepartsAtFacility", "vehicle=\"bus1\" facility=\"T\"")
			+ ev("26040", "TransitDriverStarts", "driverId=\"pt_tram1\" vehicleId=\"tram1\" transitLineId=\"2\" transitRouteId=\"2n\" departureId=\"t1\"")
			+ ev("26040", "PersonEntersVehicle", "person=\"pt_tram1\" vehicle=\"tram1\"")
			+ ev("26090", "VehicleArrivesAtFacility", "vehicle=\"tram1\" facility=\"T\"")
			+ ev("26100", "PersonEntersVehicle", "person=\"p1\" vehicle=\"tram1\"")
			+ ev("26110", "VehicleDepartsAtFacility", "vehicle=\"tram1\" facility=\"T\"")
			+ ev("26400", "VehicleArrivesAtFacility", "vehicle=\"tram1\" facility=\"C\"")
			+ ev("26410", "VehicleDepartsAtFacility", "vehicle=\"tram1\" facility=\"C\"")
			+ ev("26700", "VehicleArrivesAtFacility", "vehicle=\"tram1\" facility=\"D\"")
			+ ev("26705", "PersonLeavesVehicle", "person=\"p1\" vehicle=\"tram1\"")
			+ ev("26710", "VehicleDepartsAtFacility", "vehicle=\"tram1\" facility=\"D\"")
			+ "</events>\n";

	/**
	 * The setup whose model the scenario uses.
	 */
	public final ViaTestSetup setup;
	public final ViaModelImpl model;
	/**
	 * The transit schedule layer made by its factory; schedule below is read from this layer
	 * rather than from the data set.
	 */
	public final TransitScheduleLayer layer;
	public final TransitSchedule schedule;

	/**
	 * Builds one self-closing event element; the attributes are inserted verbatim, so they must
	 * already be valid XML.
	 */
	private static String ev(String time, String type, String attributes) {
		return "<event time=\"" + time + "\" type=\"" + type + "\" " + attributes + "/>\n";
	}

	/**
	 * Extensions are started before any file is opened, because the creators and layer factories
	 * the later steps look up are registered by them.
	 */
	private TransitTestScenario(Path dir, String scheduleXml, String eventsXml) throws Exception {
		this.setup = new ViaTestSetup();
		this.model = setup.model;
		for (ViaExtension e : new TransitPlugin().getExtensions()) {
			e.init(model);
		}

		// as Via.magicLoad opens files: a registered creator accepts each, then the events load last
		open(dir, "network.xml", NETWORK);
		open(dir, "schedule.xml", scheduleXml);
		open(dir, "events.xml", eventsXml);

		// Each data set is looked up by its class, so the model is expected to hold one of each
		// type.
		NetworkDataset network = model.getDataManager().getDataSet(NetworkDataset.class);
		TransitScheduleDataset scheduleDataset = model.getDataManager().getDataSet(TransitScheduleDataset.class);
		EventsDataset events = model.getDataManager().getDataSet(EventsDataset.class);
		assertNotNull(network, "network data set");
		assertNotNull(scheduleDataset, "schedule data set");
		assertNotNull(events, "events data set");

		model.addLayer(createLayer("network", Map.of("Network", network)));
		// The map keys are the names under which the factory takes its data sets.
		this.layer = (TransitScheduleLayer) createLayer("transitSchedule",
				Map.of("Transit Schedule", scheduleDataset, "Events", events));
		model.addLayer(this.layer);
		this.schedule = this.layer.getSchedule();
		// Lets the work started by the new layers finish before the events are read again.
		ViaBackgroundWorker.waitUntilFinished();

		// open already loaded the events once; this second load runs while the schedule layer
		// holds the events data set.
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
	}

	public static TransitTestScenario load(Path dir) throws Exception {
		// The standard schedule and events.
		return new TransitTestScenario(dir, SCHEDULE, EVENTS);
	}

	/** The same network and schedule with other events. */
	public static TransitTestScenario load(Path dir, String eventsXml) throws Exception {
		return new TransitTestScenario(dir, SCHEDULE, eventsXml);
	}

	/** Another schedule with the same network and events. */
	public static TransitTestScenario loadSchedule(Path dir, String scheduleXml) throws Exception {
		return new TransitTestScenario(dir, scheduleXml, EVENTS);
	}

	private void open(Path dir, String name, String content) throws Exception {
		// Writes into the given directory, so a second scenario in the same directory overwrites
		// these files.
		Path file = dir.resolve(name);
		Files.writeString(file, content);
		// The creator is chosen by the file name; the test fails at once if none accepts it.
		Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, file.toString());
		assertNotNull(ds, "no creator accepts " + name);
		model.addDataSource(ds, true);
		ds.load();
		// one at a time: the data set listeners of the core windows are not safe against
		// loaders finishing together
		ViaBackgroundWorker.waitUntilFinished();
	}

	private AbstractLayer createLayer(String key, Map<String, Dataset> datasets) {
		// The first factory whose key matches wins; an unknown key fails the test instead of
		// returning null.
		for (LayerFactory factory : model.registry().findAll(LayerFactory.class)) {
			if (key.equals(factory.getKey())) {
				return factory.createLayer(datasets);
			}
		}
		throw new AssertionError("no layer factory " + key);
	}

	public TransitStopFacility stop(String id) {
		return schedule.getFacility(Id.create(id));
	}

	public TransitStopObject stopObject(String id) {
		return new TransitStopObject(layer, stop(id));
	}

	public TransitRouteObject routeObject(String lineId, String routeId) {
		TransitLine line = schedule.getTransitLine(Id.create(lineId));
		TransitRoute route = line.getRoute(Id.create(routeId));
		return new TransitRouteObject(layer, line, route);
	}

	/** Runs the query action of the given class registered for the object, as a click in the query menu does. */
	public QueryResult doAction(QueryObject object, Class<? extends QueryObjectAction> actionClass) {
		// Runs the first registered action that is an instance of the class; if none matches, the
		// test fails with a message naming the action and object classes.
		for (QueryObjectAction action : model.getQueryManager().getActionsForObject(object)) {
			if (actionClass.isInstance(action)) {
				return action.doAction(object);
			}
		}
		throw new AssertionError("no " + actionClass.getSimpleName() + " for " + object.getClass().getSimpleName());
	}

	/**
	 * Draws a frame of the view as the program's "Save Screenshot" does and reads it back; the
	 * view shows the schedule's stops with a margin.
	 */
	public BufferedImage render(Path dir) throws Exception {
		// The box from -1000 to 7000 on both axes covers the stop coordinates 0 to 6000 with a
		// margin of 1000.
		model.getView().zoomTo(-1000f, -1000f, 7000f, 7000f);
		// The nanosecond time in the file name keeps repeated renders in one directory from
		// reusing a name.
		return ViaTestSteps.screenshot(model, dir.resolve("frame-" + System.nanoTime() + ".png"));
	}

	public int screenX(double x, double y) {
		// Rounds to the nearest pixel using the view's current zoom.
		return (int) Math.round(model.getView().modelToScreenX(x, y));
	}

	public int screenY(double x, double y) {
		return (int) Math.round(model.getView().modelToScreenY(x, y));
	}

	/** Closes the windows a test opened. */
	public static void disposeWindows() {
		// Disposes every window of the process, not only those the test opened.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}
}
