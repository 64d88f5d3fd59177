/*
 * Runs Python scripts through the Jython ScriptEngine, with the ScriptApp bound as "via". The
 * constructor builds the engine on a background thread, and every engine call first joins that
 * thread in waitForInit, which also makes the new engine field visible to the caller. reset swaps
 * in a fresh engine the same way. main is a separate diagnostic that prints every script engine
 * factory the class loader can find.
 */
package com.welrania.via.extensions.scripting.app;

import com.welrania.utils.data.IOUtils;
import com.welrania.via.ViaViewImpl;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.UncheckedScriptException;
import com.welrania.via.scripting.ViaScriptRunner;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.python.core.Options;

/**
 * Wrapper around a {@link ScriptEngine}.
 * Currently supports Python (only).
 *
 */
public class PythonScriptRunner implements ViaScriptRunner {
	private static final Logger log = LogManager.getLogger(PythonScriptRunner.class);
	
	private final ScriptApp app;
	private final ScriptContext context;
	private ScriptEngine engine;

	/**
	 * The current init thread; reset replaces it, so waitForInit always waits for the newest
	 * engine.
	 */
	private Thread initThread;

	public PythonScriptRunner(ScriptApp app, ScriptContext context) {
		this.app = app;
		this.context = context;
		init();
	}
	
	private void init() {
		this.initThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Turns off Jython's import of the site module before the engine is created.
				Options.importSite = false;
				engine = new ScriptEngineManager(PythonScriptRunner.class.getClassLoader()).getEngineByName("jython");
				try {
					// A ScriptException here is rethrown unchecked on the init thread, so it ends
					// that thread and does not reach the callers that later wait in waitForInit.
					engine.eval("import sys");
					engine.put("via", app);
					if (context.scriptFile != null) {
						engine.put("scriptDir", context.scriptFile.getParentFile().getAbsolutePath());
					}
				} catch (ScriptException e) {
					throw new RuntimeException("Initialization of script engine failed.", e);
				}
			}
		}, "initScriptEngine");
		initThread.start();
	}
	
	final ScriptEngine getScriptEngine() {
		return engine;
	}
	
	@Override
	public final void setWriter(Writer writer) {
		waitForInit();
		// The writer goes to the engine context as given, with no PrintWriter wrapping.
		engine.getContext().setWriter(writer);
	}
	
	@Override
	public final void setErrorWriter(Writer writer) {
		waitForInit();
		engine.getContext().setErrorWriter(writer);
	}
	
	private void waitForInit() {
		try {
			// On interrupt the trace is printed and the method returns without waiting further.
			initThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getDescription() {
		waitForInit();
		return new StringBuilder()
			.append("Jython [")
			.append(engine.getFactory().getEngineName())
			.append(", ")
			.append(engine.getFactory().getEngineVersion())
			.append(" / ")
			.append(engine.getFactory().getLanguageName())
			.append(", ")
			.append(engine.getFactory().getLanguageVersion())
			.append("]")
			.toString();
	}

	/**
	 * Reset script environment: re-initializes the script engine.
	 */
	public void reset() {
		// Starts a new init thread that replaces the engine, so bindings made by earlier scripts
		// are gone once it finishes.
		init();
	}
	
	/**
	 * Executes a single line of a Jython (Python) script.
	 *
	 * @param line
	 *            line to be executed, must not be null and not contain any
	 *            EOL indicators ("\n", "\r\n", etc.).
	 */
	@Override
	public void executeLine(String line) throws UncheckedScriptException {
		waitForInit();
		try {
			// Example: "via.help" becomes "via.help()", so the help method runs without typed
			// parentheses.
			if (line.endsWith(".help")) {
				// special case: add a pair of parenthesis
				engine.eval(line + "()");
			} else {
				engine.eval(line);
			}
		} catch (ScriptException e) {
			throw new UncheckedScriptException(e);
		}
	}
	
	@Override
	public void executeScript(String filename) throws FileNotFoundException {
		waitForInit();
		// The finally step clears the view's manual control whether or not the script succeeds.
		try {
			engine.eval(new FileReader(filename));
		} catch (ScriptException e) {
			throw new UncheckedScriptException(e);
		} finally {
			((ViaViewImpl) this.context.model.getView()).setManualControl(false);
		}
	}
	
	public void executeScript(Reader reader) {
		waitForInit();
		try {
			engine.eval(reader);
		} catch (ScriptException e) {
			throw new UncheckedScriptException(e);
		} finally {
			((ViaViewImpl) this.context.model.getView()).setManualControl(false);
		}
	}

	/**
	 * Copies lines from the reader to the writer, adding the native newline after each line, and
	 * flushes at end of input; an IOException is logged and printed.
	 */
	static class StreamHandler extends Thread {

		private final BufferedReader in;
		private final Writer out;

		public StreamHandler(BufferedReader in) {
			this(in, new OutputStreamWriter(System.out));
		}
		public StreamHandler(BufferedReader in, PrintStream out) {
			this(in, new OutputStreamWriter(out));
		}
		public StreamHandler(BufferedReader in, Writer out) {
			this.in = in;
			this.out = out;
		}

		@Override
		public void run() {
			try {
				String line = null;
				while ((line = this.in.readLine()) != null) {
					this.out.write(line);
					this.out.write(IOUtils.NATIVE_NEWLINE);
				}
				this.out.flush();
			} catch (IOException e) {
				log.info("StreamHandler got interrupted");
				e.printStackTrace();
			}
		}

	}

	/**
	 * Prints each engine factory's name, version and language, then the engine that each lookup by
	 * name returns and one the factory makes directly.
	 */
	public static void main(String[] args) {
		Options.importSite = false;
		for (ScriptEngineFactory f : new ScriptEngineManager(PythonScriptRunner.class.getClassLoader()).getEngineFactories()) {
			System.out.println("'" + f.getEngineName() + "'  version = " + f.getEngineVersion() + "  language = " + f.getLanguageName());
			ScriptEngine engine = new ScriptEngineManager(PythonScriptRunner.class.getClassLoader()).getEngineByName(f.getEngineName());
			System.out.println(engine);
			System.out.println(f.getScriptEngine());
		}
	}
}
