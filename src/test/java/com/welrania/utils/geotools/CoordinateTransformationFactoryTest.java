package com.welrania.utils.geotools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;

public class CoordinateTransformationFactoryTest {

	/** swisstopo's reference point: LV95 (2 700 000, 1 100 000) lies at 46°02'38.87"N, 8°43'49.79"E. */
	private static final double LON = 8 + 43 / 60.0 + 49.79 / 3600;
	private static final double LAT = 46 + 2 / 60.0 + 38.87 / 3600;

	@Test
	void transformsBetweenWgs84AndSwissGridWithinAMetre() {
		Coordinate c = new Coordinate();
		// Longitude is passed as x and latitude as y.
		CoordinateTransformationFactory.getTransformation("EPSG:4326", "EPSG:2056").reproject(LON, LAT, c);
		assertEquals(2700000, c.x, 1.0);
		assertEquals(1100000, c.y, 1.0);

		// back, with the systems found as the preferences name them; 1e-5 degrees are about a metre
		CoordinateTransformation back = CoordinateTransformationFactory.getTransformation(
				CoordinateTransformationFactory.findCRS("EPSG:2056"), CoordinateTransformationFactory.findCRS("WGS84"));
		// The clone must transform just as the transformation it came from.
		back.clone().reproject(2700000, 1100000, c);
		assertEquals(LON, c.x, 1e-5);
		assertEquals(LAT, c.y, 1e-5);
	}

	@Test
	void findsSystemsByWktAndRejectsUnknownOnes() {
		String wkt = CoordinateTransformationFactory.findCRS("EPSG:2056").toWKT();
		// Looking up a system by its WKT must give back the EPSG identifier.
		assertEquals("EPSG:2056", CoordinateTransformationFactory.findCRS(wkt).getIdentifiers().iterator().next().toString());
		// the CRS dialog relies on this exception to say "not recognized"
		assertThrows(IllegalArgumentException.class, () -> CoordinateTransformationFactory.findCRS("EPSG:999999"));
		assertThrows(IllegalArgumentException.class, () -> CoordinateTransformationFactory.findCRS("no crs"));
	}
}
