/*
 * Opens the script editor window on its own with a fresh model and an empty Scripting, packs and
 * shows it, then adds three JavaScript scripts directly.
 */
package com.welrania.via.extensions.scripting.gui;

import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.extensions.scripting.Script;
import com.welrania.via.extensions.scripting.Scripting;
import com.welrania.via.scripting.ScriptingLanguage;

/**
 * Launcher for the Script editor window
 *
 */
public class ScriptEditorWindowDemo {

  public static void main(String[] args) {

    ViaModel model = new ViaModelImpl(600, 400, new Preferences());
    ScriptEditorWindow window = new ScriptEditorWindow(model, new Scripting());
    window.pack();
    window.setVisible(true);

    // These calls go straight to the window, not through Scripting, so Scripting's own list stays
    // empty; each call selects its new row, leaving the third script's editor shown.
    window.addScript(new Script(ScriptingLanguage.JavaScript, "untitled script", "// paste your script here\n"));
    window.addScript(new Script(ScriptingLanguage.JavaScript, "untitled script 1", "// paste your script here\n1"));
    window.addScript(new Script(ScriptingLanguage.JavaScript, "untitled script 2", "// paste your script here\n2"));

  }


}
