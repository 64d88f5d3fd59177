package com.welrania.via.gui.setupdialog.editors.color;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import it.unimi.dsi.fastutil.doubles.Double2DoubleOpenHashMap;

import org.junit.jupiter.api.Test;

/**
 * The histogram of a mapping's values dialog, filled with weighted values as its loader does.
 */
class HistogramTest {

	/** Values missing in the data (NaN) are not counted in any bin. */
	@Test
	void missingValuesAreNotCountedInTheFirstBin() {
		Double2DoubleOpenHashMap values = new Double2DoubleOpenHashMap();
		values.put(0, 1);
		values.put(10, 1);
		// NaN carries a weight of 3. If it were counted in the first bin, the counts would be {4,
		// 1}.
		values.put(Double.NaN, 3);
		Histogram histogram = new Histogram();
		histogram.setValues(values);
		// With two bins over 0 to 10, the value 0 falls in the first bin and 10 in the last.
		assertArrayEquals(new int[] { 1, 1 }, histogram.getHistoCounts(2));
	}
}
