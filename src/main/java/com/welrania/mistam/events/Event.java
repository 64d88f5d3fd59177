package com.welrania.mistam.events;

/**
 * Something that happened at one point of simulation time, as read from an events file. Each
 * kind of event names the handler interface that receives it.
 */
public abstract class Event {

	/**
	 * Seconds as a double. FirstEvent and FinalEvent use negative and positive infinity to lie
	 * before and after every real time.
	 */
	private final double time;

	protected Event(final double time) {
		this.time = time;
	}

	/**
	 * Simulation time in seconds after midnight of the first day.
	 */
	public double getTime() {
		return this.time;
	}

	/**
	 * The handler interface a handler must implement to receive this kind of event.
	 */
	abstract Class<? extends EventHandler> getHandlerType();

	/**
	 * Hands this event to a handler that implements {@link #getHandlerType()}.
	 */
	abstract void callHandler(EventHandler handler);

}
