/*
 * Edits a discrete color mapping as a two-column table of rule strings and colors, with add and
 * remove buttons and a gear button that opens a settings popup. setColorMapping fills the table
 * from a mapping, and getColorMapping builds a new mapping from the rows in table order; both
 * first commit any cell edit that is still open. The settings menu can open
 * DiscreteColorMappingValuesDialog to add rules for values listed by the enumerator given to
 * setValueEnumerator. It can also copy and paste a whole mapping through a static clipboard that
 * every instance of this class shares.
 */
package com.welrania.via.gui.setupdialog.editors.color;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ColorCellEditor;
import com.welrania.utils.swing.tables.ColorCellRenderer;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

public class DiscreteColorMappingEditor extends JPanel implements ActionListener
{
  private static final long serialVersionUID = 1L;

  private static final String ACTION_ADD = "ADD";

  private static final String ACTION_REMOVE = "REMOVE";

  private final JTable table;

  private final JMenu settingsMenu;

  private final JMenuItem attributesMenuItem;

  /**
   * Stays null until setValueEnumerator is called; while it is null, the "Find Attributes…"
   * listener ignores clicks even though the item starts enabled.
   */
  private DiscreteValueEnumerator valueEnumerator = null;

  private final JButton settingsButton;

  /**
   * Static, so a mapping copied in one editor can be pasted in another. copyToClipboard fills it
   * with a new mapping, so it never holds the caller's own object.
   */
  private static DiscreteColorMapping clipboard = null;

