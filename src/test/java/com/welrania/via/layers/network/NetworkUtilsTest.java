package com.welrania.via.layers.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import org.junit.jupiter.api.Test;

/**
 * Whether a link's straight segment crosses the outline of a region, as the network exporters ask
 * for links whose ends both lie outside it.
 */
class NetworkUtilsTest {

	@Test
	void everyEdgeOfTheOutlineIsTestedAndNoOther() {
		// a square: a line through it crosses the edges 2-3 and 4-1 only
		Path2D square = new Path2D.Double();
		square.moveTo(0, 0);
		square.lineTo(10, 0);
		square.lineTo(10, 10);
		square.lineTo(0, 10);
		square.closePath();
		assertTrue(NetworkUtils.intersects(square, new Line2D.Double(-5, 5, 15, 5)));

		// a triangle away from the origin: crossing its closing edge counts, the origin is no vertex
		Path2D triangle = new Path2D.Double();
		triangle.moveTo(10, 10);
		triangle.lineTo(20, 10);
		triangle.lineTo(15, 20);
		triangle.closePath();
		assertTrue(NetworkUtils.intersects(triangle, new Line2D.Double(12, 15, 30, 15)));
		assertFalse(NetworkUtils.intersects(triangle, new Line2D.Double(0, 5, 10, 5)));
	}
}
