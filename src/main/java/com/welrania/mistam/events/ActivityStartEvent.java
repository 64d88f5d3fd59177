/*
 * Carries the start of an activity to handlers. EventsDistributorImpl picks the receivers through
 * getHandlerType, so the cast in callHandler only meets ActivityStartEventHandler instances and
 * cannot fail.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * An agent starts an activity (event type "actstart").
 */
public class ActivityStartEvent extends ActivityEvent {

	public ActivityStartEvent(final double time, final Id personId, final Id linkId,
			final Id facilityId, final String actType, final double x, final double y) {
		super(time, personId, linkId, facilityId, actType, x, y);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return ActivityStartEventHandler.class;
	}

	@Override
	void callHandler(final EventHandler handler) {
		((ActivityStartEventHandler) handler).handleEvent(this);
	}

}
