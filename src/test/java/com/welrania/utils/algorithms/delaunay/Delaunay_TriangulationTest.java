/*
 * Builds a Delaunay triangulation of a centre point and four points two units away on the axes,
 * then checks the vertex count, the triangle found at the centre and the Voronoi cell around that
 * centre. The corners are compared as rounded "x/y" strings, so the order in which the cell lists
 * them does not matter, while the signed-area sum checks their orientation.
 */
package com.welrania.utils.algorithms.delaunay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class Delaunay_TriangulationTest {

	@Test
	void voronoiCellOfCentre() {
		Delaunay_Triangulation dt = new Delaunay_Triangulation();
		Point_dt centre = new Point_dt(0, 0, 0);
		dt.insertPoint(new Point_dt(2, 0, 0));
		dt.insertPoint(centre);
		dt.insertPoint(new Point_dt(0, 2, 0));
		dt.insertPoint(new Point_dt(-2, 0, 0));
		dt.insertPoint(new Point_dt(0, -2, 0));
		dt.insertPoint(new Point_dt(0, 0, 0)); // same position: ignored

		int count = 0;
		for (Iterator<Point_dt> it = dt.verticesIterator(); it.hasNext(); it.next()) {
			count++;
		}
		// Five distinct positions give five vertices, and the repeated 0/0 adds none.
		assertEquals(5, count);

		Triangle_dt triangle = dt.find(centre);
		// Any triangle with the centre as a corner passes, since several triangles share it.
		assertTrue(triangle.p1() == centre || triangle.p2() == centre || triangle.p3() == centre);

		Point_dt[] cell = dt.calcVoronoiCell(triangle, centre);
		Set<String> corners = new HashSet<>();
		for (Point_dt p : cell) {
			corners.add(Math.round(p.x()) + "/" + Math.round(p.y()));
			// Each corner lies where the bisectors between the centre and two neighbours two units
			// away meet, at x and y of plus or minus 1.
			assertEquals(1.0, Math.abs(p.x()), 1e-9);
			assertEquals(1.0, Math.abs(p.y()), 1e-9);
		}
		assertEquals(Set.of("1/1", "-1/1", "-1/-1", "1/-1"), corners);
		// counter-clockwise: the signed area is positive
		double area = 0;
		for (int i = 0; i < cell.length; i++) {
			Point_dt a = cell[i];
			Point_dt b = cell[(i + 1) % cell.length];
			area += a.x() * b.y() - b.x() * a.y();
		}
		// The shoelace sum is twice the area: the square from -1 to 1 has area 4, so the sum is 8.
		assertEquals(8.0, area, 1e-9);
	}

}
