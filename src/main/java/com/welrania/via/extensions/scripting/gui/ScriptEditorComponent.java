package com.welrania.via.extensions.scripting.gui;

import javax.swing.JComponent;

/**
 * Contract for a script editor view: its Swing component, focus and code.
 */
public interface ScriptEditorComponent {
  JComponent getComponent();
  void focusEditor();
  String getScriptCode();
}
