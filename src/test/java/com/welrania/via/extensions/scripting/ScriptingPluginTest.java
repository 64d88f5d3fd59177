/*
 * Exercises the scripting plug-in from end to end: JavaScript and Jython run through ScriptHandler
 * into a text pane, a script file opened as data, project scripts saved and reloaded, view jumps,
 * movie recording and stopping a sleeping script. Each test builds a model with setup, or with the
 * same steps inline, so an OS helper is registered and the plug-in's extensions are initialised
 * before any script runs. Swing windows are found with TestDialogs and changed on the event
 * thread. Saves and loads return threads that saveOrOpen joins, and movies are checked by counting
 * their frames.
 */
package com.welrania.via.extensions.scripting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.IOUtils;
import com.welrania.via.ScriptingModel;
import com.welrania.via.TestNetwork;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.data.PlaceholderDataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.movieCreator.MovieCreatorPlugin;
import com.welrania.via.extensions.movieCreator.MovieScriptingExamples;
import com.welrania.via.extensions.scripting.gui.ScriptEditorWindow;
import com.welrania.via.extensions.scripting.gui.ScriptRunningDialog;
import com.welrania.via.io.ViaFileImpl;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.scripting.ScriptExample;
import com.welrania.via.scripting.ScriptingLanguage;
import com.welrania.via.tools.ViaTool;
import com.welrania.via.tools.views.ViewsTool;

import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scripting plug-in joined as {@code Via.loadPlugins} joins it; scripts run through the script
 * handler into an output pane, as the script palette runs them, and a script file opened as data
 * runs into its own dialog; the scripts of a project are saved with it.
 */
class ScriptingPluginTest {

