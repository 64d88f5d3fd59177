/*
 * Nine label anchor points: three rows (top, middle, bottom) by three columns.
 */
package com.welrania.via.gui.setupdialog.panels.text;

public enum LabelPosition {
  TOP_LEFT, TOP_CENTER, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT, BOTTOM_LEFT,
  BOTTOM_CENTER, BOTTOM_RIGHT
}
