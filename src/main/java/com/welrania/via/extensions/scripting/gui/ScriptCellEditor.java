/*
 * Edits a Script's title in a table cell through a text field. getTableCellEditorComponent loads
 * the Script and its title, and stopCellEditing writes the typed text back onto that same Script,
 * which getCellEditorValue returns. Editing starts only on a double click or F2, and losing focus
 * commits the edit.
 */
package com.welrania.via.extensions.scripting.gui;

import com.welrania.via.extensions.scripting.Script;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

class ScriptCellEditor extends AbstractCellEditor implements TableCellEditor {
  private static final long serialVersionUID = 1L;
  JTextField textField = new JTextField("");
  Script script = null;
  JTable table = null;
  
  public ScriptCellEditor() {
    textField.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
      }
      @Override
      public void focusLost(FocusEvent e) {
        if (table != null && table.isEditing()) {
          table.getCellEditor().stopCellEditing();
        }
      }
      
    });
  }
  
  @Override
  public boolean isCellEditable(EventObject e) {
    boolean editable = super.isCellEditable(e);
    
    if (e instanceof MouseEvent) {
      MouseEvent me = (MouseEvent) e;
      return editable && me.getClickCount() >= 2;
    } else if (e instanceof KeyEvent) {
        KeyEvent ke = (KeyEvent) e;
        // Any other key, such as typing a character, does not start editing.
        return editable && ke.getKeyCode()==KeyEvent.VK_F2;
    } else
      return false;
  }

  @Override
  public Object getCellEditorValue() {
    return script;
  }

  @Override
  public boolean stopCellEditing() {
    // Cleared before the superclass notifies listeners, so a focusLost fired while the table
    // removes the field finds table null and does not stop editing a second time.
    table = null;
    super.stopCellEditing();
    script.setTitle(textField.getText());
    return true;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column) {
    this.table = table;
    textField.setFont(table.getFont());
    script = (Script)value;
    textField.setText(script.getTitle());
    return textField;
  }

}
