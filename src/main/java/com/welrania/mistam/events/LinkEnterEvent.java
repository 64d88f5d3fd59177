/*
 * Carries the time and the person, link and vehicle ids of a vehicle entering a link, and sends
 * itself to LinkEnterEventHandler listeners.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * A vehicle enters a link (event type "entered link").
 */
public class LinkEnterEvent extends LinkEvent {

	public LinkEnterEvent(final double time, final Id personId, final Id linkId, final Id vehicleId) {
		super(time, personId, linkId, vehicleId);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return LinkEnterEventHandler.class;
	}

	/**
	 * The cast succeeds only for handlers implementing LinkEnterEventHandler, the type
	 * getHandlerType reports.
	 */
	@Override
	void callHandler(final EventHandler handler) {
		((LinkEnterEventHandler) handler).handleEvent(this);
	}

}
