package com.welrania.via.layers.activities;

import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.mapping.color.DiscreteColorMapping;

/**
 * A group of agents whose activities are drawn with their own colours. A group without an id set
 * matches every agent.
 */
public class AgentGroup {

	private String name;
	private IdSet idSet;
	private boolean active = true;
	/**
	 * Final and handed out by getColorRules, so edited rules are copied into this same object and
	 * every holder of the reference sees the change.
	 */
	private final DiscreteColorMapping colorRules = new DiscreteColorMapping();

	public AgentGroup(String name, IdSet idSet) {
		this.name = name;
		this.idSet = idSet;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IdSet getIdSet() {
		return idSet;
	}

	public void setIdSet(IdSet idSet) {
		this.idSet = idSet;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public DiscreteColorMapping getColorRules() {
		return colorRules;
	}
}
