/*
 * Registers the link volume analysis for scripts under a fixed identifier and declares its single
 * link parameter. It builds each analysis on the scenario passed in at construction.
 */
package com.welrania.via.queries.linkvolumes;

import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.layers.network.Link;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptAnalysisFactory;
import com.welrania.via.scripting.ScriptContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkVolumesScriptAnalysisFactory implements ScriptAnalysisFactory {

    private final Scenario scenario;

    
    public LinkVolumesScriptAnalysisFactory(Scenario scenario) {
        this.scenario = scenario;
    }
    
    
    @Override
    public String getIdentifier() {
        return "network:linkVolumes";
    }
    

    @Override
    public Map<String, Class<?>> getParameters() {
        LinkedHashMap<String, Class<?>> params = new LinkedHashMap<>();
        params.put("link", Link.class);
        return params;
    }


    @Override
    public ScriptAnalysis createAnalysis(Map<String, Object> parameters, ScriptContext context) {
        // A missing key also yields null here and fails the type check, so the script sees the
        // message and gets null instead of an analysis.
        Object link = parameters.get("link");
        if (!(link instanceof Link)) {
            context.out.writeln("link is of wrong type, must be of type Link!");
            return null;
        }
        return new LinkVolumesScriptAnalysis(context, (Link) link, scenario);
    }

}
