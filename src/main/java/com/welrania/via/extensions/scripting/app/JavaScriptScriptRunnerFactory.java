/*
 * Makes one JavaScriptScriptRunner per script context, binding a ScriptAppImpl over the model and
 * that context, and reports the ".via.js" file ending and the JavaScript language as the ones it
 * handles.
 */
package com.welrania.via.extensions.scripting.app;

import com.welrania.via.ViaModel;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptingLanguage;
import com.welrania.via.scripting.ViaScriptRunner;
import com.welrania.via.scripting.ViaScriptRunnerFactory;

public class JavaScriptScriptRunnerFactory implements ViaScriptRunnerFactory {
	private final ViaModel model;

	public JavaScriptScriptRunnerFactory(ViaModel model) {
		this.model = model;
	}

	@Override
	public ViaScriptRunner getScriptRunner(ScriptContext context) {
		// Every call returns a new runner, and each new runner starts its own engine on a
		// background thread.
		return new JavaScriptScriptRunner(new ScriptAppImpl(model, context), context);
	}

	@Override
	public String[] getSupportedFileEndings() {
		return new String[] { ".via.js" };
	}

	@Override
	public ScriptingLanguage[] getSupportedLanguages() {
		return new ScriptingLanguage[] { ScriptingLanguage.JavaScript };
	}
}
