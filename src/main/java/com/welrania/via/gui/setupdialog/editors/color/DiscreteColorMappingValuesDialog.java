/*
 * Shows a modal dialog that lists the distinct values of a DiscreteValueEnumerator as checkable
 * rows, each with the color the given mapping assigns to it, and returns the checked values once
 * Add is pressed. The constructor starts a background loader that adds rows through the event
 * thread while a busy label spins. Add and Cancel both hide the dialog and interrupt the loader if
 * it is still running. Callers read getValues after setVisible(true) returns; the list is empty
 * unless Add was pressed.
 */
package com.welrania.via.gui.setupdialog.editors.color;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ColorCellRenderer;
import com.welrania.via.ViaResource;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.utils.colors.ColorUtils;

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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXBusyLabel;

public final class DiscreteColorMappingValuesDialog extends EscapeDialog
{
  private static final long serialVersionUID = 1L;

  private final JTable table;

  /**
   * Its callback checks the interrupt flag after each value, so an interrupt ends the listing
   * early.
   */
  private final Thread loaderThread;

  /**
   * Set only by Add and cleared by Cancel; while it is false, getValues returns an empty list.
   */
  private boolean okayPressed = false;

  DiscreteColorMappingValuesDialog(Dialog parent, DiscreteValueEnumerator enumerator, DiscreteColorMapping colorMapping)
  {
    // Modal, so the caller's setVisible(true) does not return until the dialog is hidden.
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
    table.setModel(new DefaultTableModel(new Object[][]
        {}, new String[]
        { "", "", "" })
    {
      private static final long serialVersionUID = 1L;

      // Boolean.class makes JTable render and edit column 0 as a checkbox. Color.class pairs with
      // the ColorCellRenderer that is set on column 2.
      @SuppressWarnings("rawtypes")
      Class[] columnTypes = new Class[]
          { Boolean.class, String.class, Color.class };

      @SuppressWarnings({ "unchecked", "rawtypes" })
      @Override
      public Class getColumnClass(int columnIndex)
      {
        return columnTypes[columnIndex];
      }

      // Only the checkbox and the value text can be edited; the color column is for display only.
      boolean[] columnEditables = new boolean[]
          { true, true, false };

      @Override
      public boolean isCellEditable(int row, int column)
      {
        return columnEditables[column];
      }
    });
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

    // context menu for select/deselect on selected rows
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
    okButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Interrupting the loader keeps the rows already loaded; okayPressed then lets getValues
        // report them.
        DiscreteColorMappingValuesDialog.this.setVisible(false);

        if (loaderThread.isAlive())
        {
          loaderThread.interrupt();
        }

        okayPressed = true;
      }
    });
    getRootPane().setDefaultButton(okButton);

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (loaderThread.isAlive())
        {
          loaderThread.interrupt();
        }

        DiscreteColorMappingValuesDialog.this.setVisible(false);

        okayPressed = false;
      }
    });
    setCancelButton(cancelButton);

    JXBusyLabel busyIndicator = new JXBusyLabel(new Dimension(16, 16));

    // The loader gets the model rather than the table and changes it only through invokeLater.
    loaderThread = new Thread(new MyLoader((DefaultTableModel)table.getModel(), enumerator, busyIndicator, colorMapping));

    GroupLayout groupLayout = new GroupLayout(getContentPane());
    groupLayout
        .setHorizontalGroup(groupLayout
            .createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(
                groupLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        groupLayout
                            .createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(tablePane, GroupLayout.DEFAULT_SIZE, 201, Short.MAX_VALUE)
                            .addGroup(
                                GroupLayout.Alignment.TRAILING,
                                groupLayout.createSequentialGroup()
                                    .addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addGap(18, 18, Short.MAX_VALUE).addComponent(cancelButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(okButton))
                            .addComponent(label, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 201, Short.MAX_VALUE)).addContainerGap()));
    groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
        groupLayout
            .createSequentialGroup()
            .addContainerGap()
            .addComponent(label)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(tablePane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(
                groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(okButton).addComponent(cancelButton)).addContainerGap()));
    getContentPane().setLayout(groupLayout);

    // Starts before the dialog is shown, so loading runs while the caller goes on to setVisible.
    // The busy label is already laid out by then.
    loaderThread.start();

    pack();
  }

  /**
   * Returns the selected attribute values as list of strings
   */
  public List<String> getValues()
  {
    List<String> values = new ArrayList<>();
    if (okayPressed)
    {
      int n = table.getRowCount();
      for (int i = 0; i < n; i++)
      {
        // Every row holds a Boolean here, because the loader adds TRUE and checkbox edits store
        // Booleans. Rows come back in table order.
        if ((Boolean)table.getValueAt(i, 0))
        {
          values.add((String)table.getValueAt(i, 1));
        }
      }
    }
    return values;
  }

  private static class MyLoader implements Runnable
  {
    private final DefaultTableModel tableModel;

    private final DiscreteValueEnumerator enumerator;

    private final JXBusyLabel busyIndicator;

    private final DiscreteColorMapping colorRules;

    MyLoader(DefaultTableModel tableModel, DiscreteValueEnumerator enumerator, JXBusyLabel busyIndicator, DiscreteColorMapping colorMapping)
    {
      this.tableModel = tableModel;
      this.enumerator = enumerator;
      this.busyIndicator = busyIndicator;
      this.colorRules = colorMapping;
    }

    @Override
    public void run()
    {
      busyIndicator.setBusy(true);
      busyIndicator.setVisible(true);

      // Deduplicates values the enumerator reports more than once, so only the first report adds a
      // row. Example: "a", "b", "a" gives two rows.
      Set<String> values = new HashSet<>();
      enumerator.listValues((value, weight) ->
      {
        if (values.add(value))
        {
          final Color color;
          // With no mapping the row gets a null color, so that cell is left without a color.
          if (colorRules != null)
          {
            color = ColorUtils.int2color(colorRules.getColor(value));
          }
          else
          {
            color = null;
          }

          // The model is changed only on the event thread, and value and color are captured as
          // effectively final locals for the lambda.
          SwingUtilities.invokeLater(() -> tableModel.addRow(new Object[]
            { Boolean.TRUE, value, color }));
        }
        // Returns false once Add or Cancel has interrupted the thread, which tells listValues to
        // stop. Thread.interrupted() also clears the flag.
        return !Thread.interrupted();
      });

      // Runs once the listing ends, whether it finished or was stopped.
      busyIndicator.setVisible(false);
      busyIndicator.setBusy(false);

    }
  }
}
