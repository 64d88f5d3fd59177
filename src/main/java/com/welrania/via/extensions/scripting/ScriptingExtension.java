/*
 * Wires the scripting feature into the model registry at start-up. It creates one shared Scripting
 * list and one ScriptHandler. It then registers the scripting tool, the JavaScript and Python
 * runner factories, the dataset creator for script files, the bundled examples and a 'Scripts'
 * window menu entry.
 */
package com.welrania.via.extensions.scripting;

import com.welrania.via.ViaModel;
import com.welrania.via.app.MainApp;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.scripting.app.JavaScriptScriptRunnerFactory;
import com.welrania.via.extensions.scripting.app.PythonScriptRunnerFactory;
import com.welrania.via.extensions.scripting.gui.ScriptPalette;
import com.welrania.via.gui.DefaultWindowMenuEntry;
import com.welrania.via.scripting.ViaScriptRunnerFactory;
import com.welrania.via.tools.ViaTool;

public class ScriptingExtension extends ViaExtension {

	@Override
	public void init(ViaModel model) {
		MainApp mainApp = model.registry().find(MainApp.class);
		Scripting scripting = new Scripting();
		// The handler is created before the runner factories are registered, and its registry
		// listener rebuilds the ending index when they arrive.
		ScriptHandler scriptHandler = new ScriptHandler(model, mainApp);
		ScriptingTool tool = new ScriptingTool(model, scripting);
		model.registry().register(tool, ViaTool.class);
		model.registry().register(new JavaScriptScriptRunnerFactory(model), ViaScriptRunnerFactory.class);
		model.registry().register(new PythonScriptRunnerFactory(model), ViaScriptRunnerFactory.class);
		model.registry().register(new ScriptDatasetCreator(model.scripting(), scripting, scriptHandler, tool));
		model.registry().register(new CoreScriptingExamples());
		model.registry().register(new DefaultWindowMenuEntry("Scripts", false, new ScriptPalette(scripting, scriptHandler, tool.getOpenEditorAction())));
	}

}
