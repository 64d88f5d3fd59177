/*
 * Time-dependent travel times per link, collected at the base bin size and shared by several speed
 * attributes. Each link id maps to a sparse array of per-slot vehicle counts and travel-time sums.
 * addTravelTime fills these arrays and widens the recorded time range. getTravelTime averages the
 * slots that make up a caller's chosen bin size. Attributes register as users, and the first one
 * registered counts as master.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.speeds;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.layers.network.Link;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class stores the time-dependent speeds (or traveltimes) of links.
 * Each attribute based on this data can use its own time-bin-size.
 *
 */
public class LinkSpeedsData {

	public final String uuid;

	public final Map<Id, LinkSpeedsSparseDataArray> data = new Object2ObjectOpenHashMap<>();

	public double minTime = Double.POSITIVE_INFINITY;

	public double maxTime = Double.NEGATIVE_INFINITY;

	/**
	 * Users are kept in registration order; the copy-on-write list lets them be added or removed
	 * while the list is being read.
	 */
	private final List<Object> users = new CopyOnWriteArrayList<>();

	public LinkSpeedsData() {
		this.uuid = UUID.randomUUID().toString();
	}

	public LinkSpeedsData(final String uuid) {
		this.uuid = uuid;
	}

	public double getMinTime() {
		return minTime;
	}

	public double getMaxTime() {
		return maxTime;
	}

	public void setMinTime(double minTime) {
		this.minTime = minTime;
	}

	public void setMaxTime(double maxTime) {
		this.maxTime = maxTime;
	}

	public void clear() {
		this.data.clear();
	}

	void addUser(Object o) {
		this.users.add(o);
	}

	void removeUser(Object o) {
		this.users.remove(o);
	}

	/**
	 * True only for the earliest registered user still present.
	 */
	public boolean isMasterUser(Object o) {
		return !users.isEmpty() && users.get(0) == o;
	}

	void addTravelTime(Id linkId, double time, double traveltime) {

		// Slots are always indexed at the base bin size, so any larger bin is a run of consecutive
		// base slots.
		int slotIdx = getTimeSlotIndex(time, TimeBinSize.BASE_TIMEBINSIZE);
		LinkSpeedsSparseDataArray array = data.get(linkId);
		if (array == null) {
			array = new LinkSpeedsSparseDataArray();
			this.data.put(IdCache.get(linkId), array);
		}

		double vol = array.getVolume(slotIdx);
		double tts = array.getTraveltimeSum(slotIdx);

		// Each call counts one vehicle. Two travel times of 20 and 30 in one slot give a volume of
		// 2 and a sum of 50, which averages to 25.
		array.set(slotIdx, vol + 1, tts + traveltime);

		if (time < minTime) {
			minTime = time;
		}

		if (time > maxTime) {
			maxTime = time;
		}
	}

	public double getTravelTime(Link link, TimeBinSize binSize, double time) {
		LinkSpeedsSparseDataArray array = data.get(link.getId());

		if (array == null) {
			// A link with no data gets its free-flow travel time, length divided by freespeed.
			return link.getLength()/link.getFreespeed();
		}

		if (binSize == TimeBinSize.ALL) {

			double vol = 0, tts = 0;

			for (LinkSpeedsSparseDataArray.Entry e : array.entries()) {
				vol += e.getVolume();
				tts += e.getTraveltimeSum();
			}

			if (vol == 0) {
				// no traffic => freespeed
				return link.getLength()/link.getFreespeed();
			} else {
				// average of all traveltimes
				return tts / vol;
			}
		}

		// The time is rounded down to the start of its bin, then converted to a base slot. For
		// example, with binSize.binSize 1800 and a base size of 60, time 4000 rounds to 3600,
		// giving slot 60; binCount slots are then summed from there.
		int firstSlotIdx = getTimeSlotIndex( ( ( (int) time) / binSize.binSize)*binSize.binSize, TimeBinSize.BASE_TIMEBINSIZE );

		double vol = 0, tts = 0;

		for (int i = 0; i < binSize.binCount; i++) {
			vol += array.getVolume(firstSlotIdx + i);
			tts += array.getTraveltimeSum(firstSlotIdx + i);
		}

		if (vol == 0) {
			// no traffic => freespeed
			return link.getLength()/link.getFreespeed();
		} else {
			// average of all traveltimes
			return tts / vol;
		}
	}

	int getTimeSlotIndex(double time, int binSize) {
		return ((int) time) / binSize;
	}
}
