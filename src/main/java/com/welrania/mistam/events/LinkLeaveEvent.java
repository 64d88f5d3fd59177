/*
 * Carries the time and the person, link and vehicle ids of a vehicle leaving a link, and sends
 * itself to LinkLeaveEventHandler listeners.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * A vehicle leaves a link (event type "left link").
 */
public class LinkLeaveEvent extends LinkEvent {

	public LinkLeaveEvent(final double time, final Id personId, final Id linkId, final Id vehicleId) {
		super(time, personId, linkId, vehicleId);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return LinkLeaveEventHandler.class;
	}

	/**
	 * The cast succeeds only for handlers implementing LinkLeaveEventHandler, the type
	 * getHandlerType reports.
	 */
	@Override
	void callHandler(final EventHandler handler) {
		((LinkLeaveEventHandler) handler).handleEvent(this);
	}

}
