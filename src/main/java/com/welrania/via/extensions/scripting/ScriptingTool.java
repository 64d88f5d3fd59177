/*
 * Hooks a script editor into the Via tool system and stores scripts inside a project. A "Script
 * Editor…" menu item and the ActionListener from getOpenEditorAction share one OpenEditorAction,
 * which builds the editor window on first use and only shows it afterwards. save writes each
 * script twice: its metadata as a config group named by its uuid, and its uuid and text as a
 * writeUTF pair on the project's data stream. load walks the config groups in order and reads one
 * pair per group, so both sides must keep the same order. defaultScript is one shared instance,
 * and reset and load test for it by identity.
 */
package com.welrania.via.extensions.scripting;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.scripting.gui.ScriptEditorWindow;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.scripting.ScriptingLanguage;
import com.welrania.via.tools.ViaTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptingTool implements ViaTool {
	private static final Logger log = LogManager.getLogger(ScriptingTool.class);
	
	private final ViaModel model;
	
	/**
	 * Stays null until the menu action first runs; whether it is set changes which script list
	 * save writes and whether reset puts the default script back.
	 */
	private ScriptEditorWindow editor = null;

	private final JMenuItem scriptMenuItem;
	private final Scripting scripting;
	private final OpenEditorAction openAction;
	
	/**
	 * One instance for the tool's lifetime; reset and load compare against this exact object, not
	 * against an equal script.
	 */
	private final Script defaultScript = new Script(ScriptingLanguage.JavaScript,
			"untitled script",
			"// paste your script here\n");

	public ScriptingTool(ViaModel model, Scripting scripting) {
		super();
		this.model = model;
		this.scripting = scripting;
		this.scriptMenuItem = new JMenuItem("Script Editor\u2026");
		this.openAction = new OpenEditorAction();
		this.scriptMenuItem.addActionListener(openAction);
	}
	
	public ActionListener getOpenEditorAction() {
		return this.openAction;
	}

	/**
	 * Builds the editor window once; the listener and close operation set here let the same window
	 * be hidden and shown again instead of rebuilt.
	 */
	private ScriptEditorWindow createEditor() {
		final ScriptEditorWindow window = new ScriptEditorWindow(model, scripting);
		window.pack();
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Stores the window's bounds under the "scripting" key each time the user closes
				// it, and loadWindowState below reads that same key.
				WindowPosition.saveWindowState("scripting", window);
				super.windowClosing(e);
			}
		});
		
		// Puts the default script in an empty list so the new editor has something to show.
		if (scripting.getAllScripts().isEmpty()) {
			scripting.addScript(defaultScript);
		}

		// Position main window
		SwingUtils.centerFrameOnScreen(window);
		// Runs after centering, so a stored state can override the centered position.
		WindowPosition.loadWindowState("scripting", window);
		// Hiding instead of disposing keeps the instance in the editor field, so OpenEditorAction
		// can show it again.
		window.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		return window;
	}

	@Override
	public JMenuItem[] getMenuEntries() {
		return new JMenuItem[] {scriptMenuItem};
	}

	@Override
	public JMenu[] getMenus() {
		return null;
	}

	@Override
	public void beforeDisplay(ViaDrawer drawer) {
	}

	@Override
	public void afterDisplay(ViaDrawer drawer) {
	}

	@Override
	public void save(SaveHelper saveHelper) {
		// Scripts loaded with a project are written even if the editor was never opened.
		if (this.editor != null || !scripting.getAllScripts().isEmpty()) {
			Group config = saveHelper.getConfigGroup();
			Group scriptList = config.addGroup("scripts");
			
			OutputStream stream = saveHelper.getOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			try {
				// When the editor exists its script list is written; otherwise the list held by
				// scripting is written.
				for (Script s : this.editor != null ? editor.getScripts() : scripting.getAllScripts()) {
					// The group name is the script's uuid; load reads it back as g.name and
					// compares it with the uuid stored in the data stream.
					Group thisScript = scriptList.addGroup(s.uuid);
					thisScript.addParam("title", s.getTitle());
					thisScript.addParam("language", s.getLanguage().toString());
					thisScript.addParam("length", s.getScript().length());
					
					// writeUTF limits each string to 65535 encoded bytes; longer text makes it
					// throw, which fails the whole project save.
					out.writeUTF(s.uuid);
					// The uuid goes before the text, and load reads them back in that same order.
					out.writeUTF(s.getScript());
				}
			} catch (IOException e) {
				log.error("Problem saving scripts to file.", e);
				// Rethrown unchecked so the project save fails instead of going on without the
				// scripts.
				throw new RuntimeException("Could not write scripts", e);
			}
		}
	}

	@Override
	public void load(LoadHelper loadHelper) {
		Group config = loadHelper.getConfigGroup();
		Group scriptList = (Group) config.get("scripts");
		
		if (scriptList != null) {
			// try-with-resources closes this wrapper when done, and closing a DataInputStream also
			// closes the stream from loadHelper.
			try (DataInputStream in = new DataInputStream(loadHelper.getInputStream());) {
				for (Element e : scriptList.getAllElements()) {
					Group g = (Group) e;
					String title = g.getParamValue("title");
					// Enum valueOf throws IllegalArgumentException for an unknown name, and this
					// catch block does not catch it.
					ScriptingLanguage language = ScriptingLanguage.valueOf(g.getParamValue("language"));
					g.getIntParamValue("length");
					
					String uuid = g.name;
					
					// Reads the pair written for this group by save; reading a group without its
					// pair would shift every later script onto the wrong data.
					String uuid2 = in.readUTF();
					String script = in.readUTF();
					
					// A mismatch is only logged; the script text just read is still added under
					// this group's title.
					if (!uuid.equals(uuid2)) {
						log.error("Failed check loading scripts: expected uuid = " + uuid + "; got uuid = " + uuid2);
					}
					scripting.addScript(new Script(language, title, script));
				}
				
				// drop the default script once other scripts are present
				if (scripting.getAllScripts().size() > 1) {
					scripting.removeScript(defaultScript);
				}
			} catch (IOException e) {
				log.error("Problem loading scripts from file.", e);
			}
		}
	}

	@Override
	public void reset() {
		// Iterates a copy because removeScript changes the list from scripting during the loop.
		final List<Script> allScripts = new ArrayList<Script>(scripting.getAllScripts());
		boolean foundDefaultScript = false;
		for (Script script : allScripts) {
			if (script == defaultScript) {
				foundDefaultScript = true;
				continue;
			}
			scripting.removeScript(script);
		}
		
		// The default script is added back only when the editor window exists; before that,
		// createEditor adds it when the list is empty.
		if (!foundDefaultScript) {
			if (editor != null) {
				scripting.addScript(defaultScript);
			}
		}
	}
	
	private class OpenEditorAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The first click builds and shows the window; later clicks show the hidden window and
			// bring it to the front.
			if (editor == null) {
				editor = createEditor();
				editor.setVisible(true);
			} else {
				editor.setVisible(true);
				editor.toFront();
			}
		}
	}

}
