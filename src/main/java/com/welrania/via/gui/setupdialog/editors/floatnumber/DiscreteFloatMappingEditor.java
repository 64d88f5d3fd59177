/*
 * Edits a DiscreteFloatMapping as a two-column table in which each row holds a rule string and a
 * float value. setFloatMapping loads a mapping's entries into the table model. The user changes
 * the rows with the add and remove buttons or by dragging them, and getFloatMapping builds a new
 * mapping from the rows in their current order. A gear button opens a popup with three actions.
 * One runs DiscreteFloatMappingValuesDialog to collect values from the enumerator. The other two
 * copy and paste the mapping through a static clipboard that all editor instances share. Both
 * getFloatMapping and setFloatMapping end any open cell edit before they touch the rows.
 */
package com.welrania.via.gui.setupdialog.editors.floatnumber;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiscreteFloatMappingEditor extends JPanel implements ActionListener {
  private static final Logger log = LogManager.getLogger(DiscreteFloatMappingEditor.class);
  private static final long serialVersionUID = 1L;
  private static final String ACTION_ADD = "ADD";
  private static final String ACTION_REMOVE = "REMOVE";

  private final JTable table;
  private JButton addButton;
  private JButton removeButton;
  private final JMenu settingsMenu;
  private final JMenuItem attributesMenuItem;
  /**
   * Stays null until setValueEnumerator is called, and while it is null the Find Attributes item
   * does nothing when chosen.
   */
  private DiscreteValueEnumerator valueEnumerator = null;

  private final JButton settingsButton;

  /**
   * Column 0 reports String and column 1 reports Float, so JTable picks its number editor for
   * values and its text editor for rules.
   */
  private static class ColorRulesEditorTableModel extends DefaultTableModel {
    private static final long serialVersionUID = 1L;

    public ColorRulesEditorTableModel(int rowCount, int columnCount) {
      super(rowCount, columnCount);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      if (columnIndex == 0)
        return String.class;

      if (columnIndex == 1)
        return Float.class;

      return super.getColumnClass(columnIndex);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      // allow editing always:
      return true;
    }
  }

  DiscreteFloatMappingEditor(DiscreteFloatMapping floatMapping) {
    // Starts with zero rows and two columns, and setFloatMapping fills the rows further down.
    ColorRulesEditorTableModel model = new ColorRulesEditorTableModel(0, 2);

    table = new JTablePlus(model).setSelectAllForEdit(true);
    SwingUtils.enableOutsideClickDeselection(table);
    table.getColumnModel().getColumn(0).setHeaderValue("Rule");
    table.getColumnModel().getColumn(1).setHeaderValue("Value");

    table.getColumnModel().getColumn(1).setCellRenderer(new DecimalFormatRenderer());

    // Runs only once the table exists, because setFloatMapping reads and resizes the table's
    // model.
    setFloatMapping(floatMapping);

    JScrollPane scrollPane = new JScrollPane(table);

    SwingUtils.makeRowsDraggable(table);

    settingsMenu = new JMenu("Settings");

    attributesMenuItem = new JMenuItem("Find Attributes\u2026");
    settingsMenu.add(attributesMenuItem);

    attributesMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if ((e.getSource() == attributesMenuItem) && (valueEnumerator != null)) {
          // The dialog is created modal, so setVisible(true) blocks until Add or Cancel is
          // pressed. getValues then returns the checked values, or an empty list after Cancel, and
          // each one is added with value 0.
          DiscreteFloatMappingValuesDialog valueFinder = new DiscreteFloatMappingValuesDialog(null, valueEnumerator);
          valueFinder.setLocationRelativeTo(DiscreteFloatMappingEditor.this);
          valueFinder.setVisible(true);
          for (String value : valueFinder.getValues()) {
            addMapping(value, 0.f);
          }
        }
      }
    });
    settingsMenu.addSeparator();

    JMenuItem copyColors = new JMenuItem(new CopyMappingAction(this));
    settingsMenu.add(copyColors);
    JMenuItem pasteColors = new JMenuItem(new PasteMappingAction(this));
    settingsMenu.add(pasteColors);

    addButton = new JIconButton(DefaultViaIcons.PLUS_16);
    addButton.setActionCommand(ACTION_ADD);
    addButton.setToolTipText("Adds a new color rule before the selected entry, or at the end of the list when no entry is selected");
    addButton.addActionListener(this);

    removeButton = new JIconButton(DefaultViaIcons.MINUS_16);
    removeButton.setActionCommand(ACTION_REMOVE);
    removeButton.setToolTipText("Deletes the currently selected color rule(s)");
    removeButton.addActionListener(this);

    settingsButton = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
    settingsButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        settingsMenu.getPopupMenu().show(settingsButton, -1, 15);
      }
    });

    GroupLayout groupLayout = new GroupLayout(this);
    groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
        .addGroup(groupLayout.createSequentialGroup()
            .addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED).addComponent(removeButton, GroupLayout.PREFERRED_SIZE,
                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED).addComponent(settingsButton, GroupLayout.PREFERRED_SIZE,
                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
    groupLayout
        .setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(settingsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE)
                    .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)
                        .addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)))));
    setLayout(groupLayout);
  }

  /**
   * Inserts before the lowest selected row, or appends when getSelectedRow returns -1 because
   * nothing is selected. For example, with rows 0 to 3 and row 2 selected, the new row becomes row
   * 2 and the old row 2 moves to row 3.
   */
  public void addMapping(String rule, float value) {
    int r = table.getSelectedRow();
    DefaultTableModel model = (DefaultTableModel) table.getModel();
    if (r == -1) {
      model.addRow(new Object[] { rule, Float.valueOf(value) });
    } else {
      model.insertRow(r, new Object[] { rule, Float.valueOf(value) });
    }
  }

  /**
   * Returns the float mapping currently displayed.
   *
   * @return the float mapping currently represented by this editor
   */
  DiscreteFloatMapping getFloatMapping() {
    // Commits a value the user is still typing into the model, so it is included instead of being
    // lost.
    if (table.getCellEditor() != null) {
      table.getCellEditor().stopCellEditing();
    }
    // Builds a new mapping on every call, so the caller gets a separate object holding what the
    // table shows right now.
    DiscreteFloatMapping mapping = new DiscreteFloatMapping();

    int rowCount = table.getRowCount();
    for (int i = 0; i < rowCount; ++i) {
      String rule = (String) table.getValueAt(i, 0);
      Object val = table.getValueAt(i, 1);
      // Keeps NaN when the cell is null or cannot be parsed, and the row is still added with that
      // NaN value.
      float v = Float.NaN;

      // The number editor normally stores a Float. Other numeric types go through DoubleUtils, and
      // text such as "2.5" is parsed as a double and narrowed to 2.5f. A parse failure is only
      // logged.
      if (val instanceof Float) {
        v = (Float) val;
      } else if (DoubleUtils.isDoubleCompatible(val)) {
        v = (float) DoubleUtils.asDouble(val);
      } else if (val instanceof String) {
        try {
          v = (float) Double.parseDouble((String) val);
        } catch (NumberFormatException e) {
          log.error("Could not parse " + val);
        }
      }

      // Rows are passed from top to bottom, so the order on screen, including rows moved by
      // dragging, is the order given to the mapping.
      mapping.addMapping(rule, v);
    }

    return mapping;
  }

  /**
   * Sets the float mapping this editor represents.
   *
   * @param floats the float mapping this editor should represent
   */
  void setFloatMapping(DiscreteFloatMapping floats) {
    // Ends any open edit first, so its pending value is not written into one of the rows about to
    // be replaced.
    if (table.getCellEditor() != null) {
      table.getCellEditor().stopCellEditing();
    }
    ((DefaultTableModel) table.getModel()).setRowCount(0); // clears existing rows
    ((DefaultTableModel) table.getModel()).setRowCount(floats.size());
    int i = 0;
    for (DiscreteFloatMapping.Entry e : floats.getMappings()) {
      table.setValueAt(e.key, i, 0);
      table.setValueAt(e.value, i, 1);
      ++i;
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (ACTION_ADD.equals(e.getActionCommand())) {
      // A new rule starts as "*" with value 0 and goes in the same place addMapping would put it.
      addMapping("*", 0.f);
    } else if (ACTION_REMOVE.equals(e.getActionCommand())) {
      // getSelectedRows returns indices in ascending order, and each removal moves later rows up
      // by one, so shift subtracts the number already removed. With rows {1, 3} selected, row 1 is
      // removed first, and the old row 3 is now at index 2 = 3 - 1.
      final int[] rows = table.getSelectedRows();
      final DefaultTableModel model = (DefaultTableModel) table.getModel();
      int shift = 0;
      for (int r : rows) {
        model.removeRow(r - shift);
        ++shift;
      }
    }
  }

  public void setValueEnumerator(DiscreteValueEnumerator valueEnumerator) {
    this.valueEnumerator = valueEnumerator;

    // The item's enabled state follows whether an enumerator is present.
    attributesMenuItem.setEnabled(this.valueEnumerator != null);
  }

  /**
   * Static, so it is shared by every editor instance and a mapping copied in one editor can be
   * pasted in another. It stays null until the first copy.
   */
  private static DiscreteFloatMapping clipboard = null;


  /**
   * Keeps its own DiscreteFloatMapping filled from rules instead of holding on to the caller's
   * object.
   */
  public static void copyToClipboard(DiscreteFloatMapping rules) {
    DiscreteFloatMapping cb = new DiscreteFloatMapping();
    DiscreteFloatMapping.copy(rules, cb);
    clipboard = cb;
  }


  /**
   * Does nothing if nothing has been copied yet, and otherwise fills rules from the clipboard.
   */
  public static void pasteFromClipboard(DiscreteFloatMapping rules) {
    if (clipboard == null) {
      return;
    }
    DiscreteFloatMapping.copy(clipboard, rules);
  }


  private static class CopyMappingAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private final DiscreteFloatMappingEditor editor;

    public CopyMappingAction(DiscreteFloatMappingEditor editor) {
      super("Copy mapping settings");
      this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // getFloatMapping commits any open edit, so the copy includes a value the user is still
      // typing.
      copyToClipboard(editor.getFloatMapping());
    }
  }

  private static class PasteMappingAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private final DiscreteFloatMappingEditor editor;

    public PasteMappingAction(DiscreteFloatMappingEditor editor) {
      super("Paste mapping settings");
      this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // With an empty clipboard nothing is pasted, so the editor's rows stay as they are.
      if (clipboard == null) {
        return;
      }
      // Pastes into a new mapping and then replaces every row of the editor with it, so the
      // existing rows are discarded rather than merged.
      DiscreteFloatMapping colors = new DiscreteFloatMapping();
      pasteFromClipboard(colors);
      editor.setFloatMapping(colors);
    }
  }

}
