/*
 * Carries the end of an activity to handlers. EventsDistributorImpl picks the receivers through
 * getHandlerType, so the cast in callHandler only meets ActivityEndEventHandler instances and
 * cannot fail.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * An agent ends an activity (event type "actend").
 */
public class ActivityEndEvent extends ActivityEvent {

	public ActivityEndEvent(final double time, final Id personId, final Id linkId,
			final Id facilityId, final String actType, final double x, final double y) {
		super(time, personId, linkId, facilityId, actType, x, y);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return ActivityEndEventHandler.class;
	}

	@Override
	void callHandler(final EventHandler handler) {
		((ActivityEndEventHandler) handler).handleEvent(this);
	}

}
