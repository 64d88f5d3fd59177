package com.welrania.mistam.networkchangeevents;

import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * A change of link properties from a start time on, for a set of links. A property the event does
 * not change has no {@link Change}.
 */
public class NetworkChangeEvent {

	/**
	 * How {@link Change#value} applies to the property: it replaces it, multiplies it or is added
	 * to it.
	 */
	public enum ChangeType {
		ABSOLUTE, FACTOR, OFFSET
	}

	/**
	 * An immutable pair of how and how much. For example, FACTOR 0.5 halves the property, and
	 * OFFSET -1 on lanes takes one lane away.
	 */
	public static class Change {
		public final ChangeType type;
		public final double value;

		public Change(final ChangeType type, final double value) {
			this.type = type;
			this.value = value;
		}
	}

	private final double startTime;
	private final List<Id> linkIds = new ArrayList<>();
	/**
	 * null means the property stays as it is. Each property takes at most one change per event.
	 */
	private Change flowCapacityChange = null;
	private Change freespeedChange = null;
	private Change lanesChange = null;

	public NetworkChangeEvent(final double startTime) {
		this.startTime = startTime;
	}

	public double getStartTime() {
		return this.startTime;
	}

	/**
	 * Returns the live list, which the reader adds to while parsing.
	 */
	public List<Id> getLinkIds() {
		return this.linkIds;
	}

	void addLinkId(final Id linkId) {
		this.linkIds.add(linkId);
	}

	/**
	 * The change of the flow capacity in vehicles per second, or null.
	 */
	public Change getFlowCapacityChange() {
		return this.flowCapacityChange;
	}

	void setFlowCapacityChange(final Change change) {
		this.flowCapacityChange = change;
	}

	/**
	 * The change of the free speed in meters per second, or null.
	 */
	public Change getFreespeedChange() {
		return this.freespeedChange;
	}

	void setFreespeedChange(final Change change) {
		this.freespeedChange = change;
	}

	/**
	 * The change of the number of lanes, or null.
	 */
	public Change getLanesChange() {
		return this.lanesChange;
	}

	void setLanesChange(final Change change) {
		this.lanesChange = change;
	}

}
