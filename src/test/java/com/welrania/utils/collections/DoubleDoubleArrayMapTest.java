package com.welrania.utils.collections;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class DoubleDoubleArrayMapTest {

	/**
	 * Boardings (+1) and alightings (-1) by time, as the vehicle occupancy collector adds them:
	 * mostly in time order, several at one time, some late.
	 */
	@Test
	void sortedStepsAndFloor() {
		DoubleDoubleArrayMap map = new DoubleDoubleArrayMap();
		double[] times = { 10, 20, 20, 5, 30, 15, 20, 40, 35, 50, 45 };
		for (double t : times) {
			// Time 20 is given three times. The 11 calls therefore leave 9 distinct keys.
			map.putOrIncrement(t, 1.0, 1.0);
		}
		map.putOrIncrement(20, -1.0, -1.0);
		assertEquals(9, map.size());

		double[] keys = new double[map.size()];
		double[] values = new double[map.size()];
		DoubleDoubleArrayMap.DoubleDoubleIterator iter = map.iterator();
		for (int i = 0; iter.hasNext(); i++) {
			iter.next();
			keys[i] = iter.key();
			values[i] = iter.value();
		}
		// Keys iterate in ascending order, even though they were put in out of order.
		assertArrayEquals(new double[] { 5, 10, 15, 20, 30, 35, 40, 45, 50 }, keys);
		assertEquals(2.0, values[3]); // three boardings and one alighting at 20

		// Below the smallest key, floor gives NaN rather than 0.
		assertTrue(Double.isNaN(map.floor(4.9)));
		assertEquals(1.0, map.floor(5));
		// floor returns the value of the greatest key not above the argument: 29.9 falls to 20,
		// whose value is 2.
		assertEquals(2.0, map.floor(29.9));
		assertEquals(1.0, map.floor(1000));
	}

}
