/*
 * Runs console commands in a Jython InteractiveInterpreter whose input, output and error streams
 * are bound in connect to the console's reader and writers.
 */
package com.welrania.via.extensions.scripting.console;

import java.io.Reader;
import java.io.Writer;

import org.python.core.PyException;
import org.python.util.InteractiveInterpreter;

public class PythonInputHandler implements InputHandler {

	InteractiveInterpreter engine = new InteractiveInterpreter();
	
	private Reader in;
	
	@Override
	public void connect(Reader in, Writer out, Writer error) {
		this.in = in;
		engine.setIn(in);
		engine.setOut(out);
		engine.setErr(error);
	}

	@Override
	public void handleCommand(String command) {
        // Echoed to the process's standard output, not to the console.
        System.out.println(command);
        
        try {
        	engine.runsource(command);
        } catch(PyException e) {
        	// A PyException is printed as a stack trace instead of reaching the console's
        	// CommandRunner.
        	e.printStackTrace();
        }
		
	}

}
