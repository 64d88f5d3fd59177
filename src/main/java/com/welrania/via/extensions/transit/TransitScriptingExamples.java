/*
 * Supplies scripting examples: JavaScript gets examples loaded from a bundled resource file, and
 * Jython and any other language get an empty collection.
 */
package com.welrania.via.extensions.transit;

import com.welrania.via.scripting.ScriptExample;
import com.welrania.via.scripting.ScriptExampleFileProvider;
import com.welrania.via.scripting.ScriptExampleProvider;
import com.welrania.via.scripting.ScriptingLanguage;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

public class TransitScriptingExamples implements ScriptExampleProvider {

  @Override
  public Collection<ScriptExample> getExamples(ScriptingLanguage language) {
    switch (language) {
      case JavaScript:
        return getJSExamples();
      case Jython:
        return Collections.emptyList();
      default:
        return Collections.emptyList();
    }
  }

  private Collection<ScriptExample> getJSExamples() {
    // Loaded through the class loader, so the path is relative to the classpath root;
    // getResourceAsStream returns null if the file is absent, and that null is passed on
    // unchanged.
    InputStream in = getClass().getClassLoader().getResourceAsStream(
            "com/welrania/via/extensions/transit/scriptExamplesTransit.js");
    return ScriptExampleFileProvider.loadExamplesFromFile(in);
  }


}
