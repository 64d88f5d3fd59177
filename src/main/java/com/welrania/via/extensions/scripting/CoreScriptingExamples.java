/*
 * Supplies example scripts for the JavaScript and Jython languages. For each of those languages it
 * reads one bundled classpath resource and hands the stream to ScriptExampleFileProvider for
 * parsing. Every other language gets an empty collection. ScriptingExtension registers an instance
 * with the model registry.
 */
package com.welrania.via.extensions.scripting;

import com.welrania.via.scripting.ScriptExample;
import com.welrania.via.scripting.ScriptExampleFileProvider;
import com.welrania.via.scripting.ScriptExampleProvider;
import com.welrania.via.scripting.ScriptingLanguage;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

/**
 * Provides scripting examples for javascript and python, loaded from bundled resource files.
 */
public class CoreScriptingExamples implements ScriptExampleProvider {

	@Override
	public Collection<ScriptExample> getExamples(ScriptingLanguage language) {
		// Each case maps to one resource, so a new language needs both a case here and a matching
		// resource file.
		switch (language) {
		case JavaScript:
			return getJSExamples();
		case Jython:
			return getPyExamples();
		default:
			return Collections.emptyList();
		}
	}
	
	private Collection<ScriptExample> getJSExamples() {
		InputStream examplesStream = CoreScriptingExamples.class.getClassLoader().getResourceAsStream("com/welrania/via/extensions/scripting/coreScriptExamples.js");
		return ScriptExampleFileProvider.loadExamplesFromFile(examplesStream);
	}
	
	private Collection<ScriptExample> getPyExamples() {
		InputStream examplesStream = CoreScriptingExamples.class.getClassLoader().getResourceAsStream("com/welrania/via/extensions/scripting/coreScriptExamples.py");
		return ScriptExampleFileProvider.loadExamplesFromFile(examplesStream);
	}
	
}
