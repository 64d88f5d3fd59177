/*
 * Shows a macOS desktop notification by building an AppleScript display notification command and
 * evaluating it through the script engine named AppleScriptEngine; on other systems, or without
 * that engine, nothing happens.
 */
package com.welrania.via.gui;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class Notification {

    /**
     * Evaluated once at class load; lower-casing makes the prefix test case-insensitive.
     */
    public static final boolean IS_MACOSX = System.getProperty("os.name").toLowerCase().startsWith("mac os x");

    public static void show(String title, String subtitle, String message) {
        if (IS_MACOSX) {
            try {
                ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
                ScriptEngine appleScriptEngine = scriptEngineManager.getEngineByName("AppleScriptEngine");
                if (appleScriptEngine != null) {
                    // The subtitle clause is added only when subtitle is non-null.
                    appleScriptEngine.eval("display notification \"" + escape(message) + "\" with title \"" + escape(title) + "\"" + (subtitle == null ? "" : " subtitle \"" + escape(subtitle) + "\""));
                }
            } catch (Exception e) {
            }
        }
    }

    // Escapes backslashes and quotes so the text stays inside an AppleScript string literal.
    private static String escape(String value) {
        // A null value becomes the text null here.
        String text = String.valueOf(value);
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
