/*
 * Holds an agent's activities and legs in one list, in the order they were added. Each lookup
 * scans that list from the start, so the before and after searches give sensible answers only if
 * the elements were added in time order.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AgentImpl implements Agent
{
	public final Id id;
	/**
	 * Starts with capacity 0 so agents that never get plan elements use little memory.
	 */
	private final List<PlanElement> planElements = new ArrayList<>(0);

	AgentImpl(Id id)
	{
		this.id = id;
	}

	@Override
	public Id getId()
	{
		return this.id;
	}

	public Activity getActivity(float time)
	{
		for (PlanElement te : this.planElements)
		{
			if (te instanceof Activity)
			{
				Activity act = (Activity) te;
				// Returns the first activity whose window holds the time, even if later ones
				// overlap.
				if (TimeUtils.isTimeInTimewindow(act.getStartTime(), time, act.getEndTime()))
				{
					return act;
				}
			}
		}
		return null;
	}

	@Override
	public Activity getActivityAtOrBefore(float time, boolean inclInteractionActs)
	{
		Activity prevActivity = null;
		for (PlanElement te : this.planElements)
		{
			if (te instanceof Activity)
			{
				Activity act = (Activity) te;
				// Activities whose type contains "interaction" are skipped unless the caller asks
				// for them.
				if (!inclInteractionActs && act.getActivityType().contains("interaction"))
				{
					continue;
				}
				if (TimeUtils.isTimeInTimewindow(act.getStartTime(), time, act.getEndTime()))
				{
					return act;
				}
				else if (act.getStartTime() > time)
				{
					return prevActivity;
				}
				prevActivity = act;
			}
		}
		return prevActivity;
	}

	@Override
	public Activity getActivityAtOrAfter(float time, boolean inclInteractionActs)
	{
		for (PlanElement te : this.planElements)
		{
			if (te instanceof Activity)
			{
				Activity act = (Activity) te;
				if (!inclInteractionActs && act.getActivityType().contains("interaction"))
				{
					continue;
				}
				if (TimeUtils.isTimeInTimewindow(act.getStartTime(), time, act.getEndTime()))
				{
					return act;
				}
				// Returns the first activity that holds the time or starts at or after it.
				if (time <= act.getStartTime())
				{
					return act;
				}
			}
		}
		return null;
	}

	public Leg getLeg(float time)
	{
		for (PlanElement pe : this.planElements)
		{
			if (pe instanceof Leg)
			{
				Leg leg = (Leg) pe;
				if (TimeUtils.isTimeInTimewindow(leg.getStartTime(), time, leg.getEndTime()))
				{
					return leg;
				}
			}
		}
		return null;
	}

	@Override
	public Leg getLegAtOrBefore(float time)
	{
		Leg prevLeg = null;
		for (PlanElement pe : this.planElements)
		{
			if (pe instanceof Leg)
			{
				Leg leg = (Leg) pe;
				if (TimeUtils.isTimeInTimewindow(leg.getStartTime(), time, leg.getEndTime()))
				{
					return leg;
				}
				else if (leg.getStartTime() > time)
				{
					return prevLeg;
				}
				prevLeg = leg;
			}
		}
		return prevLeg;
	}

	@Override
	public Leg getLegAtOrAfter(float time)
	{
		for (PlanElement pe : this.planElements)
		{
			if (pe instanceof Leg)
			{
				Leg leg = (Leg) pe;
				if (TimeUtils.isTimeInTimewindow(leg.getStartTime(), time, leg.getEndTime()))
				{
					return leg;
				}
				if (time <= leg.getStartTime())
				{
					return leg;
				}
			}
		}
		return null;
	}

	public Collection<PlanElement> getPlanElements()
	{
		// Returns the live list, so callers see and can change the stored elements.
		return this.planElements;
	}

	public void clearPlanElements()
	{
		this.planElements.clear();
	}

	public void addLeg(Leg leg)
	{
		this.planElements.add(leg);
	}

	public void addActivity(Activity activity)
	{
		this.planElements.add(activity);
	}
}
