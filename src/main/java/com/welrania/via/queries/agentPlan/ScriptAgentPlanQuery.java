/*
 * Script command "agent:plan" that looks up an agent by id in the scenario the model's dataset
 * currently holds, builds an AgentPlanDrawer for it and adds that drawer to the query manager.
 */
package com.welrania.via.queries.agentPlan;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.scripting.ScriptQuery;

public class ScriptAgentPlanQuery extends ScriptQuery {

    private final ViaModel model;

    public ScriptAgentPlanQuery(ViaModel model) {
        this.model = model;
    }

    public String getIdentifier() {
        return "agent:plan";
    }

    public ScriptAgentPlanQueryResult run(String agentId) {

        Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
        Agent agent = agents.agents().get(Id.create(agentId));

        AgentPlanDrawer queryResult = new AgentPlanDrawer(agents, agent, model);
        // The drawer is added before it is wrapped, so the script's handle refers to a result
        // already held by the query manager.
        model.getQueryManager().addResult(queryResult);

        return new ScriptAgentPlanQueryResult(queryResult);
    }
}
