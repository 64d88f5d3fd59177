package com.welrania.via.queries.agentPlan;

import com.welrania.via.queries.followers.PathFollowerSettingsPanel;

/**
 * Settings of an {@link AgentFollower}: how the view follows the agent, and whether and in which
 * color the agent is marked.
 */
class AgentFollowerSettingsPanel extends PathFollowerSettingsPanel {

	private static final long serialVersionUID = 1L;

	public AgentFollowerSettingsPanel(final AgentFollower follower) {
		// The follower's current highlight flag and colour seed the panel, and the method
		// references write every change straight back to the follower.
		super("agent", follower::setPathFollower, follower.isHighlightAgent(), follower::setHighlightAgent,
				follower.getColor(), follower::setColor);
	}

}
