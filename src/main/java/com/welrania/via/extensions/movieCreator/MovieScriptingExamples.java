/*
 * Supplies scripting examples for the movie features. Only JavaScript gets any, parsed by
 * ScriptExampleFileProvider from a resource on the classpath; Jython and any other language get an
 * empty list.
 */
package com.welrania.via.extensions.movieCreator;

import com.welrania.via.scripting.ScriptExample;
import com.welrania.via.scripting.ScriptExampleFileProvider;
import com.welrania.via.scripting.ScriptExampleProvider;
import com.welrania.via.scripting.ScriptingLanguage;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

public class MovieScriptingExamples implements ScriptExampleProvider {

    @Override
    public Collection<ScriptExample> getExamples(ScriptingLanguage language) {
        switch (language) {
            case JavaScript:
                return getJSExamples();
            case Jython:
                return Collections.emptyList();
        }
        // Reached for enum constants the switch does not list. A null language throws
        // NullPointerException at the switch instead.
        return Collections.emptyList();
    }

    private Collection<ScriptExample> getJSExamples() {
        //  create the Stream
        InputStream examplesStream = getClass().getClassLoader().getResourceAsStream("com/welrania/via/extensions/movieCreator/scriptExamplesMovieCreator.js");
        return ScriptExampleFileProvider.loadExamplesFromFile(examplesStream);
    }
}
