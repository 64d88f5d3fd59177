/*
 * Mutable holder for one label segment: text before and after an attribute name.
 */
package com.welrania.via.gui.setupdialog.panels.text;

public class LabelPart {

  public String prefix;
  public String attributeName;
  public String postfix;

  public LabelPart(String prefix, String attributeName, String postfix) {
    this.prefix = prefix;
    this.attributeName = attributeName;
    this.postfix = postfix;
  }

}
