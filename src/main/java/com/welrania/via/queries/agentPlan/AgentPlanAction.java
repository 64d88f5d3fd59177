/*
 * Menu action labelled "Show Agent Plan" that turns an agent query object into an AgentPlanDrawer.
 * Every object is reported as supported, but non-agent objects yield null.
 */
package com.welrania.via.queries.agentPlan;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class AgentPlanAction implements QueryObjectAction {
    private final ViaModel model;
    private final Scenario agents;

    public AgentPlanAction(ViaModel model){
        this.model = model;
        // The scenario is fetched once, from the model's scenario dataset, when the action is
        // built. That dataset must therefore already be available at construction time.
        this.agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
    }

    public String getActionName() {
        return "Show Agent Plan";
    }

    public boolean isSupported(QueryObject object) {
        return true;
    }

    public QueryResult doAction(QueryObject object) {
        if(object instanceof AgentQueryObject){
            return new AgentPlanDrawer(agents, ((AgentQueryObject) object).getAgent(), model);
        }
        return null;
    }
}
