/*
 * Link between JConsole and an interpreter: connect receives the console's streams at
 * construction, then handleCommand runs each entered line.
 */
package com.welrania.via.extensions.scripting.console;

import java.io.Reader;
import java.io.Writer;

public interface InputHandler {

	public void handleCommand(String command);
	
	public void connect(Reader in, Writer out, Writer error);
}
