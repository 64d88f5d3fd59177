/*
 * Exposes every Activity in the layer's scenario as a point with five attributes for point-based
 * consumers. size counts activities across all agents' plan elements, and getDataPoints walks the
 * same elements lazily. getDataVersion reports the agents' modification count, so callers can tell
 * when the data has changed.
 */
package com.welrania.via.layers.activities;

import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.PlanElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ActivitiesPointDataProvider implements PointDataProvider {

	/**
	 * Holds one activity and its agent. Coordinates come from the activity's position fields, and
	 * attributes are computed on each request.
	 */
	private static final class ActivityDataPoint implements DataPoint {

		private final Agent agent;
		private final Activity activity;

		public ActivityDataPoint(Agent agent, Activity activity) {
			this.agent = agent;
			this.activity = activity;
		}

		@Override
		public double getX() {
			return activity.posX;
		}

		@Override
		public double getY() {
			return activity.posY;
		}

		/**
		 * Indices follow getAttributeNames. Times are widened to double and duration is end minus
		 * start; for example, start 28800 and end 61200 give 32400.0. Any other index returns
		 * null.
		 */
		public Object getAttribute(int attributeIndex) {
			switch (attributeIndex) {
				case 0:
					return agent.getId().toString();
				case 1:
					return activity.getActivityType();
				case 2:
					return (double) activity.getStartTime();
				case 3:
					return (double) (activity.getEndTime()-activity.getStartTime());
				case 4:
					return (double) activity.getEndTime();
			}
			return null;
		}

	}

	private final ActivitiesLayerImpl layer;

	public ActivitiesPointDataProvider(ActivitiesLayerImpl layer) {
		this.layer = layer;
	}

	public String getName() {
		return "Activities";
	}

	public String[] getAttributeNames() {
		return new String[] { "PersonId", "Type", "Start Time", "Duration", "End Time" };
	}

	public Class<?>[] getAttributeTypes() {
		return new Class<?>[] { String.class, String.class, Double.class, Double.class, Double.class };
	}

	public long getDataVersion() {
		return layer.scenario.agents().getModificationCount();
	}

	public long size() {
		long cnt = 0;
		for (Agent agent : layer.scenario.agents().values()) {
			for (PlanElement pe : agent.getPlanElements()) {
				if (pe instanceof Activity) {
					cnt++;
				}
			}
		}
		return cnt;
	}

	public Iterable<? extends DataPoint> getDataPoints() {
		return new Iterable<DataPoint>() {

			@Override
			public Iterator<DataPoint> iterator() {
				return new Iterator<DataPoint>() {

					// The agents are copied into a list when iteration starts, so the walk uses a
					// snapshot of the agent collection rather than the live one.
					private final ArrayList<Agent> agents = new ArrayList<>(layer.scenario.agents().values());
					private final Iterator<Agent> agentsIter = agents.iterator();
					private Iterator<Activity> actIter = null;
					private Agent agentForNextActivity = null;
					private Activity nextActivity = null;
					{
						loadNext();
					}

					// Advances to the next activity, moving through agents until it finds one that
					// has an activity left. Agents without activities are passed over. When the
					// agents run out, nextActivity stays null, which ends the iteration.
					private void loadNext() {
						nextActivity = null;
						boolean searching = true;
						while (searching) {
							if (actIter==null || !actIter.hasNext()) {
								if (!agentsIter.hasNext()) {
									break;
								}
								var ag = agentsIter.next();

								// filter activities for the current agent
								List<Activity> activities = new ArrayList<>();
								for (PlanElement pe : ag.getPlanElements()) {
									if (pe instanceof Activity) {
										activities.add((Activity)pe);
									}
								}
								actIter = activities.iterator();
								agentForNextActivity = ag;
							}

							if (actIter.hasNext()) {
								nextActivity = actIter.next();
								searching = false;
							}
						}
					}

					@Override
					public boolean hasNext() {
						return nextActivity!=null;
					}

					@Override
					public DataPoint next() {
						// The point is built from the current agent and activity before loadNext
						// replaces them with the following ones.
						var dp = new ActivityDataPoint(agentForNextActivity, nextActivity);
						loadNext();
						return dp;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}

				};
			}

		};
	}

}
