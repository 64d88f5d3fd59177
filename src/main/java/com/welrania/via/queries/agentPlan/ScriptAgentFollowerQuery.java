/*
 * Script command "agent:follow" that creates an AgentFollower for the agent with the given id,
 * adds it to the model's query manager and returns a script wrapper for it. The scenario passed to
 * the constructor is stored, but run reads the current scenario from the model's dataset instead.
 */
package com.welrania.via.queries.agentPlan;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.scripting.ScriptQuery;

public class ScriptAgentFollowerQuery extends ScriptQuery {

    private final ViaModel model;
    private final Scenario scenario;

    public ScriptAgentFollowerQuery(ViaModel model, Scenario scenario) {
        this.model = model;
        this.scenario = scenario;
    }

    public String getIdentifier() {
        return "agent:follow";
    }

    public ScriptAgentFollowerQueryResult run(String agentId) {

        Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
        Agent agent = agents.agents().get(Id.create(agentId));


        AgentFollower queryResult = new AgentFollower(agents, agent, model);
        model.getQueryManager().addResult(queryResult);

        return new ScriptAgentFollowerQueryResult(queryResult);
    }
}
