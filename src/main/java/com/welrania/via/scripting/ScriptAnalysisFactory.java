/*
 * Creates script analyses by identifier from named parameter values whose expected types
 * getParameters lists.
 */
package com.welrania.via.scripting;

import java.util.Map;

public interface ScriptAnalysisFactory {

    public String getIdentifier();

    public Map<String, Class<?>> getParameters();

    public ScriptAnalysis createAnalysis(Map<String, Object> params, ScriptContext context);

}
