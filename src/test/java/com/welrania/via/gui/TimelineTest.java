package com.welrania.via.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaWindow;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.gui.mainWindow.TimeLabel;

import java.nio.file.Path;
import java.util.Map;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimelineTest {

	/**
	 * The time line spans the events' time range, and the time label shows the current time from
	 * the start and follows a drag of the slider.
	 */
	@Test
	void timelineSpansTheDataAndTheLabelShowsTheTime(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		vehicleFrom3600To7200(s, dir);

		ViaWindow window = TestWindow.open(s);
		try {
			TimeLabel label = TestDialogs.find(window, TimeLabel.class, l -> true);
			JSlider slider = TestDialogs.find(TestDialogs.find(window, Timeslider.class, t -> true), JSlider.class, t -> true);
			// The label reads 00:00:00 before the slider is moved.
			assertEquals("00:00:00", label.getText());
			// The slider's bounds are the first and last event times, 3600 and 7200 s.
			assertEquals(3600, slider.getMinimum());
			assertEquals(7200, slider.getMaximum());

			// 5400 s is 1 h 30 min, which the label shows as 01:30:00.
			SwingUtilities.invokeAndWait(() -> slider.setValue(5400));
			// The label may change after setValue returns, so the test polls for the new text.
			ViaTestSteps.await(() -> "01:30:00".equals(label.getText()));
			assertEquals(5400, s.model.timeModel().getCurrentTime());
		} finally {
			TestWindow.dispose(window);
		}
	}

	/**
	 * Setting only a custom start keeps the current time: the slider's other bound stays the
	 * data's end.
	 */
	@Test
	void customStartKeepsTheCurrentTime(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		vehicleFrom3600To7200(s, dir);

		ViaWindow window = TestWindow.open(s);
		try {
			JSlider slider = TestDialogs.find(TestDialogs.find(window, Timeslider.class, t -> true), JSlider.class, t -> true);
			SwingUtilities.invokeAndWait(() -> slider.setValue(5400));
			// The current time reaches the model after the slider moves, so it is awaited before
			// the range is changed.
			ViaTestSteps.await(() -> s.model.timeModel().getCurrentTime() == 5400);

			// NaN as the end leaves the end at the data's 7200 s. The new start of 4000 is below
			// the current 5400, so the current time stays in range.
			SwingUtilities.invokeAndWait(() -> s.model.timeModel().setCustomTimeRange(4000, Float.NaN));
			assertEquals(4000, slider.getMinimum());
			assertEquals(7200, slider.getMaximum());
			assertEquals(5400, s.model.timeModel().getCurrentTime());
		} finally {
			TestWindow.dispose(window);
		}
	}

	/**
	 * A vehicles layer over the test network and the events of v1, which drives from 3600 to
	 * 7200 s; returns once the events are loaded and the time model reaches 7200 s.
	 */
	private static void vehicleFrom3600To7200(ViaTestSetup s, Path dir) throws Exception {
		NetworkDataset network = TestNetwork.load(s.model, dir);
		// v1 enters traffic at 3600 s and leaves it at 7200 s, which sets the range the tests
		// expect.
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				<event time="3600.0" type="PersonEntersVehicle" person="p1" vehicle="v1"/>
				<event time="3600.0" type="vehicle enters traffic" person="p1" link="12" vehicle="v1" networkMode="car" relativePosition="1.0"/>
				<event time="3700.0" type="left link" link="12" vehicle="v1"/>
				<event time="3700.0" type="entered link" link="23" vehicle="v1"/>
				<event time="7200.0" type="vehicle leaves traffic" person="p1" link="23" vehicle="v1" networkMode="car" relativePosition="1.0"/>
				</events>
				""", EventsDataset.class);
		// The layer is built on the datasets before the events are read.
		s.model.addLayer(DataLoading.layerFactory(s.model, "vehicles").createLayer(Map.of("Network", network, "Events", events)));
		events.load();
		// An idle background worker is not enough on its own: the time model's end is awaited
		// separately before the tests read it.
		ViaBackgroundWorker.waitUntilFinished();
		ViaTestSteps.await(() -> s.model.timeModel().getCurrentMaxTime() == 7200);
	}
}
