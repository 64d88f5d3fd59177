/*
 * Common type for edits that describe themselves as one text line.
 */
package com.welrania.via.extensions.netEditor.netEdits;

public interface NetworkEdit {

    public String getDescription();
}
