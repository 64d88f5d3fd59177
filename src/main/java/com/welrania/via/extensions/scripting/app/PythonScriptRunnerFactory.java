/*
 * Makes one PythonScriptRunner per script context, binding a ScriptAppImpl over the model and that
 * context, and reports ".via.py" and the Jython language as the ones it handles.
 */
package com.welrania.via.extensions.scripting.app;

import com.welrania.via.ViaModel;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptingLanguage;
import com.welrania.via.scripting.ViaScriptRunner;
import com.welrania.via.scripting.ViaScriptRunnerFactory;

public class PythonScriptRunnerFactory implements ViaScriptRunnerFactory {
	private final ViaModel model;

	public PythonScriptRunnerFactory(ViaModel model) {
		this.model = model;
	}

	@Override
	public ViaScriptRunner getScriptRunner(ScriptContext context) {
		// A new runner is made on every call, so no engine state is shared between contexts.
		return new PythonScriptRunner(new ScriptAppImpl(model, context), context);
	}

	@Override
	public String[] getSupportedFileEndings() {
		return new String[] { ".via.py" };
	}

	@Override
	public ScriptingLanguage[] getSupportedLanguages() {
		return new ScriptingLanguage[] { ScriptingLanguage.Jython } ;
	}
}
