/*
 * Modal dialog for editing a layer's agent groups: their order, visibility, name, id set and
 * discrete color rules. show() loads the groups into a two-column table and the registry's id sets
 * into a combo box, then blocks until OK or Cancel hides the dialog, after which the caller reads
 * getResult(). Selecting a row goes through changeEditor, which points the combo box at that row's
 * wrapper and swaps in the group's color editor card. Pending name and id set edits live in the
 * wrappers and reach the groups only when OK writes them back in table order.
 */
package com.welrania.via.layers.activities;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaResource;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.editors.color.DiscreteColorMappingEditor;
import com.welrania.via.mapping.color.DiscreteColorMapping;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class SetupStylesDialog extends EscapeDialog {
  private static final long serialVersionUID = 1L;
  private final JButton addAGBtn;
  private final JButton removeAGBtn;
  private final JButton renameAGBtn;
  private JTable groupsTable;

  /**
   * Switches the editor panel between cards, one per group, each keyed by the wrapper's fixedName.
   */
  private final CardLayout groupSwitcher = new CardLayout();

  /**
   * Stays null until OK is pressed and is reset to null by Cancel, so a caller can tell an
   * accepted edit from a dismissed one.
   */
  private List<AgentGroup> result = null;
  /**
   * Color editors created so far, keyed by the group they edit; only groups selected at least once
   * have one, and OK copies back only from these.
   */
  private final Map<AgentGroup, DiscreteColorMappingEditor> editorPanels = new HashMap<AgentGroup, DiscreteColorMappingEditor>();
  private JPanel editorPanel;
  private JComboBox idSetChooser;
  /**
   * Lets changeEditor select the exact wrapper instance that was added to the combo box for a
   * group's id set; the null key maps to the match-all entry.
   */
  private final Map<IdSet, IdSetWrapper> idSetWrapperLookup = new HashMap<IdSet, IdSetWrapper>();
  /**
   * Wrapper that the combo box's listener writes the chosen id set into.
   */
  private AgentGroupWrapper selectedGroup = null;
  /**
   * Handed to each color editor when it is created; editors built before setValueEnumerator is
   * called do not get it.
   */
  private DiscreteValueEnumerator valueEnumerator = null;

  /**
   * Create the dialog.
   */
  SetupStylesDialog() {
    setModal(true);
    setIconImages(ViaResource.getWindowIcons());

    setBounds(100, 100, 550, 400);
    {
      JLabel lblAgentGroups = new JLabel("Agent Groups");

      JScrollPane scrollPane = new JScrollPane();

      JButton btnOk = new JButton("OK");

      JButton btnCancel = new JButton("Cancel");

      addAGBtn = new JIconButton(DefaultViaIcons.PLUS_16);

      removeAGBtn = new JIconButton(DefaultViaIcons.MINUS_16);

      renameAGBtn = new JIconButton(ViaResource.getIcon("images/rename_small.png"));

      editorPanel = new JPanel();

      JLabel lblDisplayAgentsWith = new JLabel("Display Agents with Ids:");

      idSetChooser = new JComboBox<>();
      GroupLayout groupLayout = new GroupLayout(getContentPane());
      // The left column holds the groups table at 142 pixels wide, with the add, remove and rename
      // buttons below it; the right column stacks the id set label, combo box and editor panel,
      // and the stretchable gap pushes Cancel and OK to the right edge.
      groupLayout.setHorizontalGroup(
          groupLayout.createParallelGroup(Alignment.LEADING)
              .addGroup(groupLayout.createSequentialGroup()
                  .addContainerGap()
                  .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                      .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                          .addComponent(addAGBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                          .addPreferredGap(ComponentPlacement.RELATED)
                          .addComponent(removeAGBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                          .addPreferredGap(ComponentPlacement.RELATED)
                          .addComponent(renameAGBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                          .addPreferredGap(ComponentPlacement.RELATED, 211, Short.MAX_VALUE)
                          .addComponent(btnCancel)
                          .addPreferredGap(ComponentPlacement.RELATED)
                          .addComponent(btnOk))
                      .addGroup(groupLayout.createSequentialGroup()
                          .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
                          .addPreferredGap(ComponentPlacement.RELATED)
                          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                              .addComponent(editorPanel, GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE)
                              .addComponent(lblDisplayAgentsWith)
                              .addComponent(idSetChooser, 0, 290, Short.MAX_VALUE)))
                      .addComponent(lblAgentGroups))
                  .addContainerGap()));
      groupLayout.setVerticalGroup(
          groupLayout.createParallelGroup(Alignment.LEADING)
              .addGroup(groupLayout.createSequentialGroup()
                  .addContainerGap()
                  .addComponent(lblAgentGroups)
                  .addPreferredGap(ComponentPlacement.RELATED)
                  .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                      .addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
                          .addComponent(lblDisplayAgentsWith)
                          .addPreferredGap(ComponentPlacement.RELATED)
                          .addComponent(idSetChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                          .addPreferredGap(ComponentPlacement.RELATED)
                          .addComponent(editorPanel, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE))
                      .addComponent(scrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))
                  .addPreferredGap(ComponentPlacement.RELATED)
                  .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                      .addComponent(btnOk)
                      .addComponent(btnCancel)
                      .addComponent(addAGBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                      .addComponent(removeAGBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                      .addComponent(renameAGBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                  .addContainerGap()));

      // Column 0 holds the Show flag as a Boolean, so JTable renders and edits it as a check box;
      // column 1 holds the AgentGroupWrapper, shown through its toString and changed only through
      // the rename button.
      groupsTable = new JTable(new DefaultTableModel(0, 2) {
        private static final long serialVersionUID = 1L;

        @Override
        public Class<?> getColumnClass(int columnIndex) {
          if (columnIndex == 0) {
            return Boolean.class;
          } else {
            return Object.class;
          }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
          return column == 0;
        }

        @Override
        public String getColumnName(int column) {
          if (column == 0) {
            return "Show";
          } else {
            return "Name";
          }
        }
      });
      // OK collects groups in row order, so any reordering of rows here carries into the result.
      SwingUtils.makeRowsDraggable(groupsTable);
      groupsTable.setShowVerticalLines(false);
      groupsTable.setShowGrid(false);
      groupsTable.setShowHorizontalLines(false);
      groupsTable.setIntercellSpacing(new Dimension(0, 0));
      groupsTable.getTableHeader().setReorderingAllowed(false);
      groupsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      groupsTable.setFillsViewportHeight(true);
      // Fixes the Show column at 45 pixels so the name column takes the remaining width.
      groupsTable.getColumnModel().getColumn(0).setMinWidth(45);
      groupsTable.getColumnModel().getColumn(0).setMaxWidth(45);

      groupsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
          // Ignores intermediate events while a selection is still changing and acts only on the
          // final one.
          if (e.getValueIsAdjusting()) {
            return;
          }

          int idx = groupsTable.getSelectedRow();
          int size = groupsTable.getRowCount();
          // Delete needs a selection and at least two rows, so the last group can never be
          // removed: with 3 rows and row 1 selected it is enabled, with 1 row it is not.
          removeAGBtn.setEnabled(size > 1 & idx >= 0);
          renameAGBtn.setEnabled(idx >= 0);

          if (idx != -1) {
            // single selection is assumed here
            // show the editor of the selected group
            AgentGroupWrapper group = (AgentGroupWrapper) groupsTable.getValueAt(idx, 1);
            if (group != null) {
              changeEditor(group);
            }

          }
        }

      });
      scrollPane.setViewportView(groupsTable);

      editorPanel.setLayout(groupSwitcher);

      getContentPane().setLayout(groupLayout);
      getRootPane().setDefaultButton(btnOk);
      setCancelButton(btnCancel);

      btnOk.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Rebuilds the result in row order, copying each wrapper's pending name and id set and
          // the row's Show flag into its group.
          List<AgentGroup> tmp = new ArrayList<AgentGroup>();
          int n = groupsTable.getRowCount();
          for (int i = 0; i < n; i++) {
            AgentGroupWrapper wrapper = (AgentGroupWrapper) groupsTable.getValueAt(i, 1);
            wrapper.group.setName(wrapper.name);
            wrapper.group.setIdSet(wrapper.idSet);
            wrapper.group.setActive((Boolean) groupsTable.getValueAt(i, 0));
            tmp.add(wrapper.group);

            // Only groups whose editor was opened have color edits to copy; this loop leaves the
            // other groups' color rules alone.
            DiscreteColorMappingEditor ed = editorPanels.get(wrapper.group);
            if (ed != null) {
              DiscreteColorMapping.copy(ed.getColorMapping(), wrapper.group.getColorRules());
            }

          }

          // Set before hiding, because hiding ends the blocked setVisible call in show() and the
          // caller then reads getResult().
          result = tmp;
          SetupStylesDialog.this.setVisible(false);

          // Dropping the editors makes the next show() build fresh ones from the groups' current
          // color rules.
          editorPanels.clear();
        }
      });
      btnCancel.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Pending names, id sets, row order and Show flags were never written to the groups, so
          // they are discarded here.
          result = null;
          SetupStylesDialog.this.setVisible(false);

          editorPanels.clear();
        }
      });

      setupComponents();
    }
  }

  public void setValueEnumerator(DiscreteValueEnumerator valueEnumerator) {
    this.valueEnumerator = valueEnumerator;
  }

  public void show(ActivitiesLayerImpl layer) {
    // Drops the previous session's editor cards; the table and combo box are refilled from the
    // layer on every call.
    editorPanel.removeAll();
    DefaultTableModel tm = (DefaultTableModel) groupsTable.getModel();
    tm.setRowCount(0);

    for (AgentGroup ag : layer.agentGroups) {
      // Each row gets a new wrapper and therefore a new card key, which cannot clash with cards
      // from an earlier session.
      tm.addRow(new Object[] { ag.isActive(), new AgentGroupWrapper(ag) });
    }

    Collection<? extends IdSet> idSets = layer.getModel().registry().findAll(IdSet.class);

    idSetChooser.removeAllItems();
    for (IdSet idSet : idSets) {
      IdSetWrapper wrapper = new IdSetWrapper(idSet);
      idSetChooser.addItem(wrapper);
      idSetWrapperLookup.put(idSet, wrapper);
    }

    // null value possible
    IdSetWrapper nullWrapper = new IdSetWrapper(null);
    // Added last, so it is the final entry in the list; choosing it sets the group's id set to
    // null.
    idSetChooser.addItem(nullWrapper);
    idSetWrapperLookup.put(null, nullWrapper);

    // Selecting row 0 fires the selection listener, which opens the first group's editor; the
    // combo box and lookup must be filled before this point because changeEditor selects from
    // them.
    groupsTable.getSelectionModel().setSelectionInterval(0, 0);
    // Blocks here, since the dialog is modal, until OK or Cancel hides it.
    this.setVisible(true);

  }

  public List<AgentGroup> getResult() {
    return result;
  }

  /**
   * Wires the add, remove, rename and id set controls; the constructor calls it once.
   */
  private void setupComponents() {
    // add new Agent Group button clicked
    addAGBtn.setToolTipText("Add a new Agent Group");
    addAGBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // A null reply means the prompt was cancelled, so nothing is added; an empty name is
        // accepted as given.
        String name = JOptionPane.showInputDialog("Name of new Agent Group");
        if (name != null) {
          AgentGroup newGroup = new AgentGroup(name, null);
          // New groups start with the layer's default colors, are inserted at the top as visible,
          // and are then selected so their editor opens at once.
          ActivitiesLayerImpl.setDefaultColors(newGroup.getColorRules());
          ((DefaultTableModel) groupsTable.getModel()).insertRow(0,
              new Object[] { Boolean.TRUE, new AgentGroupWrapper(newGroup) });
          groupsTable.getSelectionModel().setSelectionInterval(0, 0);
        }
      }
    });

    removeAGBtn.setToolTipText("Delete the selected Agent Group");
    removeAGBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Keeps at least one group, matching the rule the selection listener uses to enable this
        // button.
        if (groupsTable.getRowCount() > 1) {
          int idx = groupsTable.getSelectedRow();
          if (idx >= 0) {
            ((DefaultTableModel) groupsTable.getModel()).removeRow(idx);
            // Selects the row that moved into the removed slot, or the new last row when the last
            // one was removed: with 3 rows, removing row 2 selects row 1, and removing row 0
            // selects the former row 1, now at index 0.
            if (idx < groupsTable.getRowCount()) {
              groupsTable.getSelectionModel().setSelectionInterval(idx, idx);
            } else {
              idx = groupsTable.getRowCount() - 1;
              groupsTable.getSelectionModel().setSelectionInterval(idx, idx);
            }
          }
        }
      }
    });

    renameAGBtn.setToolTipText("Rename the selected Agent Group");
    renameAGBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int idx = groupsTable.getSelectedRow();
        if (idx >= 0) {
          AgentGroupWrapper wrapper = (AgentGroupWrapper) groupsTable.getValueAt(idx, 1);
          String name = wrapper.name;
          // Only the wrapper's pending name changes, and the group itself is renamed only on OK; a
          // null reply means the prompt was cancelled.
          String newName = JOptionPane.showInputDialog("Renaming Agent Group", name);
          if (newName != null) {
            wrapper.name = newName;
          }
        }
      }
    });

    idSetChooser.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {

        // Writes the chosen id set into the selected wrapper, storing null for the match-all
        // entry; a null selection changes nothing.
        IdSetWrapper wrappedIdSet = (IdSetWrapper) idSetChooser.getSelectedItem();
        if (selectedGroup != null && wrappedIdSet != null) {
          selectedGroup.idSet = wrappedIdSet.idSet;
        }
      }
    });

  }

  /**
   * A group's editor is created the first time the group is selected and then reused. Cards are
   * keyed by fixedName, which is distinct for every wrapper even when names are equal.
   */
  private void changeEditor(AgentGroupWrapper group) {
    // Assigned before the combo selection changes below, because that change can fire the combo's
    // listener, which writes into selectedGroup; if it were assigned afterwards, the previous
    // group would take this group's id set.
    selectedGroup = group;

    // selectedGroup is already null here, so resetting the combo to index 0 writes into no group.
    if (group == null) {
      idSetChooser.setEnabled(false);
      editorPanel.setVisible(false);
      idSetChooser.setSelectedIndex(0);

    } else {

      // Selects the wrapper instance stored for this id set; an id set missing from the lookup
      // yields null, which clears the selection.
      idSetChooser.setSelectedItem(idSetWrapperLookup.get(group.idSet));
      idSetChooser.setEnabled(true);

      editorPanel.setVisible(true);

      DiscreteColorMappingEditor editor = editorPanels.get(group.group);

      // On the first selection of this group, builds its editor on the group's color rules and
      // registers it as a card under fixedName.
      if (editor == null) {

        editor = new DiscreteColorMappingEditor(group.group.getColorRules(), true);
        if (valueEnumerator != null) {
          editor.setValueEnumerator(valueEnumerator);
        }

        editorPanels.put(group.group, editor);
        editorPanel.add(editor, group.fixedName);
      }
      groupSwitcher.show(editorPanel, group.fixedName);
    }

  }

  /**
   * Combo box entry that shows an id set by its name; a null id set gets the fixed match-all
   * label.
   */
  private static class IdSetWrapper {
    final IdSet idSet;
    final String name;

    IdSetWrapper(IdSet idSet) {
      this.idSet = idSet;
      if (this.idSet == null) {
        name = "- matching all -";
      } else {
        name = this.idSet.getName();
      }
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Holds a table row's group together with its pending name and id set, which OK writes back to
   * the group; toString supplies the text of the name column.
   */
  private static class AgentGroupWrapper {
    final AgentGroup group;
    String name;
    /**
     * Shared by all wrappers and never reset, so each wrapper built in this run gets a distinct
     * number.
     */
    private static int nextCardId = 0;
    // card key of the group's editor, stays the same when the group is renamed
    final String fixedName;
    IdSet idSet;

    AgentGroupWrapper(AgentGroup group) {
      this.group = group;
      this.name = group.getName();
      this.idSet = group.getIdSet();
      // For a group named Walkers built while the counter is 3, the key is Walkers#3 and the
      // counter moves on to 4.
      this.fixedName = this.name + "#" + (nextCardId++);
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
