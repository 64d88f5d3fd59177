package com.welrania.via.extensions.transit.queries.linesOnLink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.transit.TransitPlugin;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Transit Lines on Link" from the query menu of a link lists every route using the link; here
 * line 1 has a second, short route A-B that also starts on link lA.
 */
class LinesOnLinkActionTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void everyRouteStartingOnTheLinkIsListed(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Each extension of the transit plugin is initialised on the bare test model before any
		// layer is added.
		for (ViaExtension e : new TransitPlugin().getExtensions()) {
			e.init(s.model);
		}
		String shortRoute = "<transitRoute id=\"1s\"><transportMode>bus</transportMode>\n<routeProfile>\n"
				+ "<stop refId=\"A\" departureOffset=\"00:00:00\"/>\n<stop refId=\"B\" arrivalOffset=\"00:05:00\"/>\n"
				+ "</routeProfile>\n<route><link refId=\"lA\"/><link refId=\"lB\"/></route>\n"
				+ "<departures><departure id=\"s1\" departureTime=\"08:00:00\" vehicleRefId=\"bus1\"/></departures>\n"
				+ "</transitRoute></transitLine>\n<transitLine id=\"2\">";
		Path network = Files.writeString(dir.resolve("network.xml"), TransitTestScenario.NETWORK);
		Path schedule = Files.writeString(dir.resolve("schedule.xml"),
				TransitTestScenario.SCHEDULE.replace("</transitLine>\n<transitLine id=\"2\">", shortRoute));
		NetworkLayer networkLayer = (NetworkLayer) ViaTestSteps.addLayer(s.model, "network",
				Map.of("Network", ViaTestSteps.open(s.model, network)));
		Dataset scheduleDs = ViaTestSteps.open(s.model, schedule);
		ViaTestSteps.addLayer(s.model, "transitSchedule", Map.of("Transit Schedule", scheduleDs));

		NetworkLinkObject link = new NetworkLinkObject("Link lA", networkLayer, networkLayer.getLink(Id.create("lA")));
		QueryResult result = null;
		// If several actions match, the last result wins. If none matches, result stays null and
		// the assertion below throws.
		for (QueryObjectAction action : s.model.getQueryManager().getActionsForObject(link)) {
			if (action instanceof LinesOnLinkAction) {
				result = action.doAction(link);
			}
		}
		// Keys read "line / route". List.copyOf keeps the map's iteration order, so 1e is also
		// expected before 1s.
		assertEquals(List.of("1 / 1e", "1 / 1s"), List.copyOf(result.getResultObjects().keySet()));
	}
}
