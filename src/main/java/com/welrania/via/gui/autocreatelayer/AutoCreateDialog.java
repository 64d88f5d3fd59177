/*
 * Lets the user pick which layer factories are created automatically when data sources are added,
 * and whether that feature is on at all. The constructor builds a checkbox, a three-column table
 * and OK/Cancel buttons. setupComponents then fills the table with one row per registry factory
 * that has required datasets, keeping those factories in layerFactories in the same order as the
 * rows. handleOk rewrites the shared AutoCreateSettings from the checkbox and the ticked rows,
 * then stores its string form in the preferences, while handleCancel only hides the dialog and
 * leaves the settings as they were.
 */
package com.welrania.via.gui.autocreatelayer;

import com.welrania.utils.data.CollectionUtils;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.LayerFactory;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Dialog to change the settings of automatic layer creation.
 */
public class AutoCreateDialog extends EscapeDialog {

    private static final long serialVersionUID = 1L;


    private final ViaModel model;

    /**
     * The same instance is changed in place by handleOk and, briefly, by setupComponents, so any
     * other holder of this object sees those changes.
     */
    private final AutoCreateSettings settings;

    private final JCheckBox ckbxEnable;

    private final CustomTableModel tableModel;

    private final JTable table;

    private final JButton btnCancel;

    private final JButton btnOk;

    /** List that correlates layer factories to the list of layer factories shown in the table. */
    private final List<LayerFactory> layerFactories = new ArrayList<>();


    public AutoCreateDialog(Frame owner, AutoCreateSettings settings, ViaModel model) {
        super(owner);
        this.settings = settings;
        this.model = model;


        setTitle("Automatically Create Layers");

        ckbxEnable = new JCheckBox("Automatically create selected layers when adding data sources",
                settings.isEnabled());
        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");
        JScrollPane scrollPane = new JScrollPane();
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(ckbxEnable)
                    .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                        .addComponent(btnCancel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnOk))
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE))
                .addContainerGap()));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(ckbxEnable)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnOk)
                    .addComponent(btnCancel))
                .addContainerGap()));

        // The table starts with no rows, and only column 0, the Boolean tick box, is editable, so
        // the user can toggle a factory but cannot edit its name or requirements.
        tableModel = new CustomTableModel(0, 3)
                .columnNames(new String[] {"", "Layer", "Required data sources"})
                .columnClasses(new Class<?>[] {Boolean.class, String.class, String.class})
                .editableColumns(new boolean[]{true, false, false});
        table = new JTable(tableModel);

        table.setFillsViewportHeight(true);
        scrollPane.setViewportView(table);
        getContentPane().setLayout(groupLayout);

        // Runs only after the table exists, because it sizes the table's columns and adds rows to
        // tableModel.
        setupComponents();
    }


    public void handleOk() {
        // Clearing first means every row left unticked drops out of the settings. The enabled flag
        // is set separately, so turning the checkbox off still keeps the ticked names in the saved
        // string.
        settings.clear();
        settings.setEnabled(ckbxEnable.isSelected());
        // Row i maps to layerFactories.get(i) because setupComponents adds both in the same loop,
        // so this depends on the rows keeping their insertion order.
        for (int i = 0; i < layerFactories.size(); i++) {
            Boolean active = (Boolean) tableModel.getValueAt(i, 0);
            // The null check avoids unboxing a cell that holds no Boolean, which would throw.
            if (active != null && active) {
                settings.add(layerFactories.get(i));
            }
        }
        // Saved in the format that the AutoCreateSettings constructor parses, with a "true;" or
        // "false;" prefix followed by the class names.
        model.getPreferences().setGenericSetting("autocreateLayers", settings.getAsString());
        setVisible(false);
    }


    public void handleCancel() {
        setVisible(false);
    }


    private void setupComponents() {
        setCancelButton(btnCancel);
        setOkButton(btnOk);

        SwingUtils.enableOutsideClickDeselection(table);

        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.getColumnModel().getColumn(1).setPreferredWidth(125);
        table.getColumnModel().getColumn(2).setPreferredWidth(200);

        boolean wasEnabled = settings.isEnabled();
        // isAutoCreate returns false whenever the flag is off, so the flag is forced on while the
        // rows are built and restored afterwards. For example, with stored settings of "false;"
        // plus factory X, X's row would otherwise show unticked, and pressing OK would then drop
        // X.
        settings.setEnabled(true);
        layerFactories.clear();

        for (LayerFactory lf : model.registry().findAll(LayerFactory.class)) {
            String name = lf.getName();
            Map<String, Class<? extends Dataset>> requirements = lf.getRequiredDataSets();
            // Factories without requirements never get a row, so they cannot be ticked. Because
            // handleOk clears all names first, any such factory stored earlier is removed on OK.
            if (requirements == null || requirements.isEmpty()) {
                continue; // Hide autocreation settings of layers without requirements
            }
            layerFactories.add(lf);
            // The third column lists only the requirement keys, joined with ", ", not the dataset
            // classes.
            String req = CollectionUtils.setToString(requirements.keySet(), ", ");
            tableModel.addRow(new Object[]{settings.isAutoCreate(lf), name, req});
        }
        settings.setEnabled(wasEnabled);
        setMinimumSize(new Dimension(300, 200));
        setSize(500, 300);
        pack();
    }
}
