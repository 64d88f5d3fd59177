/*
 * Holds one named script example with its categories and script text. The text is either set whole
 * or built with chained addLine calls. For example, addLine("a").addLine("b") yields "a", a native
 * newline, "b", and another native newline.
 */
package com.welrania.via.scripting;

import com.welrania.utils.data.IOUtils;

public class ScriptExample {

    private String[] categories = new String[0];
    private String name;
    private String example = "";

    public ScriptExample(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setCategories(final String[] categories) {
        // A copy is stored, so the caller's later changes to its array have no effect;
        // getCategories, however, hands out the internal array itself.
        this.categories = categories.clone();
    }

    public String[] getCategories() {
        return this.categories;
    }

    public void setExample(final String example) {
        this.example = example;
    }

    public String getExample() {
        return this.example;
    }

    public ScriptExample addLine(final String line) {
        this.example += line + IOUtils.NATIVE_NEWLINE;
        return this;
    }

}
