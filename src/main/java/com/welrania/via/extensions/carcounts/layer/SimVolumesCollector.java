package com.welrania.via.extensions.carcounts.layer;

import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.FirstEventHandler;
import com.welrania.mistam.events.LinkLeaveEvent;
import com.welrania.mistam.events.LinkLeaveEventHandler;
import com.welrania.utils.data.Id;
import com.welrania.via.gui.DataLoadPanel;

import java.util.Map;

/**
 * Counts the simulated volumes of the counted links from the events: every vehicle leaving a
 * counted link adds one to the station's simulated volume of that hour. Hours are numbered from 0
 * (time 0 to 3599); events at or after the end of the time window are not counted.
 */
class SimVolumesCollector implements LinkLeaveEventHandler, FirstEventHandler, FinalEventHandler {

	private final int maxTime;
	private final DataLoadPanel dataLoadPanel;
	private final Map<Id, CarCountsLayer.CountStationData> countsData;

	/**
	 * @param maxTime end of the time window in seconds
	 * @param dataLoadPanel shows the loading while the events are read
	 * @param countsData the count stations by link id, whose simulated volumes are filled
	 */
	SimVolumesCollector(final int maxTime, final DataLoadPanel dataLoadPanel, final Map<Id, CarCountsLayer.CountStationData> countsData) {
		this.maxTime = maxTime;
		this.dataLoadPanel = dataLoadPanel;
		this.countsData = countsData;
	}

	/**
	 * Events are read anew, so the volumes of an earlier read are dropped.
	 */
	@Override
	public void reset() {
		for (CarCountsLayer.CountStationData data : this.countsData.values()) {
			// Stations are kept and only their hourly volumes are emptied.
			data.simVolumes.clear();
		}
	}

	@Override
	public void handleEvent(final LinkLeaveEvent event) {
		final double time = event.getTime();
		// Example: with maxTime 86400 only hours 0 to 23 can receive counts.
		if (time < 0 || time >= this.maxTime) {
			return;
		}
		// Leave events on links without a count station are ignored.
		final CarCountsLayer.CountStationData data = this.countsData.get(event.getLinkId());
		if (data != null) {
			// Integer truncation gives 7199.5 seconds as hour 1 and 7200 as hour 2.
			final int hour = (int) (time / 3600);
			// Hours without any leave event have no entry, rather than an entry of 0.
			data.simVolumes.put(hour, data.simVolumes.getOrDefault(hour, 0.0) + 1.0);
		}
	}

	@Override
	public void handleEvent(final FirstEvent event) {
		// The layer adds its own progress listener to the event, so only the loading state is shown.
		this.dataLoadPanel.showLoading();
	}

	@Override
	public void handleEvent(final FinalEvent event) {
		this.dataLoadPanel.hidePanel();
	}
}
