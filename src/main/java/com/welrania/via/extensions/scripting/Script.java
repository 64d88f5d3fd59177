package com.welrania.via.extensions.scripting;

import com.welrania.via.scripting.ScriptingLanguage;

import java.util.UUID;

/**
 * A user's script: its language, its title, and its code. The editor writes the code back into
 * the script while it is edited; the uuid names the script's editor card and its stored group.
 */
public class Script {

	/**
	 * A new random id is made per instance, so two scripts with the same title and text still
	 * differ. Loading a project builds new Script objects, so saved ids are not carried over.
	 */
	public final String uuid = UUID.randomUUID().toString();
	public final ScriptingLanguage language;
	public String title;
	public String script;

	public Script(ScriptingLanguage language, String title, String script) {
		this.language = language;
		this.title = title;
		this.script = script;
	}

	public ScriptingLanguage getLanguage() {
		return language;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getScript() {
		return script;
	}
}
