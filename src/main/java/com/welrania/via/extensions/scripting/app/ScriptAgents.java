/*
 * Lets scripts look up agents in one scenario by a string id.
 */
package com.welrania.via.extensions.scripting.app;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;

public class ScriptAgents {
	private final ViaModel model;
	private final Scenario scenario;
	
	public ScriptAgents(ViaModel model, Scenario scenario) {
		super();
		this.model = model;
		this.scenario = scenario;
	}
	
	public ScriptAgent getAgent(String agentId) {
		// The string becomes an Id through Id.create, and each call returns a new ScriptAgent
		// wrapper.
		return new ScriptAgent(this.model, scenario, scenario.agents().get(Id.create(agentId)));
	}
}
