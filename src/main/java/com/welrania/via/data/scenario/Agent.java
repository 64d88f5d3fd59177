/*
 * Read access to an agent's id and plan elements, with time lookups for the activity or leg at,
 * before or after a given time.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;

import java.util.Collection;

public interface Agent
{
	Id getId();

	Collection<PlanElement> getPlanElements();

	Activity getActivity(float time);
	/**
	 * The flag chooses whether activities typed as interactions are counted.
	 */
	Activity getActivityAtOrBefore(float time, boolean inclInteractionActs);
	Activity getActivityAtOrAfter(float time, boolean inclInteractionActs);

	Leg getLeg(float time);
	Leg getLegAtOrBefore(float time);
	Leg getLegAtOrAfter(float time);

}
