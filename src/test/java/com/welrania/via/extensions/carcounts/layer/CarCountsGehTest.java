/*
 * Checks that the counts layer's daily GEH compares counted with simulated volumes hour by hour,
 * even when asked for a time past 24 hours. A network is opened from a resource, while the counts
 * and the events are written from inline XML into a temporary directory and loaded. The counts
 * layer is added with the events, then the events are loaded. The test waits for background work
 * and for two hours of simulated volume before reading the "Daily GEH Value" attribute for link
 * "a" at 01:00 on the next day.
 */
package com.welrania.via.extensions.carcounts.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.carcounts.CarCountsPlugin;
import com.welrania.via.extensions.carcounts.data.CarCountsDataset;
import com.welrania.via.extensions.carcounts.layer.attributes.NumericCountAttribute;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daily GEH value of a counts layer compares the simulated volumes from the events with the
 * counted ones hour by hour, whatever time the view shows.
 */
class CarCountsGehTest {

	@Test
	void dailyGehComparesEachHourAlsoAfterMidnight(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension extension : new CarCountsPlugin().getExtensions()) {
			extension.init(s.model);
		}
		try {
			Dataset network = ViaTestSteps.open(s.model, Path.of(getClass().getResource("network.xml").toURI()));
			NetworkLayerImpl networkLayer = (NetworkLayerImpl) ViaTestSteps.addLayer(s.model, "network", Map.of("Network", network));
			ViaTestSteps.await(() -> networkLayer.getLink(Id.create("a")) != null);
			// one vehicle counted in hour 0 and four in hour 1, as simulated
			CarCountsDataset counts = DataLoading.load(s.model, dir.resolve("counts.xml"), """
					<?xml version="1.0" encoding="UTF-8"?>
					<counts xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="http://matsim.org/files/dtd/counts_v1.xsd" name="geh">
					<count loc_id="a" cs_id="south" x="100" y="100"><volume h="1" val="1"/><volume h="2" val="4"/></count>
					</counts>
					""", CarCountsDataset.class);
			// One vehicle leaves link "a" at 100 s, which lies in [0, 3600), and four leave
			// between 3700 and 4000 s, which lies in [3600, 7200); this matches the counts hour
			// for hour.
			EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
					<?xml version="1.0" encoding="utf-8"?>
					<events version="1.0">
					<event time="100.0" type="left link" link="a" vehicle="v1"/>
					<event time="3700.0" type="left link" link="a" vehicle="v2"/>
					<event time="3800.0" type="left link" link="a" vehicle="v3"/>
					<event time="3900.0" type="left link" link="a" vehicle="v4"/>
					<event time="4000.0" type="left link" link="a" vehicle="v5"/>
					</events>
					""", EventsDataset.class);
			CarCountsLayer layer = (CarCountsLayer) ViaTestSteps.addLayer(s.model, "counts_car",
					Map.of("Counts", counts, "Network", network, "Events", events));
			// The events are loaded only after the layer exists, then waitUntilFinished blocks
			// until the background work is done.
			events.load();
			ViaBackgroundWorker.waitUntilFinished();
			// Two simulated entries, one per hour with traffic, mean both hours have been counted
			// from the events.
			ViaTestSteps.await(() -> layer.getCountData().get(Id.create("a")).simVolumes.size() == 2);

			// drawn at 01:00 on the next day, as the display visitor asks the attribute
			NumericCountAttribute daily = (NumericCountAttribute) layer.attributes().getAttributeByName("Daily GEH Value");
			// 25 · 3600 = 90000 s, beyond a single day; it is exact as a float because it lies
			// below 2^24.
			float time = 25 * 3600;
			// hasNewData comes before getValue, the same order the display visitor uses.
			daily.hasNewData(time);
			// Every hour's simulated volume equals its counted volume, so each hourly GEH is 0 and
			// the daily value is 0.
			assertEquals(0, daily.getValue(Id.create("a"), time), 1e-9);
		} finally {
			s.view.getPainter().dispose();
		}
	}
}
