/*
 * Base type for analyses exposed to scripts. Both export methods only print an "unsupported"
 * message to the script output, so an analysis that can export must override them.
 */
package com.welrania.via.scripting;

public class ScriptAnalysis {

    protected final ScriptContext context;

    public ScriptAnalysis(final ScriptContext context) {
        super();
        this.context = context;
    }

    public void exportGraph(final String format, final int width, final int height, final String filename) {
        this.context.out.writeln("Export Graph is not supported for this analyis.");
    }

    public void exportData(final String format, final String filename) {
        this.context.out.writeln("Export Data is not supported for this analyis.");
    }

}
