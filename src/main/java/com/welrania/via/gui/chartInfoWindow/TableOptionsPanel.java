/*
 * Shows two buttons that turn the current table into rows of text. One button copies the table
 * tab-separated to the system clipboard. The other writes it through an exporter chosen by file
 * extension from the factories in the model's registry. Both actions build a header row followed
 * by one row per table row, and both use the header values instead of the model's column names
 * when the model's first column is named "A". The save action keeps the last folder and format in
 * the model's preferences under "tableExport" and "tableExport:format".
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.via.ViaModel;
import com.welrania.via.data.tableexporter.TableDataFileExporter;
import com.welrania.via.data.tableexporter.TableDataFileExporterFactory;
import com.welrania.via.gui.ViaFileChooser;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains options for working with a table displaying data.
 *
 */
public class TableOptionsPanel extends JPanel {
    private static final Logger log = LogManager.getLogger(TableOptionsPanel.class);
    private static final long serialVersionUID = 1L;

    private final ViaModel model;

    /**
     * Shared by both inner actions, which read it each time a button is pressed rather than when
     * they are created.
     */
    private JTable table = null;

    private final JButton btnCopyToClipboard;

    private final JButton btnSaveAs;

    public TableOptionsPanel(final JTable table, final ViaModel model) {
        this.model = model;
        
        setOpaque(false);

        btnCopyToClipboard = new JButton("Copy to Clipboard");

        btnCopyToClipboard.addActionListener(new TableCopyAction());

        btnSaveAs = new JButton("Save as\u2026");
        btnSaveAs.addActionListener(new TableSaveAction(model));

        final GroupLayout groupLayout = new GroupLayout(this);
        groupLayout
                .setHorizontalGroup(groupLayout
                        .createParallelGroup(Alignment.LEADING)
                        .addGroup(
                                groupLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(btnCopyToClipboard)
                                        .addPreferredGap(
                                                ComponentPlacement.RELATED)
                                        .addComponent(btnSaveAs)
                                        .addContainerGap()));
        groupLayout
                .setVerticalGroup(groupLayout
                        .createParallelGroup(Alignment.LEADING)
                        .addGroup(
                                groupLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                groupLayout
                                                        .createParallelGroup(
                                                                Alignment.BASELINE)
                                                        .addComponent(
                                                                btnCopyToClipboard)
                                                        .addComponent(
                                                                btnSaveAs))
                                        .addContainerGap()));
        setLayout(groupLayout);

