/*
 * Creates script runners bound to a context and reports which file endings and languages they
 * handle.
 */
package com.welrania.via.scripting;

public interface ViaScriptRunnerFactory {

    public ViaScriptRunner getScriptRunner(final ScriptContext context);

    public String[] getSupportedFileEndings();

    public ScriptingLanguage[] getSupportedLanguages();

}