	/**
	 * One model serves four checks in turn: the link count example, script errors, a script file
	 * opened as data and the help text printed to the console.
	 */
	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void javaScriptAndPythonReadTheLinkCountAndAScriptErrorIsReported(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Via.run registers its OS helper, which the JavaScript runner asks for
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		for (ViaExtension e : new ScriptingPlugin().getExtensions()) {
			e.init(s.model);
		}

		// Three nodes joined by three links a, b and c, so the example script must report 3 links.
		Path file = dir.resolve("network.xml");
		Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE network SYSTEM \"network_v1.dtd\">\n<network>\n<nodes>\n"
				+ "<node id=\"1\" x=\"0\" y=\"0\"/>\n<node id=\"2\" x=\"100\" y=\"0\"/>\n<node id=\"3\" x=\"100\" y=\"100\"/>\n</nodes>\n"
				+ "<links capperiod=\"01:00:00\">\n"
				+ "<link id=\"a\" from=\"1\" to=\"2\" length=\"100\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "<link id=\"b\" from=\"2\" to=\"3\" length=\"100\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "<link id=\"c\" from=\"3\" to=\"1\" length=\"141\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "</links>\n</network>\n");
		// Opening the file gives a placeholder; the substitutor completes the future with the real
		// dataset once loading finishes.
		Dataset placeholder = FileBasedDataSetCreator.createDataSetFromFilename(s.model, file.toString());
		CompletableFuture<Dataset> loaded = new CompletableFuture<>();
		((PlaceholderDataset) placeholder).addSubstitutor((p, dataset) -> loaded.complete(dataset));
		s.model.addDataSource(placeholder, false);
		placeholder.load();
		// Waits at most ten seconds for the network to load.
		Dataset network = loaded.get(10, TimeUnit.SECONDS);
		// The layer factory with key network takes the loaded dataset under the name Network.
		for (LayerFactory factory : s.model.registry().findAll(LayerFactory.class)) {
			if ("network".equals(factory.getKey())) {
				s.model.addLayer(factory.createLayer(Map.of("Network", network)));
			}
		}

		// The same handler, output pane and scroll pane are reused for every script below.
		ScriptHandler handler = new ScriptHandler(s.model, null);
		JTextPane output = new JTextPane();
		JScrollPane scrollPane = new JScrollPane(output);

		// the examples menu's example, run as the palette runs a script
		for (ScriptingLanguage language : new ScriptingLanguage[] { ScriptingLanguage.JavaScript, ScriptingLanguage.Jython }) {
			// Clearing the pane first makes each assertion see only the output of this language's
			// run.
			output.setText("");
			// The example is looked up by its menu name; orElseThrow fails the test if no example
			// has that name.
			ScriptExample example = new CoreScriptingExamples().getExamples(language).stream()
					.filter(x -> x.getName().equals("Count the links of the network layer")).findFirst().orElseThrow();
			handler.executeScript(new Script(language, example.getName(), example.getExample()), scrollPane, output);
			assertTrue(output.getText().contains("The network has 3 links."), language + ": " + output.getText());
		}

		for (ScriptingLanguage language : new ScriptingLanguage[] { ScriptingLanguage.JavaScript, ScriptingLanguage.Jython }) {
			output.setText("");
			// A call to a command the script API does not have, so both engines must report the
			// problem and name the command.
			handler.executeScript(new Script(language, "broken", "via.noSuchCommand()"), scrollPane, output);
			assertTrue(output.getText().contains("Problem executing script."), language + ": " + output.getText());
			assertTrue(output.getText().contains("noSuchCommand"), language + ": " + output.getText());
		}

		// a script file opened as data, as Via.magicLoad opens it: its output starts on a line of
		// its own; the error at the end keeps the running dialog open to be read
		Path script = dir.resolve("first.via.js");
		Files.writeString(script, "print(\"first line\");\nvia.noSuchCommand();\n");
		// Makes a script file that is opened as data run rather than be handled some other way.
		s.model.scripting().setScriptHandling(ScriptingModel.ScriptHandling.EXEUCTE);
		FileBasedDataSetCreator.createDataSetFromFilename(s.model, script.toString());
		ScriptRunningDialog running = TestDialogs.showing(ScriptRunningDialog.class);
		try {
			// Waits for the error, which comes after the print, so all output is in the pane when
			// it is read.
			ViaTestSteps.await(() -> running.getOutputPane().getText().contains("Problem executing script."));
			String text = running.getOutputPane().getText();
			// Matching a whole line shows that the printed text did not run on from earlier text
			// in the pane.
			assertTrue(text.lines().anyMatch("first line"::equals), text);
		} finally {
			// Closed in finally, so a failed assertion leaves no dialog open for later tests.
			running.dispose();
		}

		// the script API's own messages go to the console, each line whole
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush and UTF-8 so the captured bytes decode back to exactly what was printed.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			handler.executeScript(new Script(ScriptingLanguage.Jython, "help", "via.help()"), scrollPane, output);
		} finally {
			// Restored in finally, so a failing script cannot leave System.out captured.
			System.setOut(console);
		}
		String help = printed.toString(StandardCharsets.UTF_8);
		// NATIVE_NEWLINE lets the expected lines match on any platform.
		assertTrue(help.contains("    - network" + IOUtils.NATIVE_NEWLINE + "      Requires datasets: Network" + IOUtils.NATIVE_NEWLINE), help);
		// the help names the method as it is called
		assertTrue(help.contains(" - saveAs(filename)" + IOUtils.NATIVE_NEWLINE), help);
	}

	@Test
	@Timeout(value = 120, unit = TimeUnit.SECONDS)
	void scriptsOfAnOpenedProjectAreSavedAgainWithoutOpeningTheEditor(@TempDir Path dir) throws Exception {
		// a script written in the editor and saved with the project
		ViaTestSetup first = setup();
		// Queued on the event thread; TestDialogs.showing then picks up the editor window it
		// opens.
		SwingUtilities.invokeLater(() -> tool(first).getOpenEditorAction().actionPerformed(null));
		ScriptEditorWindow editor = TestDialogs.showing(ScriptEditorWindow.class);
		RSyntaxTextArea text = TestDialogs.find(editor, RSyntaxTextArea.class, t -> t.isShowing());
		// Swing components are changed only on the event thread, and invokeAndWait makes the text
		// set before the editor is closed.
		SwingUtilities.invokeAndWait(() -> text.setText("print('kept');"));
		SwingUtilities.invokeAndWait(editor::dispose);
		// The save runs on its own thread, which saveOrOpen joins.
		saveOrOpen(new ViaFileImpl(dir.resolve("first.via").toString(), null).saveModel(first.model));

		// the project opened and saved again, the editor left closed
		ViaTestSetup second = setup();
		// The second model never opens the editor, so its save must carry the scripts that the
		// loaded project brought.
		saveOrOpen(new ViaFileImpl(dir.resolve("first.via").toFile(), null).loadModel(second.model));
		saveOrOpen(new ViaFileImpl(dir.resolve("second.via").toString(), null).saveModel(second.model));

		ViaTestSetup third = setup();
		saveOrOpen(new ViaFileImpl(dir.resolve("second.via").toFile(), null).loadModel(third.model));
		SwingUtilities.invokeLater(() -> tool(third).getOpenEditorAction().actionPerformed(null));
		ScriptEditorWindow reopened = TestDialogs.showing(ScriptEditorWindow.class);
		try {
			// A third model loading the second file shows the single script came through both
			// saves unchanged.
			assertEquals(List.of("print('kept');"), reopened.getScripts().stream().map(Script::getScript).toList());
		} finally {
			SwingUtilities.invokeAndWait(reopened::dispose);
		}
	}

	@Test
	@Timeout(value = 120, unit = TimeUnit.SECONDS)
	void scriptTooLongToWriteFailsTheSaveAndKeepsTheEarlierProjectFile(@TempDir Path dir) throws Exception {
		// A project saved first, so there is an earlier file whose bytes must survive the failed
		// save.
		ViaTestSetup s = setup();
		Path project = dir.resolve("project.via");
		saveOrOpen(new ViaFileImpl(project.toString(), null).saveModel(s.model));
		byte[] earlier = Files.readAllBytes(project);

		// a script of more than 65535 encoded bytes written in the editor
		SwingUtilities.invokeLater(() -> tool(s).getOpenEditorAction().actionPerformed(null));
		ScriptEditorWindow editor = TestDialogs.showing(ScriptEditorWindow.class);
		RSyntaxTextArea text = TestDialogs.find(editor, RSyntaxTextArea.class, t -> t.isShowing());
		// 70000 characters of '#', each one byte in UTF-8, well past the 65535-byte limit.
		SwingUtilities.invokeAndWait(() -> text.setText("#".repeat(70000)));
		SwingUtilities.invokeAndWait(editor::dispose);

		Thread save = new ViaFileImpl(project.toString(), null).saveModel(s.model);
		// Waits until the save ends or its failure message shows, whichever comes first.
		ViaTestSteps.await(() -> !save.isAlive() || notSavedMessage() != null);
		JOptionPane message = notSavedMessage();
		// Dismissing the message before joining keeps the join from waiting on a dialog that is
		// still open.
		if (message != null) {
			TestDialogs.click(message, "OK");
		}
		saveOrOpen(save);
		// Checked after the join, so the save thread has finished even when no message appeared.
		assertNotNull(message, "no message that the file was not saved");
		// The file on disk must be byte for byte the earlier project.
		assertArrayEquals(earlier, Files.readAllBytes(project));
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void scriptJumpsToASavedViewWithItsAngleAsTheViewsMenuDoes() throws Exception {
		ViaTestSetup s = setup();
		// A saved view with angle 0.5; jumping to it must turn the view as well as move it.
		s.model.registry().find(ViewsTool.class).addView("turned", new Rectangle2D.Double(0, 0, 100, 100), 0.5f);

		JTextPane output = new JTextPane();
		new ScriptHandler(s.model, null).executeScript(new Script(ScriptingLanguage.JavaScript, "jump",
				"via.getView().zoomTo(\"turned\");"), new JScrollPane(output), output);
		// The script output is the failure message, so an error from the script shows in the
		// report.
		assertEquals(0.5f, s.model.getView().getAngle(), 1e-6f, output.getText());
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void viewSavedAgainUnderItsNameIsTheOneTheScriptJumpsTo() throws Exception {
		ViaTestSetup s = setup();
		JTextPane output = new JTextPane();
		// The second saveView under the same name must replace the first.
		new ScriptHandler(s.model, null).executeScript(new Script(ScriptingLanguage.JavaScript, "views",
				"via.getView().saveView(\"home\", 0, 0, 100, 100);\n"
						+ "via.getView().saveView(\"home\", 1000, 1000, 1100, 1100);\n"
						+ "via.getView().zoomTo(\"home\");"), new JScrollPane(output), output);
		Rectangle2D shown = s.model.getView().getVisibleRect();
		// Centre of the second view: (1000 + 1100) / 2 = 1050 on both axes, within one unit.
		assertEquals(1050, shown.getCenterX(), 1, output.getText());
		assertEquals(1050, shown.getCenterY(), 1, output.getText());
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void movieExampleFlyingWhileRecordingRecordsTheFlight(@TempDir Path dir) throws Exception {
		ViaTestSetup s = setup();
		for (ViaExtension e : new MovieCreatorPlugin().getExtensions()) {
			e.init(s.model);
		}
		TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		ScriptExample example = new MovieScriptingExamples().getExamples(ScriptingLanguage.JavaScript).stream()
				.filter(x -> x.getName().equals("Fly to an area while recording")).findFirst().orElseThrow();
		// the folder the user picks filled in
		String code = example.getExample().replace("via.selectDirectory()", "\"" + dir.toString().replace("\\", "\\\\") + "\"");

		JTextPane output = new JTextPane();
		new ScriptHandler(s.model, null).executeScript(new Script(ScriptingLanguage.JavaScript, example.getName(), code),
				new JScrollPane(output), output);

		// 25 frames of the full extent, then the 50 frames of the flight (a frame the view draws as
		// the recording starts may come on top)
		int frames = frames(dir.resolve("flight.avi"));
		// At least, not exactly, 75 frames, because an extra frame may be recorded.
		assertTrue(frames >= 75, frames + " frames; " + output.getText());
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void screenshotTakenWhileRecordingAMovieLeavesTheRecordingRunning(@TempDir Path dir) throws Exception {
		ViaTestSetup s = setup();
		for (ViaExtension e : new MovieCreatorPlugin().getExtensions()) {
			e.init(s.model);
		}
		String movie = dir.resolve("movie.avi").toString().replace("\\", "\\\\");
		String shot = dir.resolve("shot.png").toString().replace("\\", "\\\\");
		JTextPane output = new JTextPane();
		new ScriptHandler(s.model, null).executeScript(new Script(ScriptingLanguage.JavaScript, "movie",
				"var recorder = via.getRecorder();\n"
						+ "recorder.startMovieRecording(\"" + movie + "\");\n"
						+ "recorder.recordNFrames(10);\n"
						+ "via.saveScreenshot(\"" + shot + "\");\n"
						+ "recorder.recordNFrames(10);\n"
						+ "recorder.stopRecording();\n"), new JScrollPane(output), output);

		assertTrue(Files.size(dir.resolve("shot.png")) > 0, output.getText());
		// the screenshot's frame is one of the movie's
		int frames = frames(dir.resolve("movie.avi"));
		// Ten frames, then the screenshot, then ten more: with the screenshot's frame the movie
		// holds at least 21.
		assertTrue(frames >= 21, frames + " frames; " + output.getText());
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void stoppedWhileSleepingTheScriptEditorsScriptGoesNoFurther() throws Exception {
		ViaTestSetup s = setup();
		SwingUtilities.invokeLater(() -> tool(s).getOpenEditorAction().actionPerformed(null));
		ScriptEditorWindow editor = TestDialogs.showing(ScriptEditorWindow.class);
		try {
			RSyntaxTextArea text = TestDialogs.find(editor, RSyntaxTextArea.class, t -> t.isShowing());
			JTextPane output = TestDialogs.find(editor, JTextPane.class, t -> t.isShowing());
			// The script is set and executed only once the engine reports it is ready.
			ViaTestSteps.await(() -> output.getText().contains("Scripting engine is ready"));
			// A 30 second sleep, well inside the 60 second timeout, between two prints.
			SwingUtilities.invokeAndWait(() -> text.setText("print('sleeping');\nvia.sleep(30000);\nprint('went on');\n"));
			TestDialogs.click(editor, "Execute");
			// Waits until the first print is shown and the Stop button is present, so the script
			// is running.
			ViaTestSteps.await(() -> output.getText().contains("sleeping")
					&& TestDialogs.find(editor, JButton.class, b -> "Stop".equals(b.getText())) != null);
			// Half a second gives the script time to enter via.sleep after its first print.
			Thread.sleep(500);
			TestDialogs.click(editor, "Stop");
			ViaTestSteps.await(() -> output.getText().contains("Script was stopped."));
			// The second print must never appear, so the stop ended the script inside its sleep.
			assertFalse(output.getText().contains("went on"), output.getText());
		} finally {
			SwingUtilities.invokeAndWait(editor::dispose);
		}
	}

	/**
	 * Counts the video frames of a movie by grabbing images until the grabber returns null;
	 * try-with-resources closes the grabber even if grabbing fails.
	 */
	private static int frames(Path movie) throws Exception {
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(movie.toFile())) {
			grabber.start();
			int frames = 0;
			while (grabber.grabImage() != null) {
				frames++;
			}
			grabber.stop();
			return frames;
		}
	}

	/**
	 * A model with the OS helper registered that the JavaScript runner asks for, and with the
	 * scripting extensions initialised.
	 */
	private static ViaTestSetup setup() {
		ViaTestSetup s = new ViaTestSetup();
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		for (ViaExtension e : new ScriptingPlugin().getExtensions()) {
			e.init(s.model);
		}
		return s;
	}

	/**
	 * Returns the first registered tool that is a ScriptingTool, and fails the test if there is
	 * none.
	 */
	private static ScriptingTool tool(ViaTestSetup s) {
		for (ViaTool t : s.model.registry().findAll(ViaTool.class)) {
			if (t instanceof ScriptingTool) {
				return (ScriptingTool) t;
			}
		}
		throw new AssertionError("no scripting tool");
	}

	/** The showing message of a failed save, or null. */
	private static JOptionPane notSavedMessage() {
		// Only showing dialogs are searched, for an option pane whose message mentions the unsaved
		// file.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JOptionPane p = TestDialogs.find((JDialog) w, JOptionPane.class,
						o -> String.valueOf(o.getMessage()).contains("The file was not saved"));
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * Joins a save or load thread for at most 20 seconds and fails the test if it is still
	 * running.
	 */
	private static void saveOrOpen(Thread job) throws InterruptedException {
		job.join(20000);
		assertFalse(job.isAlive(), "not done in time");
	}
}
