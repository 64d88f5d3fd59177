/*
 * Supplies the script examples that are available for a given scripting language.
 */
package com.welrania.via.scripting;

import java.util.Collection;

public interface ScriptExampleProvider {

    public Collection<ScriptExample> getExamples(ScriptingLanguage language);

}
