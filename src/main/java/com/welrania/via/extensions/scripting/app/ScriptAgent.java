/*
 * Exposes one agent's position to scripts. Each getter recomputes the position through AgentUtils
 * from the agent and its scenario, either at a given time or at the model's current time read at
 * call time.
 */
package com.welrania.via.extensions.scripting.app;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.AgentUtils;
import com.welrania.via.data.scenario.Scenario;

public class ScriptAgent {
	private final ViaModel model;
	private final Scenario scenario;
	private final Agent agent;
	
	public ScriptAgent(ViaModel model, Scenario scenario, Agent agent) {
		super();
		this.model = model;
		this.scenario = scenario;
		this.agent = agent;
	}
	
	public float getX() {
		// The current time is read on every call, so the value follows later time changes.
		return AgentUtils.getPosition(agent, this.model.timeModel().getCurrentTime(), scenario).x;
	}
	
	public float getY() {
		return AgentUtils.getPosition(agent, this.model.timeModel().getCurrentTime(), scenario).y;
	}
	
	/**
	 * The time is passed as given, independent of the model's current time.
	 */
	public float getX(float time) {
		return AgentUtils.getPosition(agent, time, scenario).x;
	}
	
	public float getY(float time) {
		return AgentUtils.getPosition(agent, time, scenario).y;
	}
}
