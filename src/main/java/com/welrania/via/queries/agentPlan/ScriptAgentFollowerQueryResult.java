package com.welrania.via.queries.agentPlan;

import com.welrania.via.scripting.ScriptQueryResult;

/**
 * Script handle that forwards style changes to the AgentFollower it wraps.
 */
public class ScriptAgentFollowerQueryResult extends ScriptQueryResult {

    private final AgentFollower result;

    public ScriptAgentFollowerQueryResult(AgentFollower result) {
        super(result);
        this.result = result;
    }

    /**
     * Set whether the followed agent should be highlighted.
     *
     * @param highlightAgent is true if the agent should be highlighted and false otherwise
     */
    public void setHighlight(boolean highlightAgent) {
        result.setHighlightAgent(highlightAgent);
    }

    /**
     * Set the color of the follower result.
     *
     * @param color is the color to use.
     */
    public void setColor(long color) {
        // A long is taken from scripts and cut to an int, so only the low 32 bits are used as the
        // colour.
        result.setColor((int) color);
    }
}
