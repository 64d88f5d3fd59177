package com.welrania.mistam.events;

/**
 * Sent by the loader after the last event of a file, also when the read failed, so handlers can
 * complete what they collected.
 */
public class FinalEvent extends Event {

	public FinalEvent() {
		// Positive infinity places it after every event read from the file.
		super(Double.POSITIVE_INFINITY);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return FinalEventHandler.class;
	}

	@Override
	void callHandler(final EventHandler handler) {
		((FinalEventHandler) handler).handleEvent(this);
	}

}
