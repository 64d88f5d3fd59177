/*
 * Writes a gzip-compressed households XML with two households, reads it with
 * MatsimHouseholdsReader, and checks members, income, income period and typed attributes. The
 * first household fills every part. The second has only members, which shows the defaults when
 * income is missing.
 */
package com.welrania.mistam.households;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MatsimHouseholdsReaderTest {

	@TempDir
	Path dir;

	@Test
	void readsCompressedHouseholdsFile() throws IOException {
		Path file = this.dir.resolve("households.xml.gz");
		// The income text has spaces around it, so it must be trimmed to parse as 4500.5. The
		// attribute classes name an integer, a coordinate written as "(x;y)", and a class the
		// reader does not know.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<households xmlns=\"http://www.matsim.org/files/dtd\">\n"
				+ "<household id=\"h1\">\n"
				+ "  <members><personId refId=\"p1\"/><personId refId=\"p2\"/></members>\n"
				+ "  <vehicles><vehicleDefinitionId refId=\"v1\"/></vehicles>\n"
				+ "  <income currency=\"CHF\" period=\"month\"> 4500.5 </income>\n"
				+ "  <attributes>\n"
				+ "    <attribute name=\"cars\" class=\"java.lang.Integer\">2</attribute>\n"
				+ "    <attribute name=\"home\" class=\"org.matsim.api.core.v01.Coord\">(100.0;200.5)</attribute>\n"
				+ "    <attribute name=\"pet\" class=\"org.example.Pet\">cat</attribute>\n"
				+ "  </attributes>\n"
				+ "</household>\n"
				+ "<household id=\"h2\"><members><personId refId=\"p3\"/></members></household>\n"
				+ "</households>\n";
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}

		Households households = new MatsimHouseholdsReader().readFile(file.toString(), null);

		assertEquals(2, households.householdCount());
		Household h1 = households.getHousehold(Id.create("h1"));
		assertEquals(List.of(Id.create("p1"), Id.create("p2")), h1.getMembers());
		assertEquals(4500.5, h1.getIncome());
		assertEquals(Household.IncomePeriod.month, h1.getIncomePeriod());
		// The class attribute turns the text "2" into an Integer, which is what equals the int 2
		// here.
		assertEquals(2, h1.attributes().getAttribute("cars"));
		Coord home = (Coord) h1.attributes().getAttribute("home");
		// "(100.0;200.5)" yields a Coord with x 100.0 and y 200.5.
		assertEquals(200.5, home.getY());
		// a value of an unknown class is left out
		assertNull(h1.attributes().getAttribute("pet"));
		// Of the three attributes written, only two remain, because "pet" is left out.
		assertEquals(2, h1.attributes().size());
		Household h2 = households.getHousehold(Id.create("h2"));
		assertEquals(1, h2.membersCount());
		// Without an income element, the income is NaN and the period is undefined, not 0 and
		// month.
		assertEquals(Double.NaN, h2.getIncome());
		assertEquals(Household.IncomePeriod.undefined, h2.getIncomePeriod());
	}

}
