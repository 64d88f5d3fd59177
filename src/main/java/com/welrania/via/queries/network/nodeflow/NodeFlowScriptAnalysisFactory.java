/*
 * Registers the intersection-flow analysis for scripts under one identifier and builds it from the
 * script's node and network parameters. It checks both parameter types, unwrapping a script-side
 * layer first, and reports a mismatch on the script output instead of throwing.
 */
package com.welrania.via.queries.network.nodeflow;

import com.welrania.via.data.network.Node;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptAnalysisFactory;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.scripting.ScriptUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class NodeFlowScriptAnalysisFactory implements ScriptAnalysisFactory {

	private final Scenario scenario;

	public NodeFlowScriptAnalysisFactory(Scenario scenario) {
		this.scenario = scenario;
	}

	public String getIdentifier() {
		return "network:intersectionFlows";
	}

	public Map<String, Class<?>> getParameters() {
		// LinkedHashMap keeps the declared order, with node first and network second.
		LinkedHashMap<String, Class<?>> params = new LinkedHashMap<>();
		params.put("node", Node.class);
		params.put("network", NetworkLayer.class);
		return params;
	}

	public ScriptAnalysis createAnalysis(Map<String, Object> parameters, ScriptContext context) {
		Object node = parameters.get("node");
		// A missing parameter is null and fails this check too, so it gets the same message and a
		// null result.
		if (!(node instanceof Node)) {
			context.out.writeln("node is of wrong type, must be of type Node!");
			return null;
		}
		Object network = parameters.get("network");
		// A script layer wrapper is unwrapped first, so scripts may pass either the wrapper or the
		// NetworkLayer itself.
		if (network instanceof ScriptLayer) {
			network = ScriptUtils.unwrap((ScriptLayer) network);
		}
		if (!(network instanceof NetworkLayer)) {
			context.out.writeln("network is of wrong type, must be of type NetworkLayer!");
			return null;
		}
		return new NodeFlowScriptAnalysis(context, (Node) node, (NetworkLayer) network, scenario);
	}
}
