/*
 * Turns each agent's plan into trips and offers them as relations for display and export. A trip
 * runs from one main activity to the next, and activities whose type contains "interaction" are
 * stage activities inside a trip, never its ends. The provider holds only the agent collection.
 * getRelations hands out a lazy iterator that walks every agent's plan elements, collects the leg
 * modes between two main activities and packs them into an immutable TripRelation. Attribute
 * names, attribute types and the indices in TripRelation.getAttribute are parallel and must change
 * together.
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
import java.util.List;
import java.util.Locale;

public class TripsRelationProvider implements RelationDataProvider
{
    private final Agents agents;

    public TripsRelationProvider(Agents agents) {
        this.agents = agents;
    }

    @Override
    public String getName() {
        return "Trips";
    }

    @Override
    public String[] getAttributeNames() {
        // The order here fixes attribute indices 0 to 7 as read by TripRelation.getAttribute and
        // by exporters, and getAttributeTypes follows the same order.
        return new String[] { "Trip Mode", "Leg Modes", "Departure Time", "Arrival Time", "Duration", "From Activity Type", "To Activity Type", "Agent Id" };
    }

    @Override
    public Class<?>[] getAttributeTypes() {
        return new Class<?>[] { String.class, String.class, Double.class, Double.class, Double.class, String.class,
                String.class, String.class };
    }

    @Override
    public long getDataVersion() {
        // Uses the agents' modification count as the data version, so it changes only when that
        // count does.
        return agents.getModificationCount();
    }

    @Override
    public long size() {
        // Counts trips without building them: each leg adds one and each stage activity (type
        // containing "interaction") subtracts one. For example, a walk, pt, walk trip with two
        // interaction activities between its legs yields 3 - 2 = 1.
        long cnt = 0;
        for (Agent agent : agents.values()) {
            for (PlanElement pe : agent.getPlanElements()) {
                if (pe instanceof Leg) {
                    ++cnt;
                }
                if (pe instanceof Activity) {
                    if (((Activity) pe).getActivityType().contains("interaction")) {
                        --cnt;
                    }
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
                    // initialize
                    private final ArrayList<Agent> agents = new ArrayList<>(TripsRelationProvider.this.agents.values());
                    private final Iterator<Agent> agentsIter = agents.iterator();
                    // Iterator over the current agent's plan; null until the first agent is taken.
                    private Iterator<PlanElement> peIter = null;

                    // Fields from here on hold the trip prepared by loadNext, which the following
                    // next() call hands out.
                    private Agent agentForNextLeg = null;
                    private Activity nextPrevAct = null;
                    private List<String> nextTripModes = new ArrayList<String>();

                    private boolean hasNext = false;
                    private int nextStartTime;

                    private int nextEndTime;

                    private Activity nextNextAct = null;

                    {
                        // Prepares the first trip up front so hasNext() is correct before the
                        // first next().
                        loadNext();
                    }

                    // Advances to the next trip: the previous trip's destination becomes the new
                    // origin, then plan elements are consumed until a main activity follows at
                    // least one leg. Legs add their mode, stage activities are skipped, and a main
                    // activity with no leg before it only replaces the origin. It returns with
                    // hasNext false once every agent is exhausted.
                    private void loadNext() {
                        hasNext = false;
                        nextTripModes.clear();

                        boolean searching = true;
                        nextPrevAct = nextNextAct;
                        // Departure is the origin's end time, truncated by the int cast, or -1
                        // when there is no origin yet.
                        nextStartTime = (nextPrevAct == null) ? -1 : (int) nextPrevAct.getEndTime();
                        while (searching) {
                            if (peIter == null || !peIter.hasNext()) {
                                // no agent plan or agent plan finished, move to next agent
                                if (!agentsIter.hasNext()) {
                                    // last agent already finished
                                    return;
                                }
                                Agent agent = agentsIter.next();
                                peIter = agent.getPlanElements().iterator();

                                // Switching agents drops the origin and the collected modes so a
                                // trip never spans two agents' plans.
                                agentForNextLeg = agent;
                                nextPrevAct = null;
                                nextNextAct = null;
                                nextTripModes.clear();
                            }

                            if (peIter != null && peIter.hasNext()) {
                                // still within this iterator
                                PlanElement pe = peIter.next();

                                if (pe instanceof Leg) {
                                    Leg leg = (Leg) pe;
                                    nextTripModes.add(leg.getLegMode());
                                }

                                if (pe instanceof Activity) {
                                    Activity act = (Activity) pe;
                                    // check if its stage activity or not
                                    if (!act.getActivityType().contains("interaction")) {
                                        // A trip needs both an origin and at least one leg. For
                                        // example, home, walk, pt interaction, pt, work completes
                                        // at work with modes [walk, pt].
                                        if (nextPrevAct != null && !(nextTripModes.isEmpty())) {
                                            nextNextAct = act;
                                            hasNext = true;

                                            // Arrival is the destination's start time. The
                                            // destination stays in nextNextAct so the next
                                            // loadNext starts from it.
                                            nextEndTime = (int) act.getStartTime();

                                            // found and prepared the set values
                                            searching = false;
                                        } else {
                                            // no trip yet, store that activity as possible prev activity
                                            nextPrevAct = act;
                                            // Two main activities with no leg between them: the
                                            // later one becomes the origin.
                                            nextStartTime = (int) act.getEndTime();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public boolean hasNext() {
                        return hasNext;
                    }

                    @Override
                    public RelationData next() {
                        // The relation must be built before loadNext, which clears nextTripModes
                        // and overwrites these fields. The constructor turns the modes into
                        // strings at once.
                        TripRelation relation = new TripRelation(agentForNextLeg, nextPrevAct, nextTripModes, nextStartTime, nextEndTime, nextNextAct);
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

    /**
     * One trip, holding references to its agent and both activities so that coordinates and
     * activity types are read from them on demand.
     */
    private static final class TripRelation implements RelationData {
        private final Agent agent;

        private final Activity prevAct;
        private final String mode;
        private final String legModes;

        private final int startTime;
        private final int endTime;

        private final Activity nextAct;

        TripRelation(Agent agent, Activity prevAct, List<String> modes, int startTime, int endTime, Activity nextAct) {
            this.agent = agent;
            this.prevAct = prevAct;

            // find main mode and composite mode
            boolean hasWalk = false;
            String mainMode = null;
            StringBuilder allModes = new StringBuilder();
            // Joins all modes with '-' and takes as main mode the first whose lower-cased name
            // lacks "walk". For example, [walk, pt, walk] gives "walk-pt-walk" and "pt", [walk,
            // walk] gives "walk", and [car, pt] gives "car".
            for (String mode : modes) {
                if (allModes.length() > 0) {
                    allModes.append('-');
                }
                allModes.append(mode);

                // walking legs are skipped when picking the main mode; the first other mode wins
                boolean isWalk = mode.toLowerCase(Locale.ROOT).contains("walk");
                if (isWalk) {
                    hasWalk = true;
                    continue;
                }
                if (mainMode == null) {
                    mainMode = mode;
                }
            }
            this.legModes = allModes.toString();
            // Only trips made entirely of walking legs fall back to "walk". With no modes at all,
            // the main mode stays null.
            if (mainMode == null && hasWalk) {
                mainMode = "walk";
            }
            this.mode = mainMode;

            this.startTime = startTime;
            this.endTime = endTime;
            this.nextAct = nextAct;
        }

        @Override
        public double getFromX() {
            // NaN marks a missing coordinate. Trips built by the iterator always have both
            // activities set.
            if (prevAct == null) {
                return Double.NaN;
            } else {
                return prevAct.getX();
            }
        }

        @Override
        public double getFromY() {
            if (prevAct == null) {
                return Double.NaN;
            } else {
                return prevAct.getY();
            }
        }

        @Override
        public double getToX() {
            if (nextAct == null) {
                return Double.NaN;
            } else {
                return nextAct.getX();
            }
        }

        @Override
        public double getToY() {
            if (nextAct == null) {
                return Double.NaN;
            } else {
                return nextAct.getY();
            }
        }

        @Override
        public Object getAttribute(int attributeIndex) {
            switch (attributeIndex) {
            case 0:
                return mode;
            case 1:
                return legModes;
            case 2:
                return (double) startTime;
            case 3:
                return (double) endTime;
            case 4:
                // Duration is arrival minus departure, e.g. 30600 - 28800 gives 1800.0.
                return (double) (endTime - startTime);
            case 5:
                return prevAct == null ? null : prevAct.getActivityType();
            case 6:
                return nextAct == null ? null : nextAct.getActivityType();
            case 7:
                return agent.getId().toString();
            default: // should never happen
                return null;
            }
        }
    }
}