        // Must run after both buttons exist, since setTable enables or disables them.
        setTable(table);
    
    }
    
    /**
     * A null table disables both buttons, so neither action can be triggered while no table is
     * set.
     */
    public void setTable(final JTable table) {
        this.table = table;

        btnCopyToClipboard.setEnabled(table != null);
        btnSaveAs.setEnabled(table != null);
    }

    private class TableCopyAction implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Rows are separated by the platform line separator and cells by tabs, e.g.
            // "Name\tAge", a line break, then "Ann\t30".
            final String newline = System.getProperty("line.separator");
            final StringBuilder sb = new StringBuilder(500);

            final int nOfRows = table.getRowCount();
            final int nOfCols = table.getColumnCount();

            final String[] colNames = new String[nOfCols];

            for (int col = 0; col < nOfCols; col++) {
                colNames[col] = table.getColumnName(col);
            }

            // Default model names (A, B, ...) are replaced by the header values
            if ((nOfCols > 0) && (table.getModel().getColumnName(0).equals("A"))) {
                for (int col = 0; col < nOfCols; col++) {
                    colNames[col] = table.getColumnModel().getColumn(col)
                            .getHeaderValue().toString();
                }
            }

            // A tab goes before every cell except the first, so lines carry no trailing tab.
            for (int col = 0; col < nOfCols; col++) {
                if (col != 0) {
                    sb.append('\t');
                }
                sb.append(colNames[col]);
            }

            // The line break comes before each data row, so the text has no trailing break; a
            // table with no rows yields only the header line.
            for (int row = 0; row < nOfRows; row++) {
                sb.append(newline);

                for (int col = 0; col < nOfCols; col++) {
                    if (col != 0) {
                        sb.append('\t');
                    }

                    // StringBuilder.append(Object) writes the text "null" for a null cell value.
                    sb.append(table.getValueAt(row, col));
                }
            }
            final StringSelection stsel = new StringSelection(sb.toString());
            // The same StringSelection serves as both the contents and the clipboard owner.
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(stsel, stsel);
        }
    }

    private class TableSaveAction implements ActionListener {
        private final ViaModel model;

        public TableSaveAction(final ViaModel model) {
            this.model = model;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Every registered exporter factory adds one file filter to the dialog, keyed by its
            // file extension.
            final Collection<? extends TableDataFileExporterFactory> factories = model.registry()
                               .findAll(TableDataFileExporterFactory.class);

            // Create a file chooser
            final ViaFileChooser dlg = new ViaFileChooser();
            
            // A null recent path is skipped, so the dialog keeps its default folder.
            String dir = model.getPreferences().getRecentPath("tableExport");
            if (dir != null) {
                dlg.setInitialDirectory(dir);
            }
            
            for (final TableDataFileExporterFactory factory : factories) {
                dlg.addFileFilter(factory.getFileExtension(), factory.getFileFormatDescription(), factory.getFileExtension());
            }
            
            // Restores the last used format, so the dialog preselects that filter.
            if (model.getPreferences().getRecentPath("tableExport:format") != null) {
                dlg.setInitialFileFilter(model.getPreferences().getRecentPath("tableExport:format"));
            }
            File f = dlg.saveFile();
            if (f != null) {
                // update recent path, only remember the folder
                model.getPreferences().setRecentPath("tableExport", f.getParentFile().getAbsolutePath());

                final String filename = f.getAbsolutePath();
                // The selected filter key is one of the extensions added above. It is stored as
                // the new format even when no factory matches, and in that case nothing is
                // written.
                String type = dlg.getSelectedFileFilter();
                model.getPreferences().setRecentPath("tableExport:format", type);

                for (final TableDataFileExporterFactory factory : factories) {
                    if (factory.getFileExtension().equals(type)) {
                        // The first factory with a matching extension wins; its exporter is told
                        // the column count up front.
                        doSave(factory.createTableExporter(filename, table.getColumnCount()));
                        break;
                    }
                }
            }
        }
        
        /**
         * Writes one header row, then one row per table row, then closes the exporter. An
         * IOException from any step is logged and shown to the user in an error dialog.
         */
        private void doSave(TableDataFileExporter exporter)
        {
            final int nOfRows = table.getRowCount();
            final int nOfCols = table.getColumnCount();
            Object[] data = new Object[nOfCols];
            
            try {
                // Write the column headers
                for (int col = 0; col < nOfCols; col++) {
                    data[col] = table.getColumnName(col);
                }
                
                if ((nOfCols > 0) && (table.getModel().getColumnName(0).equals("A"))) {
                    for (int col = 0; col < nOfCols; col++) {
                        data[col] = table.getColumnModel().getColumn(col)
                                .getHeaderValue().toString();
                    }
                }

                exporter.writeRow(data);
        
                // Write the data
                for (int row = 0; row < nOfRows; row++) {
                    // A fresh array for each row, so a row already passed to writeRow is never
                    // changed afterwards.
                    data = new Object[nOfCols];
                    
                    for (int col = 0; col < nOfCols; col++) {
                        data[col] = table.getValueAt(row, col);
                    }
                    
                    exporter.writeRow(data);
                }
                
                exporter.close();
                
            } catch (IOException e) {
                log.error("Could not export table data.", e);
                // Has no parent component, so the dialog is not tied to this panel's window.
                JOptionPane.showMessageDialog(null, "There was an error saving the data.\r\n" + e.getMessage(), "Error while exporting data", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
