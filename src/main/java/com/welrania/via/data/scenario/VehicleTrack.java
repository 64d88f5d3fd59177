/*
 * Stores one vehicle's movement as a list of trips and an optional list of parkings, and answers
 * which trip or parking applies at a given time by scanning those lists in insertion order. Each
 * trip keeps its traversed links and link enter times in parallel arrays built from a TripLinks
 * accumulator, and hands them out through a LinkIterator cursor. Parkings hold a position and a
 * unit direction vector, and only their end time can change after construction.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.data.network.Link;
import com.welrania.via.utils.TimeUtils;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.floats.FloatList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A track of a vehicle in the scenario */
public class VehicleTrack {

	/** The id of the vehicle */
	private final Id id;

	/** The trips made by this vehicle */
	private final List<Trip> trips = new ArrayList<>(0);

	/** The parkings of this vehicle */
	private List<Parking> parkings = null;

	/** Flag to indicate whether this is selected for rendering */
	public boolean selected = true;

	public VehicleTrack(Id id) {
		this.id = id;
	}

	public Id getId() {
		return id;
	}

	public void addTrip(Trip trip) {
		trips.add(trip);
	}

	public List<Trip> getTrips() {
		return trips;
	}

	/** Returns the trip that is "active" at the given time (e.g. which is currently moving) */
	public Trip getTrip(float time) {
		// The first trip in insertion order whose window contains the time wins, so overlapping
		// trips resolve to the earlier-added one; null when none matches.
		for (Trip t : trips) {
			if (TimeUtils.isTimeInTimewindow(t.getStartTime(), time, t.getEndTime())) return t;
		}
		return null;
	}

	public Parking getParking(float time) {
		if(parkings == null) return null;
		for(Parking p : parkings) {
			if(TimeUtils.isTimeInTimewindow(p.getStartTime(), time, p.getEndTime())) return p;
		}
		return null;
	}

	/**
	 * Returns the parking containing the time, otherwise the last one that started before it. The
	 * early return treats the list as ordered by start time, which here is the order addParking
	 * was called in. Example: parkings [0,10] and [20,30] at time 15 skip the first, then see
	 * start 20 > 15 and return the first.
	 */
	public Parking getParkingAtOrBefore(float time) {
		if(parkings == null) return null;
		var prevParking = (Parking) null;
		for(var p : parkings) {
			if(TimeUtils.isTimeInTimewindow(p.getStartTime(), time, p.getEndTime())) return p;
			if(p.getStartTime() > time) return prevParking;
			prevParking = p;
		}
		return prevParking;
	}

	/**
	 * Returns the parking containing the time, otherwise the first one starting at or after it, or
	 * null if all start earlier; it relies on the same start-time order.
	 */
	public Parking getParkingAtOrAfter(float time) {
		if(parkings == null) return null;
		for(var p : parkings) {
			if(TimeUtils.isTimeInTimewindow(p.getStartTime(), time, p.getEndTime())) return p;
			if(time <= p.getStartTime()) return p;
		}
		return null;
	}

	public void addParking(Parking parking) {
		if(parkings == null) parkings = new ArrayList<>(1);
		parkings.add(parking);
	}

	/**
	 * Returns the live list, so callers see later additions.
	 */
	public Collection<? extends Parking> getParkings() {
		if(parkings == null) return Collections.emptyList();
		return parkings;
	}

	public void clearParkings() {
		if(parkings == null) return;
		parkings.clear();
		// Setting the list back to null restores the no-parkings state the getters test for.
		parkings = null;
	}

	public static class Trip {
		private final double startTime;
		private final double endTime;
		private final Id driverId;
		private final short startPositionOnLink;
		private final short endPositionOnLink;
		private String mode;
		private final Link[] links;
		private final float[] linkEnterTimes;

		public Trip(double startTime, double endTime, String mode, TripLinks links, Id driverId, double startPositionOnLink,
			double endPositionOnLink) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.mode = mode;
			this.links = links.links.toArray(new Link[]{});
			this.linkEnterTimes = links.linkEnterTimes.toArray(new float[]{});
			this.driverId = driverId;
			// Positions are packed into a short at 1/15000 resolution with truncation: 0.5 becomes
			// 7500 and reads back as 0.5, while 0.33333 becomes 4999 and reads back as about
			// 0.33327. Only values from about -2.18 to 2.18 fit the short range.
			this.startPositionOnLink = (short)(startPositionOnLink * 15_000);
			this.endPositionOnLink = (short)(endPositionOnLink * 15_000);
		}

		public double getStartTime() {
			return startTime;
		}

		public double getEndTime() {
			return endTime;
		}

		public String getMode() {
			return mode;
		}

		public void setMode(String mode) {
			this.mode = mode;
		}

		public Id getDriverId() {
			return driverId;
		}

		public double getStartPositionOnLink() {
			return startPositionOnLink / 15_000.0;
		}

		public double getEndPositionOnLink() {
			return endPositionOnLink / 15_000.0;
		}

		public LinkIterator getLinksIterator() {
			return new LinkIterator(links, linkEnterTimes);
		}
	}

	public static class LinkIterator {
		private final Link[] links;
		private final float[] linkEnterTimes;
		private final int size;
		/**
		 * Starts before the first element, so next() must be called before link() or
		 * linkEnterTime(); hasNext() tells whether that call stays in range.
		 */
		private int current = -1;

		public LinkIterator(Link[] links, float[] linkEnterTimes) {
			this.links = links;
			this.linkEnterTimes = linkEnterTimes;
			this.size = links.length;
		}

		public int size() {
			return size;
		}

		public boolean hasNext() {
			return current + 1 < size;
		}

		public void next() {
			current++;
		}

		public float linkEnterTime() {
			return linkEnterTimes[current];
		}

		public Link link() {
			return links[current];
		}
	}

	public static class TripLinks {
		private final List<Link> links;
		private final FloatList linkEnterTimes;
		public TripLinks() {
			links = new ArrayList<>(5);
			linkEnterTimes = new FloatArrayList(5);
		}

		public TripLinks(int capacity) {
			links = new ArrayList<>(capacity);
			linkEnterTimes = new FloatArrayList(capacity);
		}

		/**
		 * Appends to both lists together, keeping enter time i matched to link i.
		 */
		public void add(float linkEnterTime, Link link) {
			this.links.add(link);
			this.linkEnterTimes.add(linkEnterTime);
		}

		public int size() {
			return links.size();
		}

		public float getLinkEnterTime(int idx) {
			return this.linkEnterTimes.getFloat(idx);
		}
	}

	public static class Parking {
		private final float startTime;
		protected float endTime;
		public final float dirX;
		public final float dirY;
		public final float posX;
		public final float posY;

		public Parking(float startTime, float endTime, float posX, float posY, float dirX, float dirY) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.posX = posX;
			this.posY = posY;
			// The direction is scaled to unit length, e.g. (3, 4) becomes (0.6, 0.8).
			var len = Math.sqrt(dirX * dirX + dirY * dirY);
			this.dirX = (float)(dirX / len);
			this.dirY = (float)(dirY / len);
		}

		public float getStartTime() {
			return startTime;
		}

		public float getEndTime() {
			return endTime;
		}

		public void setEndTime(float endTime) {
			this.endTime = endTime;
		}
	}
}
