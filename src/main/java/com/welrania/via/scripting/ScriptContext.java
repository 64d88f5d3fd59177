/*
 * Immutable bundle of the model, output writer, main application and script file. It is handed to
 * the script wrappers in this package, which print their help and messages through out.
 */
package com.welrania.via.scripting;

import com.welrania.via.ViaModel;
import com.welrania.via.app.MainApp;

import java.io.File;

public class ScriptContext {

    public final ViaModel model;
    public final UncheckedWriter out;
    public final MainApp mainApp;
    public final File scriptFile;

    public ScriptContext(final ViaModel model, final UncheckedWriter writer, final MainApp mainApp, final File scriptFile) {
        this.model = model;
        this.out = writer;
        this.mainApp = mainApp;
        this.scriptFile = scriptFile;
    }

}
