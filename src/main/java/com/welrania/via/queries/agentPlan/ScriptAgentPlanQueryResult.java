/*
 * Wraps an AgentPlanDrawer for scripts and adds nothing beyond what ScriptQueryResult offers.
 */
package com.welrania.via.queries.agentPlan;

import com.welrania.via.scripting.ScriptQueryResult;

public class ScriptAgentPlanQueryResult extends ScriptQueryResult {

    public ScriptAgentPlanQueryResult(AgentPlanDrawer result) {
        super(result);
    }
}
