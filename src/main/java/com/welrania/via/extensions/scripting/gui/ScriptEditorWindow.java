/*
 * Shows a window with a two-column table of scripts on the left and one editor per script on the
 * right, stacked in a CardLayout whose card names are the scripts' uuids. The add controls and the
 * remove buttons call scripting instead of touching the table, and the table and cards change when
 * ScriptsListener receives a list-change event and calls addScript or removeScript. For each
 * script, addScript creates one table row, one editorComponents entry and one card, and
 * removeScript takes all three away again. Selecting a row shows that script's card, and
 * getScripts copies editor text back into the Script objects.
 */
package com.welrania.via.extensions.scripting.gui;

import com.welrania.utils.swing.JSplitIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.IconButtonEditor;
import com.welrania.utils.swing.tables.IconButtonRenderer;
import com.welrania.via.Via;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.scripting.Script;
import com.welrania.via.extensions.scripting.Scripting;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.scripting.ScriptingLanguage;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Script Editor Window contains the scripts and their editors
 */
public class ScriptEditorWindow extends JFrame {
  private static final long serialVersionUID = 1L;

  static final Logger log = LogManager.getLogger(ScriptEditorWindow.class);

  private final ViaModel model;
  private final Scripting scripting;

  /** List of scripts */
  private final DefaultTableModel tableModel;
  private final JTable scriptsTable;

  /**
   * Holds the editor for each script in the table, looked up with the Script as the key, and each
   * editor is also the card named by that script's uuid.
   */
  private final Map<Script, ScriptEditorComponent> editorComponents = new HashMap<>();
  private final CardLayout cards;
  private JPanel editorsPanel;
  private JButton btnShowExamples;

  /**
   * Created on the first Show Examples click and reused by every later click.
   */
  private ScriptExamplesWindow examples = null;
  private JSplitIconButton btnAdd;
  /**
   * The language the plain click on btnAdd creates; the constructor sets it to JavaScript and each
   * menu item sets it to its own language.
   */
  private ScriptingLanguage lastNew;
  /**
   * Shown as the "info" card whenever the table has no rows.
   */
  private JLabel infoLabel = new JLabel("Add a new Script using the '+' button.");

  /** Count how many untitled scripts we have. Used for providing a name for the new ones */
  private int untitledCounter = 1;


