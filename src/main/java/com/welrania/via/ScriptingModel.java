/*
 * Holds one mutable script-handling choice, which starts as ASK until setScriptHandling replaces
 * it.
 */
package com.welrania.via;

/**
 * Manages model data relevant to scripting.
 */
public class ScriptingModel {

	public enum ScriptHandling {
		EXEUCTE, ASK
	};

	private ScriptHandling handling = ScriptHandling.ASK;

	public ScriptHandling getScriptHandling() {
		return handling;
	}

	public void setScriptHandling(ScriptHandling handling) {
		this.handling = handling;
	}

}
