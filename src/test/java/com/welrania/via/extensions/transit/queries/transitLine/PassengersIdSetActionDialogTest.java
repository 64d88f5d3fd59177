/*
 * Checks that the passenger dialog for a transit line sizes its time slider from the line's
 * schedule when the last arrival falls after midnight, by loading the test schedule with one time
 * moved late and reading the slider's maximum and upper value.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.utils.TimeRangeSlider;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PassengersIdSetActionDialogTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	/** A line whose last bus arrives at 24:05 gets a time slider up to 25:00. */
	@Test
	void timeSliderReachesPastMidnightForLateLines(@TempDir Path dir) throws Exception {
		// Every occurrence of 07:30:00 in the scenario's schedule text becomes 23:55:00, which
		// moves the line's trips into the last hour of the day.
		TransitTestScenario s = TransitTestScenario.loadSchedule(dir, TransitTestScenario.SCHEDULE.replace("07:30:00", "23:55:00"));
		PassengersIdSetActionDialog dialog = new PassengersIdSetActionDialog(s.model,
				new PassengersIdSetAction(s.model, s.layer.getScenario()));
		dialog.setup(s.routeObject("1", "1e"));
		TimeRangeSlider slider = TestDialogs.find(dialog, TimeRangeSlider.class, t -> true);
		// 25 * 3600 = 90000 seconds is 25:00; the high value equals the maximum, so the selected
		// range reaches to the slider's end.
		assertEquals(25 * 3600, slider.getMaxValue());
		assertEquals(25 * 3600, slider.getHighValue());
	}
}
