/*
 * Checks a hexagonal grid of size 100 in two ways. For points sampled across about ±250, the zone
 * created for a point contains that point and is the same object later looked up for it.
 * Neighbouring centres lie 100 apart, and each hexagon's area is size² · √3 / 2. A second test
 * checks that zones created for an extent already hold every sampled point of that extent.
 */
package com.welrania.via.extensions.aggregator.hexaGrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.extensions.aggregator.data.AggregationZone;

import org.junit.jupiter.api.Test;

class HexaGridAggregationTest {

	@Test
	void everyPointFallsIntoTheHexagonHoldingIt() {
		HexaGridAggregation grid = new HexaGridAggregation(100);
		// The odd start offsets and steps give samples that do not line up with multiples of the
		// grid size.
		for (double x = -249.87; x <= 250; x += 7.3) {
			for (double y = -249.91; y <= 250; y += 6.1) {
				AggregationZone zone = grid.getOrCreateZone(x, y);
				assertTrue(zone.contains(x, y), "(" + x + ", " + y + ") outside " + zone);
				assertSame(zone, grid.getZoneForCoord(x, y));
			}
		}
		// neighbours lie one grid size apart, each hexagon covers size^2 * sqrt(3) / 2
		AggregationZone origin = grid.getOrCreateZone(0, 0);
		AggregationZone east = grid.getOrCreateZone(100, 0);
		assertEquals(100, east.getCenterX() - origin.getCenterX(), 1e-9);
		// 100 · 100 · √3 / 2 ≈ 8660.25.
		assertEquals(100 * 100 * Math.sqrt(3) / 2, origin.getArea(), 1e-6);
	}

	@Test
	void zonesInExtentCoverTheExtent() {
		HexaGridAggregation grid = new HexaGridAggregation(100);
		grid.createZonesInExtent(0, 1000, 0, 500);
		int zones = grid.getNumberOfZones();
		for (double x = 0; x <= 1000; x += 50) {
			for (double y = 0; y <= 500; y += 50) {
				grid.getOrCreateZone(x, y);
			}
		}
		// getOrCreateZone adds a zone for any point outside the existing ones, so an unchanged
		// count means every sample was already covered.
		assertEquals(zones, grid.getNumberOfZones(), "a point of the extent lay in a hexagon not created");
	}
}
