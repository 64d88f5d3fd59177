/*
 * Wraps an agent so query actions can select and act on it.
 */
package com.welrania.via.queries;

import com.welrania.via.data.scenario.Agent;

public class AgentQueryObject extends AbstractQueryObject {

	private final Agent agent;

	/**
	 * Default name is "Agent " plus the id text.
	 */
	public AgentQueryObject(Agent agent) {
		super("Agent " + agent.getId().toString());

		this.agent = agent;
	}

	public AgentQueryObject(String name, Agent agent) {
		super(name);
		
		this.agent = agent;
	}

	public Agent getAgent() {
		return agent;
	}

}
