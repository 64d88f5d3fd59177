/*
 * Finds script runners for script files and languages, and runs scripts with their output shown in
 * a Swing text pane. Factories come from the model registry and are indexed by lower-cased file
 * ending, and a registry listener rebuilds that index whenever ViaScriptRunnerFactory entries
 * change. Runners are created on first use and cached per ending and, separately, per language, so
 * later scripts reuse the same runner. Both execution paths attach an output writer and a bold red
 * error writer to the runner, run the script, write any UncheckedScriptException into the error
 * writer, and then detach both writers.
 */
package com.welrania.via.extensions.scripting;

import com.welrania.utils.collections.ArrayUtils;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.ViaModel;
import com.welrania.via.app.MainApp;
import com.welrania.via.app.MainAppImpl;
import com.welrania.via.extensions.scripting.gui.JTextPaneWriter;
import com.welrania.via.extensions.scripting.gui.ScriptRunningDialog;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptingLanguage;
import com.welrania.via.scripting.UncheckedScriptException;
import com.welrania.via.scripting.UncheckedWriter;
import com.welrania.via.scripting.ViaScriptRunner;
import com.welrania.via.scripting.ViaScriptRunnerFactory;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptHandler {
	private static final Logger log = LogManager.getLogger(ScriptHandler.class);
	
	private final ViaModel model;
	private final MainApp mainApp;
	/**
	 * Maps a lower-cased file ending to the factory that lists it. updateFactoryList rebuilds it
	 * wholesale, so a factory found later with the same ending replaces an earlier one.
	 */
	private final Map<String, ViaScriptRunnerFactory> scriptFactories = new HashMap<String, ViaScriptRunnerFactory>();
	/**
	 * Runner cache keyed by file ending, filled by getRunnerForFileEnding. It is not cleared when
	 * the factory index is rebuilt.
	 */
	private final Map<String, ViaScriptRunner> scriptRunners = new HashMap<String, ViaScriptRunner>();
	/**
	 * Runner cache keyed by language, filled by getRunnerForLanguage and kept apart from the
	 * ending cache, so a file run and a language run get separate runner instances.
	 */
	private final Map<ScriptingLanguage, ViaScriptRunner> scriptRunnersByLanguage = new HashMap<ScriptingLanguage, ViaScriptRunner>();
	
	public ScriptHandler(final ViaModel model, MainApp mainApp) {
		this.model = model;
		this.mainApp = mainApp;
		init();
	}
	
	private void init() {
		// Update map of available scripting extension if extensions are added
		model.registry().addRegistryListener(new RegistryListener() {
			
			@Override
			public void registryChanged(RegistryChangeEvent event) {
				updateFactoryList();	
			}
		}, ViaScriptRunnerFactory.class);
		
		// Initial fill, since the listener above only reacts to later registry changes.
		updateFactoryList();
	}
	
	private void updateFactoryList() {
		scriptFactories.clear();
		for (ViaScriptRunnerFactory f: model.registry().findAll(ViaScriptRunnerFactory.class)) {
			for (String e: f.getSupportedFileEndings()) {
				scriptFactories.put(e.toLowerCase(Locale.ROOT), f);
			}
		}
	}
	
	/**
	 * Lower-cases the name and returns the first registered ending it ends with; for example,
	 * 'Test.PY' matches if '.py' is registered. Null means no factory lists the ending, which
	 * isScriptFilename relies on. With overlapping endings, the match depends on HashMap iteration
	 * order.
	 */
	private String getScriptFileEnding(String filename) {
		String lcFilename = filename.toLowerCase(Locale.ROOT);
		for (Map.Entry<String, ViaScriptRunnerFactory> e: scriptFactories.entrySet()) {
			String fileEnding = e.getKey();
			if (lcFilename.endsWith(fileEnding)) {
				return fileEnding;
			}
		}
		return null;
	}

	/**
	 * On the first call for an ending, builds the runner from that ending's factory with the given
	 * file in its context and caches it. Later calls for the same ending return the cached runner,
	 * still holding the first file's context.
	 */
	private ViaScriptRunner getRunnerForFileEnding(String fileEnding, File scriptFile) {
		// lazy init of scripting engines
		ViaScriptRunner runner = scriptRunners.get(fileEnding);
		if (runner == null) {
			runner = scriptFactories.get(fileEnding).getScriptRunner(new ScriptContext(model, new UncheckedWriter() {

				@Override
				public void write(String string) {
					// TODO add scripting console output, use that writer
					System.out.print(string);
				}
			}, mainApp, scriptFile));
			scriptRunners.put(fileEnding, runner);
		}
		return runner;
	}
	
	/**
	 * Scans all registered factories for one listing the language, then builds a runner whose
	 * context has no script file and caches it. Returns null when no factory supports the
	 * language.
	 */
	private ViaScriptRunner getRunnerForLanguage(ScriptingLanguage language) {
		// lazy init of scripting engines
		ViaScriptRunner runner = scriptRunnersByLanguage.get(language);
		if (runner == null) {
			for (ViaScriptRunnerFactory f: model.registry().findAll(ViaScriptRunnerFactory.class)) {
				if (ArrayUtils.contains(f.getSupportedLanguages(), language)) {					
					runner = f.getScriptRunner(new ScriptContext(model, new UncheckedWriter() {

						@Override
						public void write(String string) {
							// TODO add scripting console output, use that writer
							System.out.print(string);
						}
					}, mainApp, null));
					scriptRunnersByLanguage.put(language, runner);
				}
			}
		}
		return runner;
	}
	
	public Script createScriptFromFile(File f) {

		String ending = getScriptFileEnding(f.getName());
		
		if (ending != null) {
			try {
				// Strips the matched ending to form the script name; for example, 'plot.js'
				// becomes 'plot' when '.js' is the ending.
				String name = f.getName().substring(0, f.getName().length() - ending.length());
				String content = Files.readString(f.toPath());
				// Every ending other than one ending in '.py' is treated as JavaScript.
				ScriptingLanguage lang = ScriptingLanguage.JavaScript;
				if (ending.endsWith(".py"))  {
					lang = ScriptingLanguage.Jython;
				}
				return new Script(lang, name, content);
			} catch (IOException e) {
				// An unreadable file yields null, the same as an unknown ending.
				return null;
			}
		}
		return null;
		
	}
	
	/**
	 * Runs script text through the runner for its language. With a null output pane, a
	 * ScriptRunningDialog is opened and its panes receive the output; otherwise the caller's panes
	 * are used.
	 */
	public void executeScript(final Script script, final JScrollPane outputScrollPane, final JTextPane output) {
		// lazy init of scripting engines
		ViaScriptRunner runner = getRunnerForLanguage(script.getLanguage());
		if (runner != null) {
			ScriptRunningDialog dlg = null;
			if (output == null) {
				dlg = new ScriptRunningDialog(null);
				dlg.setTitle("Running script");
				dlg.setMainText("Script: " + script.getTitle());
				dlg.setNote("");
				dlg.setVisible(true);
			}
			JScrollPane scrollPane = (outputScrollPane == null) ? dlg.getOutputScrollPane() : outputScrollPane;
			JTextPane outputPane = (output == null) ? dlg.getOutputPane() : output;
			Writer outWriter = new JTextPaneWriter(scrollPane, outputPane);
			SimpleAttributeSet errorStyle = new SimpleAttributeSet();
			StyleConstants.setForeground(errorStyle, Color.RED);
			StyleConstants.setBold(errorStyle, true);
			Writer errWriter = new JTextPaneWriter(scrollPane, outputPane, errorStyle);
			// The writers are set on the shared cached runner for this run only and reset to null
			// afterwards, so only this script's output reaches these panes.
			runner.setWriter(outWriter);
			runner.setErrorWriter(errWriter);

			try {
				outWriter.append("executing script " + script.getTitle() + "\n");
			} catch (IOException e) {
				e.printStackTrace();  // TODO printing to console always?
			}
			boolean keepOpen = false;
			try {
				runner.executeLine(script.getScript());
			} catch (UncheckedScriptException e) {
				log.error("Problem executing script.", e);
				try {
					errWriter.append(IOUtils.NATIVE_NEWLINE);
					errWriter.append("Problem executing script.");
					errWriter.append(IOUtils.NATIVE_NEWLINE);
					errWriter.append(e.getMessage());
					errWriter.append(IOUtils.NATIVE_NEWLINE);
					errWriter.append(IOUtils.NATIVE_NEWLINE);
					errWriter.append("Please close this window to continue.");
					// On failure the dialog stays open and the user can close it, so the error
					// text can be read. On success it is hidden and disposed below.
					keepOpen  = true;
					if (dlg != null) {
						dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					}
					
					
				} catch (IOException e2) {
					e2.printStackTrace();  // TODO printing to console always?
				}
			}
			if (!keepOpen && dlg != null) {
				dlg.setVisible(false);
				dlg.dispose();
			}
			runner.setWriter(null);
			runner.setErrorWriter(null);
		} else {
			log.error("No suitable script engine found for scripting language " + script.getLanguage());
		}
	}
	
	/**
	 * Runs a script file on a new thread after a one-second pause and returns at once. The runner
	 * is chosen by file ending, and the run always shows its own ScriptRunningDialog.
	 */
	public void executeScriptFromFile(final String filename) {
		// lazy init of scripting engines
		new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				File f = new File(filename);
				if (f.exists()) {
					String fileEnding = getScriptFileEnding(filename);
					ViaScriptRunner runner = getRunnerForFileEnding(fileEnding, f);
					if (runner != null) {
						ScriptRunningDialog dlg = new ScriptRunningDialog(null);
						dlg.setTitle("Running script");
						dlg.setMainText("Script: " + new File(filename).getName());
						dlg.setNote("");
						dlg.setVisible(true);
						Writer outWriter = new JTextPaneWriter(dlg.getOutputScrollPane(), dlg.getOutputPane());
						SimpleAttributeSet errorStyle = new SimpleAttributeSet();
						StyleConstants.setForeground(errorStyle, Color.RED);
						StyleConstants.setBold(errorStyle, true);
						Writer errWriter = new JTextPaneWriter(dlg.getOutputScrollPane(), dlg.getOutputPane(), errorStyle);
						// Holding the runner's lock stops two file runs that share one cached
						// runner from swapping each other's writers mid-run.
						synchronized (runner) {
						runner.setWriter(outWriter);
						runner.setErrorWriter(errWriter);
		
						try {
							outWriter.append("executing script " + filename + "\n");
						} catch (IOException e) {
							e.printStackTrace();  // TODO printing to console always?
						}
						boolean keepOpen = false;
						try {
							// Unlike executeScript, the runner is given the file name rather than
							// the file content.
							runner.executeScript(filename);
						} catch (UncheckedScriptException e) {
							log.error("Problem executing script.", e);
							try {
								errWriter.append(IOUtils.NATIVE_NEWLINE);
								errWriter.append("Problem executing script.");
								errWriter.append(IOUtils.NATIVE_NEWLINE);
								errWriter.append(e.getMessage());
								errWriter.append(IOUtils.NATIVE_NEWLINE);
								errWriter.append(IOUtils.NATIVE_NEWLINE);
								errWriter.append("Please close this window to continue.");
								keepOpen = true;
								dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
							} catch (IOException e2) {
								e2.printStackTrace();  // TODO printing to console always?
							}
						}
						if (!keepOpen) {
							dlg.setVisible(false);
							dlg.dispose();
						}	
						runner.setWriter(null);
						runner.setErrorWriter(null);
						}
					} else {
						log.error("No suitable script engine found for " + filename);
					}
				} else {
					log.error("File not found: " + filename);
					if (MainAppImpl.IS_MACOS) log.info("Please specify scripts with an absolute path. Relative paths likely don't work.");
				}
			} catch (FileNotFoundException e) {
				log.error("Error running script " + filename, e);
			}
		}).start();
		
		
	}

	/**
	 * True when any registered factory lists the file's ending, compared case-insensitively.
	 */
	public boolean isScriptFilename(String filename) {
		return (getScriptFileEnding(filename) != null);
	}


}