  public DiscreteColorMappingEditor(DiscreteColorMapping colorMapping, boolean supportAlpha)
  {
    // Starts with no rows; setColorMapping below sizes the model to the mapping. The subclass
    // makes every cell editable, both the rule text and the color.
    ColorRulesEditorTableModel model = new ColorRulesEditorTableModel(0, 2);
    table = new JTablePlus(model).setSelectAllForEdit(true);
    SwingUtils.enableOutsideClickDeselection(table);
    table.getColumnModel().getColumn(0).setHeaderValue("Rule");

    table.getColumnModel().getColumn(1).setHeaderValue("Color");
    table.getColumnModel().getColumn(1).setCellRenderer(new ColorCellRenderer());
    table.getColumnModel().getColumn(1).setCellEditor(new ColorCellEditor(supportAlpha));

    // Must run after the table and its column renderer and editor exist, because setColorMapping
    // writes through the table. colorMapping must be non-null, since its size() is read.
    setColorMapping(colorMapping);
    JScrollPane scrollPane = new JScrollPane(table);
    SwingUtils.makeRowsDraggable(table);

    settingsMenu = new JMenu("Settings");
    attributesMenuItem = new JMenuItem("Find Attributes…");
    settingsMenu.add(attributesMenuItem);
    attributesMenuItem.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if ((e.getSource() == attributesMenuItem) && (valueEnumerator != null))
        {
          // create the dialog box
          DiscreteColorMappingValuesDialog valueFinder = new DiscreteColorMappingValuesDialog(null, valueEnumerator,
              getColorMapping());
          valueFinder.setLocationRelativeTo(DiscreteColorMappingEditor.this);
          valueFinder.setVisible(true);

          for (String value : valueFinder.getValues())
          {
            // Each chosen value becomes a rule with the same color value -1 that the add button
            // uses. Each one goes before the selected row, or at the end when nothing is selected.
            addColorRule(value, -1);
          }
        }
      }
    });

    settingsMenu.addSeparator();

    JMenuItem copyColors = new JMenuItem(new CopyColorsAction(this));
    settingsMenu.add(copyColors);

    JMenuItem pasteColors = new JMenuItem(new PasteColorsAction(this));
    settingsMenu.add(pasteColors);

    JButton addButton = new JIconButton(DefaultViaIcons.PLUS_16);
    addButton.setActionCommand(ACTION_ADD);
    addButton.setToolTipText("Adds a new color rule before the selected entry, or at the end of the list when no entry is selected");
    addButton.addActionListener(this);
    JButton removeButton = new JIconButton(DefaultViaIcons.MINUS_16);
    removeButton.setActionCommand(ACTION_REMOVE);
    removeButton.setToolTipText("Deletes the currently selected color rule(s)");
    removeButton.addActionListener(this);
    settingsButton = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
    settingsButton.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // The popup opens at offset (-1, 15) from the gear button's origin, so it drops just below
        // the button.
        settingsMenu.getPopupMenu().show(settingsButton, -1, 15);
      }
    });

    GroupLayout groupLayout = new GroupLayout(this);
    groupLayout
        .setHorizontalGroup(groupLayout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
            .addGroup(
                groupLayout
                    .createSequentialGroup()
                    .addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(settingsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
    groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
        groupLayout
            .createSequentialGroup()
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(
                groupLayout
                    .createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(settingsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE)
                    .addGroup(
                        groupLayout
                            .createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                            .addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)))));
    setLayout(groupLayout);
  }

  /**
   * getSelectedRow gives the first selected row, or -1 when nothing is selected, and then the rule
   * is appended. Otherwise insertRow puts the new rule at that index and pushes the old row down.
   * Example: with rows 0 to 3 and row 2 selected, the new rule becomes row 2 and the old row 2
   * becomes row 3.
   */
  private void addColorRule(String rule, int argb)
  {
    int r = table.getSelectedRow();
    DefaultTableModel model = (DefaultTableModel)table.getModel();
    if (r == -1)
    {
      model.addRow(new Object[]
        { rule, ColorUtils.int2color(argb) });
    }
    else
    {
      model.insertRow(r, new Object[]
        { rule, ColorUtils.int2color(argb) });
    }
  }

  /**
   * Stopping the editor first moves a half-typed rule or a picked color into the model; without it
   * that value would be missing from the result. Column 0 is cast to String and column 1 to Color.
   */
  public DiscreteColorMapping getColorMapping()
  {
    if (table.getCellEditor() != null)
    {
      // promt the cell editor to save the current color
      table.getCellEditor().stopCellEditing();
    }

    DiscreteColorMapping mapping = new DiscreteColorMapping();
    int rowCount = table.getRowCount();
    for (int i = 0; i < rowCount; i++)
    {
      String rule = (String)table.getValueAt(i, 0);
      Color c = (Color)table.getValueAt(i, 1);
      mapping.addMapping(rule, ColorUtils.color2int(c));
    }
    return mapping;
  }

  /**
   * Setting the row count to 0 and then to colors.size() drops the old rows and creates empty
   * ones, which the loop fills in getMappings order. The editor is stopped first so that an open
   * edit is not written into the freshly reset rows.
   */
  public void setColorMapping(DiscreteColorMapping colors)
  {
    if (table.getCellEditor() != null)
    {
      // promt the cell editor to save the current color
      table.getCellEditor().stopCellEditing();
    }
    ((DefaultTableModel)table.getModel()).setRowCount(0);
    ((DefaultTableModel)table.getModel()).setRowCount(colors.size());

    int i = 0;
    for (DiscreteColorMapping.Entry e : colors.getMappings())
    {
      table.setValueAt(e.value, i, 0);
      table.setValueAt(ColorUtils.int2color(e.argb), i, 1);
      i++;
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (ACTION_ADD.equals(e.getActionCommand()))
    {
      addColorRule("*", -1);
    }
    else if (ACTION_REMOVE.equals(e.getActionCommand()))
    {
      // Selected indices come back in ascending order. Each removal moves later rows up by one, so
      // shift subtracts the number already removed. Example: with {1, 3} selected, row 1 is
      // removed, and the old row 3 is now at 3 - 1 = 2.
      int[] rows = table.getSelectedRows();
      DefaultTableModel model = (DefaultTableModel)table.getModel();
      int shift = 0;
      for (int r : rows)
      {
        model.removeRow(r - shift);
        shift++;
      }
    }
  }

  public void setValueEnumerator(DiscreteValueEnumerator valueEnumerator)
  {
    this.valueEnumerator = valueEnumerator;
    // The menu item is enabled only while there is an enumerator to list values from.
    attributesMenuItem.setEnabled(this.valueEnumerator != null);
  }

  private static class ColorRulesEditorTableModel extends DefaultTableModel
  {
    private static final long serialVersionUID = 1L;

    ColorRulesEditorTableModel(int rowCount, int columnCount)
    {
      super(rowCount, columnCount);
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
      return true;
    }
  }

  /**
   * Replaces any earlier clipboard content with a new mapping filled from rules.
   */
  static void copyToClipboard(DiscreteColorMapping rules)
  {
    DiscreteColorMapping cb = new DiscreteColorMapping();
    DiscreteColorMapping.copy(rules, cb);
    clipboard = cb;
  }

  /**
   * Does nothing when nothing has been copied yet, so rules is left unchanged. Otherwise the
   * clipboard is copied into rules.
   */
  static void pasteFromClipboard(DiscreteColorMapping rules)
  {
    if (clipboard == null)
    {
      return;
    }

    DiscreteColorMapping.copy(clipboard, rules);
  }

  private static class CopyColorsAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;

    private final DiscreteColorMappingEditor editor;

    CopyColorsAction(DiscreteColorMappingEditor editor)
    {
      super("Copy color settings");
      this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // getColorMapping commits any open edit, so the copy includes it.
      copyToClipboard(editor.getColorMapping());
    }
  }

  private static class PasteColorsAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;

    private final DiscreteColorMappingEditor editor;

    PasteColorsAction(DiscreteColorMappingEditor editor)
    {
      super("Paste color settings");
      this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // With an empty clipboard nothing is loaded, so the rules in the editor stay as they are.
      if (clipboard == null)
      {
        return;
      }
      // The editor's rows are replaced by the pasted rules, not merged with them.
      DiscreteColorMapping colors = new DiscreteColorMapping();
      pasteFromClipboard(colors);
      editor.setColorMapping(colors);
    }
  }

}
