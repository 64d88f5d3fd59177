/*
 * Base for queries exposed to scripts, each named by the string getIdentifier returns.
 */
package com.welrania.via.scripting;

public abstract class ScriptQuery {

    public abstract String getIdentifier();

}
