/*
 * Menu action labelled "Follow Agent" that turns an agent query object into an AgentFollower for
 * that agent. It reports every object as supported, but doAction returns null for anything that is
 * not an AgentQueryObject, and the menu wrapper then registers nothing.
 */
package com.welrania.via.queries.agentPlan;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class AgentFollowerAction implements QueryObjectAction{
    private final ViaModel model;
    private final Scenario scenario;

    public AgentFollowerAction(ViaModel model, Scenario agents){
        this.model = model;
        this.scenario = agents;
    }

    public String getActionName() {
        return "Follow Agent";
    }

    public boolean isSupported(QueryObject object) {
        return true;
    }

    /**
     * The follower gets the scenario and model given to this action's constructor.
     */
    public QueryResult doAction(QueryObject object) {
        if(object instanceof AgentQueryObject){
            return new AgentFollower(scenario, ((AgentQueryObject) object).getAgent(), model);
        }
        return null;
    }
}