  /**
   * Create the Script Editor Window
   * @param model
   * @param scripting
   */
  public ScriptEditorWindow(ViaModel model, Scripting scripting) {
    this.model = model;
    this.scripting = scripting;
    setTitle("Script Editor");
    // Window icons are set on every platform except macOS.
    if (!Via.IS_MACOS) {
      setIconImages(ViaResource.getWindowIcons());
    }
    SwingUtils.addCloseMenu(this, false);

    JSplitPane mainSplitPane = new JSplitPane();
    mainSplitPane.setDividerSize(7);
    mainSplitPane.setContinuousLayout(true);
    mainSplitPane.setBorder(null);
    mainSplitPane.setResizeWeight(0.5);

    JPanel toolbarPanel = new JPanel();
    GroupLayout groupLayout = new GroupLayout(getContentPane());
    groupLayout.setHorizontalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
        .addComponent(toolbarPanel, GroupLayout.DEFAULT_SIZE, 863, Short.MAX_VALUE)
        .addComponent(mainSplitPane, GroupLayout.DEFAULT_SIZE, 863, Short.MAX_VALUE)
    );
    groupLayout.setVerticalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
          .addComponent(toolbarPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(mainSplitPane, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE))
    );

    btnShowExamples = new JButton("Show Examples");

    // This menu is the drop-down of the split add button; each item adds a script and also makes
    // its language the one the plain button uses afterwards.
    JMenu addMenu = new JMenu();
    JMenuItem addJS = new JMenuItem("New JavaScript Editor");
    addJS.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The script goes to scripting, not to addScript, so its row appears only once
        // ScriptsListener gets the event.
        scripting.addScript(new Script(ScriptingLanguage.JavaScript, getUntitledScriptName(), "// paste your script here\n"));
        setLastNew(ScriptingLanguage.JavaScript);
      }
    });
    JMenuItem addPy = new JMenuItem("New Jython Editor");
    addPy.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        scripting.addScript(new Script(ScriptingLanguage.Jython, getUntitledScriptName(), "# paste your script here\n"));
        setLastNew(ScriptingLanguage.Jython);
      }
    });
    addMenu.add(addJS);
    addMenu.add(addPy);

    btnAdd = new JSplitIconButton(DefaultViaIcons.PLUS_16, addMenu);
    // Must run after btnAdd is created, because setLastNew sets the button's tooltip.
    setLastNew(ScriptingLanguage.JavaScript);

    GroupLayout gl_toolbarPanel = new GroupLayout(toolbarPanel);
    gl_toolbarPanel.setHorizontalGroup(
      gl_toolbarPanel.createParallelGroup(Alignment.TRAILING)
        .addGroup(gl_toolbarPanel.createSequentialGroup()
          .addContainerGap()
          .addComponent(btnAdd, 40, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
          .addPreferredGap(ComponentPlacement.RELATED, 635, Short.MAX_VALUE)
          .addComponent(btnShowExamples)
          .addContainerGap()
        )
    );
    gl_toolbarPanel.setVerticalGroup(
      gl_toolbarPanel.createParallelGroup(Alignment.LEADING)
        .addGroup(gl_toolbarPanel.createSequentialGroup()
          .addContainerGap()
          .addGroup(gl_toolbarPanel.createParallelGroup(Alignment.BASELINE)
            .addComponent(btnShowExamples)
            .addComponent(btnAdd)
          )
          .addContainerGap()
        )
    );
    toolbarPanel.setLayout(gl_toolbarPanel);

    JPanel scriptlistPanel = new JPanel();
    mainSplitPane.setLeftComponent(scriptlistPanel);

    JScrollPane scriptlistScrollPane = new JScrollPane();
    GroupLayout gl_scriptlistPanel = new GroupLayout(scriptlistPanel);
    gl_scriptlistPanel.setHorizontalGroup(
      gl_scriptlistPanel.createParallelGroup(Alignment.LEADING)
        .addComponent(scriptlistScrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
    );
    gl_scriptlistPanel.setVerticalGroup(
      gl_scriptlistPanel.createParallelGroup(Alignment.TRAILING)
        .addComponent(scriptlistScrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 489, Short.MAX_VALUE)
    );


    // Column 0 holds the Script itself and column 1 its RemoveAction; these column classes select
    // the editors and renderers registered in setupComponents, and both columns are editable so
    // the cell editors receive clicks.
    tableModel = new CustomTableModel(0, 2)
        .columnClasses(new Class[]{Script.class, Action.class})
        .editableColumns(new boolean[]{true, true});

    scriptsTable = new JTable(tableModel);
    scriptsTable.setRowMargin(0);
    scriptsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    scriptsTable.setShowGrid(false);
    scriptsTable.setShowHorizontalLines(false);
    scriptsTable.setShowVerticalLines(false);
    scriptsTable.setIntercellSpacing(new Dimension(0, 0));
    scriptsTable.setFillsViewportHeight(true);
    scriptlistScrollPane.setViewportView(scriptsTable);

    scriptlistPanel.setLayout(gl_scriptlistPanel);

    editorsPanel = new JPanel();
    mainSplitPane.setRightComponent(editorsPanel);

    cards = new CardLayout(0, 0);
    editorsPanel.setLayout(cards);
    // Added before any script card, so it is the card CardLayout shows first.
    editorsPanel.add(infoLabel, "info");
    mainSplitPane.setDividerLocation(200);
    getContentPane().setLayout(groupLayout);

    // Runs last because it needs the table, cards and buttons built above; it also loads the
    // scripts scripting already holds.
    setupComponents();
  }


  /**
   * Setup component event handlers
   */
  private void setupComponents() {
    SwingUtils.hideSelectionCellBorder(scriptsTable);
    // Row height becomes 1.5 times the default, e.g. 16 becomes 24, with the fraction truncated.
    scriptsTable.setRowHeight((int) (scriptsTable.getRowHeight() * 1.5));
    scriptsTable.setDefaultEditor(Script.class, new ScriptCellEditor());
    scriptsTable.setDefaultRenderer(Script.class, new ScriptCellRenderer());
    Icon closeIcon = ViaResource.getIcon("images/close_12.png");
    scriptsTable.setDefaultEditor(Action.class, new IconButtonEditor(closeIcon));
    scriptsTable.setDefaultRenderer(Action.class, new IconButtonRenderer(closeIcon));
    // Column 1 is pinned at 18 pixels, just wide enough for the close icon.
    scriptsTable.getColumnModel().getColumn(1).setWidth(18);
    scriptsTable.getColumnModel().getColumn(1).setPreferredWidth(18);
    scriptsTable.getColumnModel().getColumn(1).setMaxWidth(18);
    scriptsTable.getColumnModel().getColumn(1).setResizable(false);
    scriptsTable.setTableHeader(null);

    // activate editor when selection changes
    scriptsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

      // The row whose card was last shown, so reselecting it neither switches cards nor refocuses;
      // -1 means none.
      private int lastRow = -1;

      @Override
      public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) return; // wait until done
        int row = scriptsTable.getSelectedRow();
        if (row >= 0) {
          if (row != lastRow) {
            // Guards against a selection index beyond the model's rows.
            if (row < tableModel.getRowCount()) {
              Script script = (Script) tableModel.getValueAt(row, 0);
              cards.show(editorsPanel, script.uuid);
              // Assumes every script in the table has a map entry, which addScript ensures.
              editorComponents.get(script).focusEditor();
              lastRow = row;
            }
          }
        }
        // With no rows left, the placeholder card is shown and lastRow is reset, so the next
        // selection is always treated as new.
        if (tableModel.getRowCount() == 0) {
          cards.show(editorsPanel, "info");
          lastRow = -1;
        }
      }
    });

    btnShowExamples.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Script script = getCurrentScript();
        if (examples == null) {
          // Uses the selected script's language, or JavaScript when nothing is selected; the
          // window is built once, and later clicks pass the current language to showExamples.
          examples = new ScriptExamplesWindow(ScriptEditorWindow.this, model, script == null ? ScriptingLanguage.JavaScript : script.language);
          examples.pack();
        }
        examples.showExamples(script == null ? ScriptingLanguage.JavaScript : script.language);
        examples.setVisible(true);
        examples.toFront();
      }
    });

    btnAdd.setPreferredSize(new Dimension(40, 24));
    btnAdd.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Unlike the menu items, the plain click reuses lastNew and does not change it.
        switch (lastNew) {
          case JavaScript:
            scripting.addScript(new Script(ScriptingLanguage.JavaScript, getUntitledScriptName(), "// paste your script here\n"));
            break;
          case Jython:
            scripting.addScript(new Script(ScriptingLanguage.Jython, getUntitledScriptName(), "# paste your script here\n"));
            break;
        }
      }
    });

    // listen to list changes
    scripting.addListener(new ScriptsListener());
    // Existing scripts are loaded after the listener is registered; each addScript selects its new
    // row, so the last script ends up shown.
    List<Script> scripts = scripting.getAllScripts();
    for (Script script : scripts) {
      addScript(script);
    }
  } // setupComponents()


  /**
   * Stores the language and sets the tooltip for JavaScript and Jython; any other language keeps
   * the previous tooltip.
   */
  private void setLastNew(ScriptingLanguage language) {
    lastNew = language;
    switch (language) {
      case JavaScript:
        btnAdd.setToolTipText("Create a new JavaScript editor");
        break;
      case Jython:
        btnAdd.setToolTipText("Create a new Jython editor");
        break;
    }
  }


  /**
   * untitledCounter starts at 1 and is incremented before use, so the names run "untitled script
   * 2", "untitled script 3", and so on; removing a script never lowers the counter.
   */
  private String getUntitledScriptName() {
    String base = "untitled script";
    untitledCounter++;
    return base + " " + untitledCounter;
  }


  /**
   * Add a script to the list
   * @param script
   */
  public void addScript(Script script) {
    // Adding the same Script twice would replace its map entry but still add a second row.
    ScriptEditorPanel component = new ScriptEditorPanel(model, script);
    editorComponents.put(script, component);
    editorsPanel.add(component, script.uuid);
    tableModel.addRow(new Object[]{script, new RemoveAction(script)});
    int row = tableModel.getRowCount() - 1;
    // Selecting the new row fires the selection listener, which shows this script's card and
    // focuses its editor.
    scriptsTable.getSelectionModel().setSelectionInterval(row, row);
  } // addScript


  /**
   * Get the currently selected script. null if none
   */
  Script getCurrentScript() {
    // With no row sorter, the selected view row is also the model row.
    int row = scriptsTable.getSelectedRow();
    if (row >= 0) {
      return (Script) scriptsTable.getValueAt(row, 0);
    }
    return null;
  }


  /**
   * Get all scripts with names and the current content of their editors
   * @return the scripts in list order
   */
  public Collection<Script> getScripts() {
    List<Script> scripts = new ArrayList<>();
    int rows = scriptsTable.getRowCount();
    for (int i=0; i<rows; i++) {
      Script script = (Script) scriptsTable.getValueAt(i, 0);
      ScriptEditorComponent component = editorComponents.get(script);
      // Overwrites each Script's script field in place with the editor's current text before
      // returning it.
      script.script = component.getScriptCode();
      scripts.add(script);
    }
    return scripts;
  } // getScripts


  /**
   * Remove the script from the list and the screen
   * @param script
   */
  public void removeScript(Script script) {
    // Compares by identity and stops at the first matching row.
    int rows = scriptsTable.getRowCount();
    for (int row = 0; row < rows; ++row) {
      Script s = (Script) tableModel.getValueAt(row, 0);
      if (s == script) {
        tableModel.removeRow(row);
        ScriptEditorComponent component = editorComponents.remove(script);
        editorsPanel.remove(component.getComponent());
        // --rows makes rows the new count; if the removed row was the last one, the previous row
        // is selected (3 rows, remove row 2: rows 2, select row 1); otherwise the same index is
        // selected, which now holds the next script (remove row 0 of 3: select row 0).
        if (row == --rows && rows > 0) {
          scriptsTable.getSelectionModel().setSelectionInterval(row - 1, row - 1);
        } else if (rows > 0) {
          scriptsTable.getSelectionModel().setSelectionInterval(row, row);
        } else {
          // With no rows left, the selection listener finds an empty model and shows the info
          // card.
          scriptsTable.getSelectionModel().setSelectionInterval(-1, -1);
        }
        break;
      }
    }
  } // removeScript


  /**
   * Listen to changes in the scripts list
   */
  private class ScriptsListener implements Scripting.ListChangeListener {
    @Override
    public void listChanged(Scripting.ListChangeEvent event) {
      // isAdded selects between adding and removing; every other event is treated as a removal.
      if (event.isAdded) {
        addScript(event.script);
      } else {
        removeScript(event.script);
      }
    }
  } // class ScriptsListener


  /**
   * Action for removing a script from the list.
   */
  private class RemoveAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    final Script script;

    public RemoveAction(Script script) {
      this.script = script;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Options are ordered Cancel, Remove, so 1 means Remove; Cancel returns 0 and closing the
      // dialog returns -1, and neither removes anything.
      int i = JOptionPane.showOptionDialog(
        null, "Do you really want to remove the script \"" + script.title + "\"?", "Remove Script",
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
        new String[]{"Cancel", "Remove"}, "Cancel");
      if (i == 1) {
        // The row and the card go away only when ScriptsListener receives the resulting event.
        scripting.removeScript(script);
      }
    }
  } // class RemoveAction


} // class ScriptEditorWindow
