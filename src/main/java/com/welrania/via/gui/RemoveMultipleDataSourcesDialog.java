/*
 * Shows every data source of the model as a table row with a checkbox, its name and the
 * comma-joined names of the layers whose data writer depends on it. The source list is copied once
 * when the dialog is built, and row i stands for element i of that copy from then on. "Remove
 * Selected" hides the dialog and walks the rows. A checked source with no dependent layers is
 * removed. A checked source with dependent layers is removed together with those layers only when
 * the extra checkbox is ticked; otherwise it stays. Cancel, which is also the default button, only
 * hides the dialog.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerDataWriter;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class RemoveMultipleDataSourcesDialog extends EscapeDialog {
    private static final long serialVersionUID = 1L;
    /**
     * A field rather than a local because the apply listener reads the checkbox values from it
     * when clicked.
     */
    private final JTable table;
    private final ViaModelImpl model;

    public RemoveMultipleDataSourcesDialog(final Frame owner, final ViaModelImpl model) {
        super(owner);
        this.model = model;
        setTitle("Remove Data Sources");

        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Remove Selected");
        final JScrollPane scrollPane = new JScrollPane();

        JLabel lblSelectLayersTo = new JLabel("Select data sources to be removed");

        final JCheckBox chckbxAlsoRemoveDepending = new JCheckBox("Also remove depending layers");

        JLabel lblDataSourcesCan = new JLabel("Data sources can only be removed when no layers depend on them.");
        lblDataSourcesCan.setFont(UIManager.getFont("ToolTip.font"));
        // Vertically stacks the prompt, the table, the hint label, the checkbox and a row holding
        // both buttons; horizontally the table stretches from a 350 px default.
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                        .addGroup(groupLayout.createSequentialGroup()
                                                                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE)
                                                                        .addContainerGap())
                                                                        .addGroup(groupLayout.createSequentialGroup()
                                                                                        .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                                                                                        .addGroup(groupLayout.createSequentialGroup()
                                                                                                                        .addComponent(lblSelectLayersTo)
                                                                                                                        .addPreferredGap(ComponentPlacement.RELATED, 10, Short.MAX_VALUE))
                                                                                                                        .addGroup(groupLayout.createSequentialGroup()
                                                                                                                                        .addComponent(btnApply).addPreferredGap(ComponentPlacement.RELATED)))
                                                                                                                                        .addComponent(btnCancel)
                                                                                                                                        .addContainerGap())
                                                                                                                                        .addComponent(lblDataSourcesCan)
                                                                                                                                        .addGroup(groupLayout.createSequentialGroup()
                                                                                                                                                        .addComponent(chckbxAlsoRemoveDepending)
                                                                                                                        								.addContainerGap()))));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addGroup(groupLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(lblSelectLayersTo)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                                        .addPreferredGap(ComponentPlacement.RELATED)

                                        .addComponent(lblDataSourcesCan)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(chckbxAlsoRemoveDepending)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(btnCancel).addComponent(btnApply))
                                        .addContainerGap()));

        final String[] columnNames = { "", "Data Source", "Depending Layers" };

        // The row count comes from the same collection that is copied into datasources below, so
        // the number of rows equals n.
        DefaultTableModel tableModel = new DefaultTableModel(model.getDataSources().size(), 3) {
            private static final long serialVersionUID = 1L;

            @Override
            public String getColumnName(final int column) {
                return columnNames[column];
            }

            @Override
            public boolean isCellEditable(final int row, final int column) {
                // Only the checkbox column can be edited; names and dependency lists are
                // display-only.
                return column == 0;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Declaring Boolean for column 0 makes JTable render and edit it as a checkbox.
                if (columnIndex == 0) {
                    return java.lang.Boolean.class;
                }

                return java.lang.String.class;
            }
        };

        table = new JTable(tableModel);
        // With row selection off, sources are picked only by ticking boxes, not by highlighting
        // rows.
        table.setRowSelectionAllowed(false);

        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(false);
        table.setShowGrid(false);

        table.getColumnModel().getColumn(0).setPreferredWidth(50);
        // The max width keeps the checkbox column narrow while the other two columns share the
        // extra width.
        table.getColumnModel().getColumn(0).setMaxWidth(50);
        table.getColumnModel().getColumn(1).setPreferredWidth(150);

        scrollPane.setViewportView(table);
        getContentPane().setLayout(groupLayout);

        setCancelButton(btnCancel);

        // With Cancel as the default button, pressing Enter closes the dialog without removing
        // anything.
        getRootPane().setDefaultButton(btnCancel);

        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
            }
        });

        // A fixed copy keeps index i tied to the same Dataset even if the model's collection
        // changes while the dialog is open.
        final List<Dataset> datasources = new ArrayList<Dataset>(model.getDataSources());
        final int n = datasources.size();
        btnApply.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
                for (int i = 0; i < n; i++) {
                    // The cast and unboxing rely on every row having been seeded with
                    // Boolean.FALSE below; a null here would fail at the if.
                    Boolean b = (Boolean) table.getValueAt(i, 0);

                    if (b) {
                        // Dependencies are recomputed at click time against the current layers,
                        // not read from column 2, so layers removed for an earlier row in this
                        // loop no longer count.
                        List<Layer> dependingLayers = getDependingLayers(datasources.get(i));

                        if (dependingLayers.isEmpty()) {
                            model.removeDataSource(datasources.get(i));
                        } else {
                            // A checked source with dependents is left in the model when this box
                            // is unticked, and no message is shown.
                            if (chckbxAlsoRemoveDepending.isSelected()) {
                                // Dependent layers are removed before the source they read from.
                                for (Layer l : dependingLayers) {
                                    model.removeLayer(l);
                                }
                                model.removeDataSource(datasources.get(i));
                            }
                        }
                    }
                }

            }
        });

        // Fills each row with FALSE, the name and the dependents; for example, layers "Roads" and
        // "Stops" give "Roads, Stops", and no dependents give an empty cell.
        for (int i = 0; i < n; i++) {
            table.setValueAt(Boolean.FALSE, i, 0);
            table.setValueAt(datasources.get(i).getName(), i, 1);
            StringBuilder str = new StringBuilder();
            for (Layer l : getDependingLayers(datasources.get(i))) {
                // The separator is written only before the second and later names, so there is no
                // leading or trailing comma.
                if (str.length() > 0) {
                    str.append(", ");
                }
                str.append(l.getName());
            }
            table.setValueAt(str.toString(), i, 2);
        }

        // pack computes the layout, then the size is forced to 450 by 300 regardless of the packed
        // size.
        pack();
        Dimension dim = new Dimension(450, 300);
        setPreferredSize(dim);
        setSize(dim);
    }

    /**
     * Scans every layer of the model and collects those whose data writer lists ds among its
     * dependency map values. The match is by identity (==), not equals. Layers without a writer or
     * with a null map never match. A layer is added once for each map entry that refers to ds, so
     * a layer that uses the same dataset under two keys appears twice in the result.
     */
    private List<Layer> getDependingLayers(final Dataset ds) {
        List<Layer> layers = new ArrayList<Layer>();
        for (Layer layer : model.getLayers()) {
            LayerDataWriter dw = layer.getDataWriter();
            if (dw != null) {
                Map<String, Dataset> dependencies = dw.getDataDependencies();
                if (dependencies != null) {
                    for (Dataset oDs : dependencies.values()) {
                        if (oDs == ds) {
                            layers.add(layer);
                        }
                    }
                }
            }
        }
        return layers;
    }
}
