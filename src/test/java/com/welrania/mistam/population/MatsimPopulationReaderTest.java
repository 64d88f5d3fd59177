/*
 * Streams a population file through MatsimPopulationReader, which hands each person to the
 * consumer as it is read, and checks each person's selected plan. The file mixes "act" and
 * "activity" element names, times written as hh:mm:ss, links and generic routes, a person without
 * a selected mark, and a person without any plan.
 */
package com.welrania.mistam.population;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.data.Id;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MatsimPopulationReaderTest {

	@TempDir
	Path dir;

	@Test
	void streamsPersonsWithTheirSelectedPlan() throws IOException {
		Path file = this.dir.resolve("plans.xml");
		// Person 1's first plan is marked selected="no", so the second plan is the one the
		// assertions inspect.
		Files.writeString(file, "<?xml version=\"1.0\" ?>\n<population>\n"
				+ "<person id=\"1\">\n"
				+ "  <plan selected=\"no\"><act type=\"h\" x=\"0\" y=\"0\" end_time=\"05:00:00\"/></plan>\n"
				+ "  <plan selected=\"yes\">\n"
				+ "    <activity type=\"h\" link=\"a\" x=\"1.5\" y=\"2\" end_time=\"06:00:00\"/>\n"
				+ "    <leg mode=\"car\" trav_time=\"00:10:00\">\n"
				+ "      <route type=\"links\" start_link=\"a\" end_link=\"d\" vehicleRefId=\"car1\">a b c d</route>\n"
				+ "    </leg>\n"
				+ "    <activity type=\"w\" facility=\"f1\" start_time=\"06:10:00\" max_dur=\"08:00:00\"/>\n"
				+ "    <leg mode=\"walk\"><route type=\"generic\" start_link=\"d\" end_link=\"a\"/></leg>\n"
				+ "    <activity type=\"h\" link=\"a\"/>\n"
				+ "  </plan>\n"
				+ "</person>\n"
				+ "<person id=\"2\"><plan><act type=\"h\" link=\"x\"/>"
				+ "<leg mode=\"car\"><route type=\"links\">x</route></leg><act type=\"h\" link=\"x\"/></plan></person>\n"
				+ "<person id=\"3\"/>\n"
				+ "</population>\n");
		List<Person> persons = new ArrayList<>();

		new MatsimPopulationReader().streamFromFile(file.toString(), persons::add);

		assertEquals(3, persons.size());
		Person p1 = persons.get(0);
		assertEquals(Id.create("1"), p1.getId());
		List<PlanElement> elements = p1.getSelectedPlan().getPlanElements();
		assertEquals(5, elements.size());
		Activity home = (Activity) elements.get(0);
		// An end_time of 06:00:00 gives 21600 seconds. The missing start_time reads as NaN.
		assertEquals(21600.0, home.getEndTime());
		assertEquals(Double.NaN, home.getStartTime());
		assertEquals(1.5, home.getCoord().getX());
		Leg car = (Leg) elements.get(1);
		// A trav_time of 00:10:00 becomes a leg duration of 600 seconds.
		assertEquals(600.0, car.getDuration());
		NetworkRoute route = (NetworkRoute) car.getRoute();
		assertEquals(Id.create("a"), route.getStartLinkId());
		// The text "a b c d" lists the whole path. The start and end links go to their own fields,
		// so only the inner links b and c are kept as link ids.
		assertEquals(List.of(Id.create("b"), Id.create("c")), route.getLinkIds());
		assertEquals(Id.create("d"), route.getEndLinkId());
		assertEquals(Id.create("car1"), route.getVehicleId());
		Activity work = (Activity) elements.get(2);
		assertNull(work.getCoord());
		assertEquals(Id.create("f1"), work.getFacility());
		// A max_dur of 08:00:00 becomes 28800 seconds. The activity names a facility but no x and
		// y, hence the null coordinate.
		assertEquals(28800.0, work.getDuration());
		Leg walk = (Leg) elements.get(3);
		// The generic route gives no route object, and the leg has no trav_time, so its duration
		// is NaN.
		assertNull(walk.getRoute());
		assertEquals(Double.NaN, walk.getDuration());

		// without a selected mark the first plan is the selected one; a route on one link
		NetworkRoute oneLink = (NetworkRoute) ((Leg) persons.get(1).getSelectedPlan().getPlanElements().get(1)).getRoute();
		assertEquals(Id.create("x"), oneLink.getStartLinkId());
		assertEquals(Id.create("x"), oneLink.getEndLinkId());
		// The route text is just "x", with no start_link or end_link, so x becomes both ends and
		// no links lie between.
		assertEquals(List.of(), oneLink.getLinkIds());
		assertNull(oneLink.getVehicleId());
		// Person 3 has no plan at all, so the selected plan is null.
		assertNull(persons.get(2).getSelectedPlan());
	}

}
