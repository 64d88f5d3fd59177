/*
 * Counts how many agents follow each activity chain, the ordered list of an agent's activity types
 * with stage activities left out. When filtering is on, only agents whose id is in the selected id
 * set are counted. Chains serve as HashMap keys and counts accumulate in MutableInteger values.
 * The result is copied into each chain's count field and sorted by count, highest first.
 */
package com.welrania.via.layers.activities.actions.actchains;

import com.welrania.utils.mutable.MutableInteger;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Data
{
    /**
     * Sorted, read-only list of distinct chains; each chain's count is at least one.
     */
    public final List<ActivityChain> chains;

    public Data(Scenario scenario, Set<String> stageActivities, Settings settings) {
        Map<ActivityChain, MutableInteger> countPerChain = new HashMap<>();

        boolean isFiltering = settings.isFiltering;
        if (isFiltering) {
            IdSet idset = settings.group;
            for (Agent agent : scenario.agents().values()) {
                if (idset.containsId(agent.getId())) {
                    ActivityChain chain = new ActivityChain();
                    for (PlanElement pe : agent.getPlanElements()) {
                        if (pe instanceof Activity) {
                            Activity act = (Activity) pe;
                            String actType = act.getActivityType();
                            if (!stageActivities.contains(actType)) {
                                chain.addActivity(act.getActivityType());
                            }
                        }
                    }
                    // Equal chains from different agents share one counter. For example, two
                    // agents with home, work, home raise home-work-home to 2.
                    MutableInteger count = countPerChain.get(chain);
                    if (count == null) {
                        count = new MutableInteger();
                        countPerChain.put(chain, count);
                    }
                    count.value++;
                }
            }
        } else {
            for (Agent agent : scenario.agents().values()) {
                ActivityChain chain = new ActivityChain();
                for (PlanElement pe : agent.getPlanElements()) {
                    if (pe instanceof Activity) {
                        Activity act = (Activity) pe;
                        String actType = act.getActivityType();
                        if (!stageActivities.contains(actType)) {
                            chain.addActivity(act.getActivityType());
                        }
                    }
                }
                // Same counting as in the filtered branch, over every agent.
                MutableInteger count = countPerChain.get(chain);
                if (count == null) {
                    count = new MutableInteger();
                    countPerChain.put(chain, count);
                }
                count.value++;
            }
        }

        List<ActivityChain> chains = new ArrayList<>();
        for (Map.Entry<ActivityChain, MutableInteger> e : countPerChain.entrySet()) {
            ActivityChain chain = e.getKey();
            MutableInteger count = e.getValue();
            // Copies the final count into the key object itself, which becomes the table row
            // entry.
            chain.count = count.value;

            chains.add(chain);
        }

        // Ties are broken by the joined chain string, also descending: with equal counts,
        // home-work-home comes before home-shop-home. The chain field read here is never null,
        // because HashMap.put called hashCode on each key, which builds it.
        chains.sort(new Comparator<ActivityChain>() {
            @Override
            public int compare(ActivityChain o1, ActivityChain o2) {
                // descending order!
                if (o1.count == o2.count) {
                    return o2.chain.compareTo(o1.chain);
                } else {
                    return Integer.compare(o2.count, o1.count);
                }
            }
        });
        this.chains = Collections.unmodifiableList(chains);
    }

    /**
     * A chain of activity types with a lazily built joined string. addActivity clears that string,
     * so a chain must be complete before it is used as a map key.
     */
    static class ActivityChain
    {
        public final List<String> activityTypes = new ArrayList<>(5);
        private String chain = null;
        public int count = 0;

        public void addActivity(String activityType) {
            activityTypes.add(activityType);
            chain = null;
        }

        /**
         * Hashes the joined string, while equals compares the type lists element by element. Equal
         * lists always join to equal strings, so the two agree.
         */
        @Override
        public int hashCode() {
            if (chain == null) {
                buildChain();
            }
            return chain.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ActivityChain) {
                ActivityChain o = (ActivityChain) obj;
                if (activityTypes.size() != o.activityTypes.size()) {
                    return false;
                }
                for (int i = 0; i < activityTypes.size(); ++i) {
                    if (!activityTypes.get(i).equals(o.activityTypes.get(i))) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        public String getChainAsString() {
            if (chain == null) {
                buildChain();
            }
            return chain;
        }

        /**
         * Joins the types with '-', e.g. [home, work, home] gives home-work-home.
         */
        private void buildChain() {
            StringBuilder str = new StringBuilder();
            for (String act : activityTypes) {
                if (str.length() > 0) {
                    str.append("-");
                }
                str.append(act);
            }
            chain = str.toString();
        }
    }
}
