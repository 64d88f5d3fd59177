/*
 * Scripting languages, each carrying the prefix that starts a line comment in that language.
 */
package com.welrania.via.scripting;

public enum ScriptingLanguage {

    Jython("#"),
    JavaScript("//");

    public final String comment;

    private ScriptingLanguage(final String comment) {
        this.comment = comment;
    }

}
