/*
 * Runs scripts through the Java JavaScript ScriptEngine, with the ScriptApp bound as "via". The
 * engine is built on a background thread that the constructor starts, and every method that uses
 * the engine first joins that thread through waitForInit. reset starts a new thread that replaces
 * the engine. executeLine, executeScript and the output writers all go through the same engine, so
 * their bindings and output settings are shared.
 */
package com.welrania.via.extensions.scripting.app;

import com.welrania.utils.data.IOUtils;
import com.welrania.via.ViaViewImpl;
import com.welrania.via.app.OSHelper;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.UncheckedScriptException;
import com.welrania.via.scripting.ViaScriptRunner;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper around the Java standard JavaScript engine.
 *
 */
public class JavaScriptScriptRunner implements ViaScriptRunner {
	private static final Logger log = LogManager.getLogger(JavaScriptScriptRunner.class);
	
	private final ScriptApp app;
	private final ScriptContext context;
	private ScriptEngine engine;

	/**
	 * Holds the most recent init thread; waitForInit joins this one, so after reset callers wait
	 * for the new engine.
	 */
	private Thread initThread;

	public JavaScriptScriptRunner(ScriptApp app, ScriptContext context) {
		this.app = app;
		this.context = context;
		init();
	}
	
	private void init() {
		this.initThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Looks the engine up with this class's class loader, so an engine on that
				// loader's classpath can be found.
				engine = new ScriptEngineManager(JavaScriptScriptRunner.class.getClassLoader()).getEngineByName("JavaScript");
				engine.put("via", app);
				if (context.scriptFile != null) {
					// scriptDir is bound only when the context names a script file, and then holds
					// the absolute path of that file's folder.
					engine.put("scriptDir", context.scriptFile.getParentFile().getAbsolutePath());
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
		// A null writer is passed through, a PrintWriter is used as it is, and any other writer is
		// wrapped in a new PrintWriter.
		if (writer == null) {
			engine.getContext().setWriter(null);
		} else if (writer instanceof PrintWriter) {
			engine.getContext().setWriter(writer);
		} else {
			engine.getContext().setWriter(new PrintWriter(writer));
		}
	}
	
	@Override
	public final void setErrorWriter(Writer writer) {
		waitForInit();
		engine.getContext().setErrorWriter(writer);
	}
	
	private void waitForInit() {
		try {
			// Joining both waits for the engine and makes the engine field written by the init
			// thread visible to this thread; an interrupt is only printed, and the method returns
			// anyway.
			initThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getDescription() {
		waitForInit();
		return new StringBuilder()
			.append("JavaScript [")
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
	 * Starts a fresh init thread, so the next call gets a new engine and the writers set on the
	 * old engine are no longer used.
	 */
	public void reset() {
		init();
	}
	
	/**
	 * Executes a single line of the scripting language that Via supports.
	 *
	 * @param line
	 *            line to be executed, must not be null and not contain any
	 *            EOL indicators ("\n", "\r\n", etc.).
	 * @throws UncheckedScriptException
	 */
	@Override
	public void executeLine(String line) throws UncheckedScriptException {
		waitForInit();
		Object actReference = null;
		OSHelper osHelper = context.model.registry().find(OSHelper.class);
		try {
			// The activity stays open for the eval and is stopped in finally, so it is closed
			// whether the line succeeds or throws.
			actReference = osHelper.startActivity("script-execution");
			// Example: "via.help" is run as "via.help()", so typing a member name without
			// parentheses calls it.
			if (line.endsWith(".help")) {
				// special case: add a pair of parenthesis
				engine.eval(line + "()");
			} else {
				engine.eval(line);
			}
		} catch (ScriptException e) {
			throw new UncheckedScriptException(e);
		} finally {
			osHelper.stopActivity(actReference);
		}
	}
	
	@Override
	public void executeScript(String filename) throws FileNotFoundException {
		waitForInit();
		// The finally step always sets the view's manual control back to false, undoing the manual
		// control turned on by Recorder's start methods, even when the script fails.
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
	 * Copies a BufferedReader to a writer line by line, adding the native newline after each line
	 * and flushing once the reader reaches its end.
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
				// A read or write failure is logged and its trace printed, and then the thread
				// ends.
				log.info("StreamHandler got interrupted");
				e.printStackTrace();
			}
		}

	}
}
