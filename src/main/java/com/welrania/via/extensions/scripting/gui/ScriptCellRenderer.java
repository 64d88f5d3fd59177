/*
 * Renders every table cell with one shared component: each call overwrites its colours, font and
 * title from the table and the value, then returns it.
 */
package com.welrania.via.extensions.scripting.gui;

import com.welrania.via.extensions.scripting.Script;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a script's title in a table cell, in the table's font and selection colours.
 */
class ScriptCellRenderer implements TableCellRenderer {
  private final ScriptCellComponent component = new ScriptCellComponent();

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
    if (isSelected) {
      component.fg = table.getSelectionForeground();
      component.bg = table.getSelectionBackground();
    } else {
      component.fg = table.getForeground();
      component.bg = table.getBackground();
    }
    component.font = table.getFont();
    component.setFont(table.getFont());
    // Values that are not scripts, null included, get an empty title.
    component.title = value instanceof Script ? ((Script) value).getTitle() : "";
    return component;
  }
}
