/*
 * Shows a modal dialog that lists the distinct values delivered by a DiscreteValueEnumerator, each
 * as a row with a checkbox that starts checked. The constructor builds the table and buttons, then
 * starts a background thread that enumerates the values and adds new rows on the event dispatch
 * thread. Add and Cancel both interrupt that thread if it is still running and hide the dialog,
 * and only Add sets okayPressed. After the dialog closes, getValues returns the text of the
 * checked rows, or an empty list unless Add was pressed.
 */
package com.welrania.via.gui.setupdialog.editors.floatnumber;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ColorCellRenderer;
import com.welrania.via.ViaResource;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXBusyLabel;

public final class DiscreteFloatMappingValuesDialog extends EscapeDialog {

  private static final long serialVersionUID = 1L;
  private final JTable table;
  /**
   * Runs a MyLoader. It is started at the end of the constructor and interrupted by either button.
   */
  private final Thread loaderThread;
  /**
   * Only the Add button sets this to true, and Cancel sets it back to false, so getValues returns
   * nothing after a cancel.
   */
  private boolean okayPressed = false;

  /**
   * Creates a modal dialog listing the distinct values delivered by the given enumerator, so that
   * the user can choose which of them to use. The values are loaded in a background thread that is
   * started by this constructor.
   *
   * @param parent          the parent dialog
   * @param valueEnumerator the enumerator that will deliver the desired values
   */
  public DiscreteFloatMappingValuesDialog(Dialog parent, DiscreteValueEnumerator valueEnumerator) {
    super(parent, true);
    setIconImages(ViaResource.getWindowIcons());
    setBounds(new Rectangle(4, 22, 300, 400));
    pack();

    JLabel label = new JLabel("Select the values to be used");

    table = new JTable();
    table.setIntercellSpacing(new Dimension(0, 1));
    table.setShowVerticalLines(false);
    table.setShowHorizontalLines(false);
    table.setShowGrid(false);
    // The three columns are a checkbox, the value text, and a color swatch. The Boolean type makes
    // JTable use its checkbox renderer and editor, and the swatch column is the only read-only
    // one.
    table.setModel(new DefaultTableModel(new Object[][] {
    }, new String[] {
      "", "", ""
    }) {
      private static final long serialVersionUID = 1L;
      // Indexed by column, so it needs exactly one entry per header in the array above, which is
      // three.
      Class<?>[] columnTypes = new Class<?>[] { Boolean.class, String.class, Color.class };

      @Override
      public Class<?> getColumnClass(int columnIndex) {
        return columnTypes[columnIndex];
      }

      boolean[] columnEditables = new boolean[] { true, true, false };

      @Override
      public boolean isCellEditable(int row, int column) {
        return columnEditables[column];
      }
    });
    // The checkbox column is held between 20 and 50 pixels and the color column at exactly 35
    // pixels, so when the dialog is resized most of the width change goes to the value column.
    table.getColumnModel().getColumn(0).setResizable(false);
    table.getColumnModel().getColumn(0).setPreferredWidth(30);
    table.getColumnModel().getColumn(0).setMinWidth(20);
    table.getColumnModel().getColumn(0).setMaxWidth(50);
    table.getColumnModel().getColumn(1).setResizable(false);
    table.getColumnModel().getColumn(2).setResizable(false);
    table.getColumnModel().getColumn(2).setPreferredWidth(35);
    table.getColumnModel().getColumn(2).setMinWidth(35);
    table.getColumnModel().getColumn(2).setMaxWidth(35);

    table.getColumnModel().getColumn(2).setCellRenderer(new ColorCellRenderer());

    JScrollPane tablePane = new JScrollPane(table);

    JPopupMenu popupMenu = new JPopupMenu();
    SwingUtils.addPopup(table, popupMenu);

    JMenuItem mntmSelect = new JMenuItem("Select");
    popupMenu.add(mntmSelect);
    mntmSelect.addActionListener(new SwingUtils.RowCheckboxSelector(table, 0, true));

    JMenuItem mntmDeselect = new JMenuItem("Deselect");
    popupMenu.add(mntmDeselect);
    mntmDeselect.addActionListener(new SwingUtils.RowCheckboxSelector(table, 0, false));

    JButton okButton = new JButton("Add");
    okButton.setToolTipText("Adds the checked entries as color rules");
    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // The caller's blocked setVisible(true) returns only after this handler has finished, so
        // okayPressed is already true by the time getValues is called.
        setVisible(false);
        // Interrupting makes the loader's callback return false, which stops the enumeration
        // early. Rows that were already added stay in the table.
        if (loaderThread.isAlive()) {
          loaderThread.interrupt();
        }
        okayPressed = true;
      }
    });
    // Pressing Enter triggers Add.
    getRootPane().setDefaultButton(okButton);

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        if (loaderThread.isAlive()) {
          loaderThread.interrupt();
        }
        setVisible(false);
        okayPressed = false;
      }
    });
    setCancelButton(cancelButton);

    JXBusyLabel busyIndicator = new JXBusyLabel(new Dimension(16, 16));

    // The thread is only created here. It is started after the layout is set up, so the loader
    // writes to a model that is already attached to the laid-out table.
    loaderThread = new Thread(
        new MyLoader((DefaultTableModel) table.getModel(), valueEnumerator, busyIndicator));

    GroupLayout groupLayout = new GroupLayout(getContentPane());
    groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
        .addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout
            .createParallelGroup(Alignment.LEADING)
            .addComponent(tablePane, GroupLayout.DEFAULT_SIZE, 201, Short.MAX_VALUE)
            .addGroup(Alignment.TRAILING,
                groupLayout.createSequentialGroup()
                    .addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, Short.MAX_VALUE)
                    .addComponent(cancelButton).addPreferredGap(ComponentPlacement.RELATED).addComponent(okButton))
            .addComponent(label, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE,
                201, Short.MAX_VALUE))
            .addContainerGap()));
    groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(label)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(tablePane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addGroup(
                groupLayout.createParallelGroup(Alignment.CENTER).addComponent(busyIndicator,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(okButton)
                    .addComponent(cancelButton))
            .addContainerGap()));
    getContentPane().setLayout(groupLayout);
    loaderThread.start();
    pack();
  }

  public List<String> getValues() {
    List<String> values = new ArrayList<String>();
    // Column 1 is editable, so a value the user has retyped is returned in its edited form.
    if (okayPressed) {
      int n = table.getRowCount();
      for (int i = 0; i < n; ++i) {
        // Every row is created with Boolean.TRUE, and the checkbox editor stores Boolean values,
        // so the unboxing here reads a true or false flag.
        if ((Boolean) table.getValueAt(i, 0)) {
          values.add((String) table.getValueAt(i, 1));
        }
      }
    }
    return values;
  }

  /**
   * Runs on loaderThread. It removes duplicate values from the enumerator and passes each new one
   * to the event dispatch thread as a table row.
   */
  private static class MyLoader implements Runnable {
    private final DefaultTableModel tableModel;
    private final DiscreteValueEnumerator enumerator;
    private final JXBusyLabel busyIndicator;

    public MyLoader(DefaultTableModel tableModel, DiscreteValueEnumerator enumerator,
        JXBusyLabel busyIndicator) {
      this.tableModel = tableModel;
      this.enumerator = enumerator;
      this.busyIndicator = busyIndicator;
    }

    @Override
    public void run() {
      busyIndicator.setBusy(true);
      busyIndicator.setVisible(true);
      // This set exists only on this thread and remembers the values that already have a row.
      final Set<String> values = new HashSet<String>();
      enumerator.listValues((value, weight) -> {
        // add returns false for a value already seen, so only its first occurrence creates a row.
        // For example, "a", "b", "a" produces two rows.
        if (values.add(value)) {
          final Color color = Color.BLACK;
          // The row is added through invokeLater so the table model changes on the event dispatch
          // thread. Queued tasks run in order, so rows appear in the order the values first
          // occurred.
          SwingUtilities
          .invokeLater(() -> tableModel.addRow(new Object[] { Boolean.TRUE, value, color }));
        }

        // stop enumerating once the dialog has interrupted this thread
        return !Thread.interrupted();
      });
      // Hides the busy indicator when the enumeration finishes or is stopped by an interrupt.
      busyIndicator.setVisible(false);
      busyIndicator.setBusy(false);
    }
  }
}
