package com.welrania.mistam.networkchangeevents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkChangeEvents {

	private final List<NetworkChangeEvent> events = new ArrayList<>();

	/**
	 * Events are added in file order, so events() keeps the order of the file.
	 */
	void addEvent(final NetworkChangeEvent event) {
		this.events.add(event);
	}

	/**
	 * The change events in the order of the file.
	 */
	public List<NetworkChangeEvent> events() {
		// A read-only view of the events.
		return Collections.unmodifiableList(this.events);
	}

}
