package com.welrania.mistam.events;

/**
 * Lets through the events from a start time to an end time, both included. The {@link FirstEvent}
 * and the {@link FinalEvent} that frame a read always pass.
 */
public class TimeEventFilter implements EventFilter {

	private final double startTime;
	private final double endTime;

	public TimeEventFilter(final double startTime, final double endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public boolean accept(final Event event) {
		if (event instanceof FirstEvent || event instanceof FinalEvent) {
			return true;
		}
		// Both bounds are inclusive. A start after the end lets only the framing events through. A
		// NaN time never passes.
		return event.getTime() >= this.startTime && event.getTime() <= this.endTime;
	}

}
