/*
 * Hooks script files into dataset opening. When a file name matches a registered script ending,
 * the file is run, offered in a dialog, or ignored, according to the model's script-handling
 * setting. An empty dataset is then returned, and any other file gets null.
 */
package com.welrania.via.extensions.scripting;

import com.welrania.via.ScriptingModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.EmptyDataset;
import com.welrania.via.data.FileType;

import java.io.File;

public class ScriptDatasetCreator extends DatasetCreator {
	
	private final ScriptingModel scriptingModel;
	private final Scripting scripting;
	private final ScriptHandler scriptHandler;
	private final ScriptingTool tool;
	
	public ScriptDatasetCreator(ScriptingModel scriptingModel, Scripting scripting, ScriptHandler scriptHandler, ScriptingTool tool) {
		this.scriptingModel = scriptingModel;
		this.scripting = scripting;
		this.scriptHandler = scriptHandler;
		this.tool = tool;
	}

	@Override
	public Dataset createDatasetFromFile(FileType info) {

		String filename = info.filename;
		if (scriptHandler.isScriptFilename(filename)) {
			switch (scriptingModel.getScriptHandling()) {
			case EXEUCTE:
				scriptHandler.executeScriptFromFile(filename);
				break;
			case ASK:
				ScriptHandlingDialog dialog = new ScriptHandlingDialog(new File(filename), scripting, scriptHandler, tool);
				dialog.setVisible(true);
				break;
			default:
				break;
			}			
			return new EmptyDataset();
		}
		// Null means this creator did not take the file. Script files always yield an
		// EmptyDataset, even though executeScriptFromFile runs the script later on its own thread.
		return null;
	}

	@Override
	public Dataset getDatasetForReader(String classname, long readerVersion) {
		return null;
	}
}
