/*
 * Runs a whole script or a single line. Output and errors go to the writers set with setWriter and
 * setErrorWriter, and a failing line is reported as UncheckedScriptException.
 */
package com.welrania.via.scripting;

import java.io.FileNotFoundException;
import java.io.Writer;

public interface ViaScriptRunner {

    public String getDescription();

    public void executeScript(String script) throws FileNotFoundException;

    public void executeLine(final String line) throws UncheckedScriptException;

    public void setWriter(Writer out);

    public void setErrorWriter(Writer error);

}
