/*
 * Checks DecimalField, which reads its text as a number on every change, keeps the last valid
 * value and tells value listeners of each new one. Also checks DecimalSliderField, which holds its
 * value within its bounds.
 */
package com.welrania.utils.swing.textfields;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DecimalFieldTest {

	@Test
	void typedTextGivesTheValueAndInvalidTextKeepsTheLastValidOne() {
		DecimalField field = new DecimalField(1.0, 6);
		List<double[]> changes = new ArrayList<>();
		field.addValueChangedListener((oldValue, newValue) -> changes.add(new double[] { oldValue, newValue }));

		// A comma is accepted as the decimal separator.
		field.setText("2,5");
		assertEquals(2.5, field.getValue());
		// Neither text parses, so the value stays 2.5 and no listener is told.
		field.setText("2.5x");
		field.setText("");
		assertEquals(2.5, field.getValue());
		// Spaces around the number are dropped and an exponent is read, so -1e3 gives -1000.
		field.setText(" -1e3 ");
		assertEquals(-1000.0, field.getValue());
		field.setValue(0.125);
		// setValue also rewrites the text and counts as a change from -1000 to 0.125.
		assertEquals("0.125", field.getText());

		// each new value is reported once, with the value before it; invalid texts report nothing
		assertEquals(3, changes.size());
		assertEquals(1.0, changes.get(0)[0]);
		assertEquals(2.5, changes.get(0)[1]);
		assertEquals(2.5, changes.get(1)[0]);
		assertEquals(-1000.0, changes.get(1)[1]);
		assertEquals(0.125, changes.get(2)[1]);
	}

	@Test
	void theSliderFieldKeepsItsValueWithinTheRange() {
		// 150 lies above the maximum of 100 and is held at 100; -3 lies below the minimum and is
		// held at 0.
		DecimalSliderField field = new DecimalSliderField(150, 0, 100);
		assertEquals(100.0, field.getValue());
		field.setValue(-3);
		assertEquals(0.0, field.getValue());
		field.setValue(42.5);
		assertEquals(42.5, field.getValue());
	}
}
