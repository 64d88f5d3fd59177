/*
 * Spider drawer for a selected link: it turns the current time and timebinSize into a time window
 * and hands the counting of link volumes to NetworkSpiderLinkCollector, returning its counts as
 * the spider's link map.
 */
package com.welrania.via.queries.spider;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.QueryResultSettingsPanel;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Map;

class NetworkSpiderDrawer extends SpiderDrawer {

	private final Link nearestLink;

	NetworkSpiderDrawer(ViaModel model, NetworkLayer networkLayer, Link nearestLink) {
		super(model, networkLayer);
		this.nearestLink = nearestLink;
	}

	@Override
	Id getAnalyzedObjectId() {
		return nearestLink.getId();
	}

	@Override
	Map<Id, Integer> getSpiderLinks(float time) {

		// With a bin size of zero both bounds equal time, leaving a window of one instant.
		float startTime = time;
		float endTime = time;
		if (timebinSize > 0) {
			// With a bin of 1800 and time 4000, 4000 / 1800 truncates to 2, giving 3600 to 5400.
			startTime = (int) (time / timebinSize) * timebinSize;
			endTime = startTime + timebinSize;
		} else if (timebinSize < 0) {
			// No limit
			startTime = Float.NEGATIVE_INFINITY;
			endTime = Float.POSITIVE_INFINITY;
		}


		NetworkSpiderLinkCollector collector = new NetworkSpiderLinkCollector(networkLayer.getScenario(), nearestLink.getId(), startTime,
				endTime, getSpiderSettings().type);
		Object2IntOpenHashMap linkCounts = collector.calcLinkVolumes();
		return linkCounts;
	}

	@Override
	public String getName() {
		return "Select Link Analysis, " + nearestLink.getId();
	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		return new NetworkSpiderSettingsPanel(this);
	}
}
