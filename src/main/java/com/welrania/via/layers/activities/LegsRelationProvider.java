/*
 * Relation data source that lists every leg of every agent as a row, together with the activities
 * before and after it. Attribute names, types and the index switch in LegRelation share the same
 * seven-column order. The iterator walks plan elements lazily and pre-loads one relation ahead so
 * that hasNext can answer. The data version follows the agents' modification count.
 */
package com.welrania.via.layers.activities;

import com.welrania.via.data.relations.RelationData;
import com.welrania.via.data.relations.RelationDataProvider;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.Agents;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.data.scenario.PlanElement;

import java.util.ArrayList;
import java.util.Iterator;

public class LegsRelationProvider implements RelationDataProvider {

	private final Agents agents;
	
	public LegsRelationProvider(Agents agents) {
		this.agents = agents;
	}

	@Override
	public String getName() {
		return "Legs";
	}

	@Override
	public String[] getAttributeNames() {
		return new String[] {
				"Mode",
				"Departure Time",
				"Arrival Time",
				"Duration",
				"From Activity Type",
				"To Activity Type",
				"Agent Id"
		};
	}

	@Override
	public Class<?>[] getAttributeTypes() {
		return new Class<?>[] { String.class, Double.class, Double.class, Double.class, String.class, String.class, String.class };
	}

	@Override
	public long getDataVersion() {
		// Consumers can compare this value to tell whether the rows have changed since they last
		// read them.
		return agents.getModificationCount();
	}

	@Override
	public long size() {
		// Counts every Leg plan element of every agent, independently of how the iterator pairs
		// legs with activities.
		long cnt = 0;
		for (Agent agent : agents.values()) {
			for (PlanElement pe : agent.getPlanElements()) {
				if (pe instanceof Leg) {
					cnt++;
				}
			}
		}
		return cnt;
	}

	@Override
	public Iterable<? extends RelationData> getRelations() {
		return new Iterable<RelationData>() {

			@Override
			public Iterator<RelationData> iterator() {
				return new Iterator<RelationData>() {

					// The agents are copied into a list when the iterator is created, and
					// iteration runs over that copy.
					private final ArrayList<Agent> agents = new ArrayList<>(LegsRelationProvider.this.agents.values());
					private final Iterator<Agent> agentsIter = agents.iterator();
					private Iterator<PlanElement> peIter = null;
					
					private Agent agentForNextLeg = null;
					private Activity nextPrevAct = null;
					private Leg nextLeg = null;
					private Activity nextNextAct = null;

					{
						// Loads the first relation at construction, so hasNext is correct before
						// next is ever called.
						loadNext();
					}
					
					// Scans forward, remembering the latest leg and shifting the last two
					// activities seen, and stops on an activity once both a previous activity and
					// a leg are held. For A1 L1 A2 L2 A3 the first call yields (A1, L1, A2) and
					// the second yields (A2, L2, A3). Two activities with no leg between them do
					// not stop the scan.
					private void loadNext() {
						nextLeg = null;
						boolean searching = true;
						Agent agent;
						while (searching) {
							if (peIter == null || !peIter.hasNext()) {
								if (agentsIter.hasNext()) {
									agent = agentsIter.next();
									peIter = agent.getPlanElements().iterator();
									agentForNextLeg = agent;
									// Activity tracking restarts for each agent, so the first
									// activity of a new agent is never paired as the "to" side of
									// a relation.
									nextNextAct = null;
								} else {
									// When the agents run out, the scan returns with whatever
									// nextLeg currently holds.
									return;
								}
							}
							if (peIter.hasNext()) {
								PlanElement pe = peIter.next();
								if (pe instanceof Leg) {
									nextLeg = (Leg)pe;
								}
								if (pe instanceof Activity) {
									nextPrevAct = nextNextAct;
									nextNextAct = (Activity)pe;
									// only return if both not null
									if (nextPrevAct != null && nextLeg != null) {
										searching = false;
									}
								}
							}
						}
					}
					
					@Override
					public boolean hasNext() {
						return nextLeg != null;
					}

					@Override
					public RelationData next() {
						// The relation is captured from the current fields before loadNext
						// overwrites them with the next one.
						LegRelation relation = new LegRelation(agentForNextLeg, nextPrevAct, nextLeg, nextNextAct);
						loadNext();
						return relation;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	private static final class LegRelation implements RelationData {
		
		private final Agent agent;
		private final Activity prevAct;
		private final Leg leg;
		private final Activity nextAct;

		LegRelation(Agent agent, Activity prevAct, Leg leg, Activity nextAct) {
			this.agent = agent;
			this.prevAct = prevAct;
			this.leg = leg;
			this.nextAct = nextAct;
		}

		@Override
		public double getFromX() {
			// A missing activity gives NaN coordinates.
			if (prevAct == null) {
				return Double.NaN;
			}
			return prevAct.getX();
		}

		@Override
		public double getFromY() {
			if (prevAct == null) {
				return Double.NaN;
			}
			return prevAct.getY();
		}

		@Override
		public double getToX() {
			if (nextAct == null) {
				return Double.NaN;
			}
			return nextAct.getX();
		}

		@Override
		public double getToY() {
			if (nextAct == null) {
				return Double.NaN;
			}
			return nextAct.getY();
		}

		@Override
		public Object getAttribute(int attributeIndex) {
			// Indexes follow getAttributeNames, and the float times are widened to Double to match
			// getAttributeTypes. For example, a departure at 3600 and an arrival at 4500 give a
			// duration of 900.0.
			switch(attributeIndex) {
			case 0:
				return leg.getLegMode();
			case 1:
				return (double)leg.getStartTime();
			case 2:
				return (double)leg.getEndTime();
			case 3:
				return (double)(leg.getEndTime() - leg.getStartTime());
			case 4:
				return prevAct == null ? null : prevAct.getActivityType();
			case 5:
				return nextAct == null ? null : nextAct.getActivityType();
			case 6:
				return agent.getId().toString();
			default:
				return null;
			}
		}
		
	}
}
