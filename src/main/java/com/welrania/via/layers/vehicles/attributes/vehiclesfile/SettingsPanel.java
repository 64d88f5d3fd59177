/*
 * Builds a Swing form with a vehicles dataset combo box, a ten-row check table of attribute kinds
 * and a "Create Attributes" button. The constructor lays out the components and creates the table
 * model, then setupComponents fills the rows, loads the combo with the model's datasets and
 * installs the button listener. On click, createAttributes reads the check column into a
 * CreateSettings for the selected dataset and passes it to the factory. The row index of each
 * label is shared by setupComponents and createAttributes, so both must change together. With no
 * vehicles dataset loaded, a placeholder entry is shown and the controls are disabled.
 */
package com.welrania.via.layers.vehicles.attributes.vehiclesfile;

import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.vehicles.VehiclesDataset;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Settings panel that lets the user pick a loaded vehicles dataset and choose
 * which vehicle attributes should be created from it.
 * 
 */
class SettingsPanel extends JPanel {
    /**
     * Ten rows by two columns: column 0 holds the editable Boolean check, column 1 the read-only
     * label; row order is the contract with createAttributes.
     */
    private CustomTableModel tableModel;
    private JTable table;
    private JScrollPane scrollPane;
    private JButton btnCreateAttributes;
    /**
     * Holds the model's loaded vehicles datasets, or one placeholder dataset when none are loaded.
     */
    private JComboBox<VehiclesDataset> vehicleDataChooser;

    /**
     * Builds the panel and installs the listeners
     * 
     * @param vehicleAttributeFactory
     *            Factory for creating attributes
     * @param attributesManager
     *            The attributes manager
     */
    public SettingsPanel(ViaModel model, VehiclesAttributeFactory vehicleAttributeFactory,
            AttributesManager<?> attributesManager) {

        JLabel lblVehiclesDataSource = new JLabel("Vehicles Data Source:");

        vehicleDataChooser = new JComboBox<VehiclesDataset>();

        JLabel lblAttributesToImport = new JLabel("Attributes to import:");

        scrollPane = new JScrollPane();

        btnCreateAttributes = new JButton("Create Attributes");
        // Horizontally every component shares one leading parallel group, so the combo box and
        // scroll pane stretch with the panel width from a preferred 298 px.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup().addComponent(lblVehiclesDataSource).addContainerGap(1, Short.MAX_VALUE))
                .addComponent(vehicleDataChooser, 0, 298, Short.MAX_VALUE)
                .addGroup(groupLayout.createSequentialGroup().addComponent(lblAttributesToImport).addContainerGap())
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 298, Short.MAX_VALUE)
                .addGroup(
                        groupLayout.createSequentialGroup().addComponent(btnCreateAttributes).addContainerGap()));
        // Vertically the components stack in order with related gaps; only the scroll pane grows,
        // from a minimum of 50 px and a preferred 120 px.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(
                        groupLayout.createSequentialGroup().addComponent(lblVehiclesDataSource).addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(vehicleDataChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED).addComponent(lblAttributesToImport)
                                .addPreferredGap(ComponentPlacement.RELATED).addComponent(scrollPane, 50, 120, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED).addComponent(btnCreateAttributes)));

        // The Boolean column class makes JTable show column 0 as check boxes; the row count of 10
        // must equal the ten labels and the ten reads in createAttributes.
        tableModel = new CustomTableModel(10, 2).columnClasses(new Class<?>[] { Boolean.class, String.class })
                .editableColumns(new boolean[] { true, false }).columnNames(new String[] { "", "Attribute" });

        table = new JTable(tableModel);
        // Stretches the table to the scroll pane's full height even when the rows do not fill it.
        table.setFillsViewportHeight(true);
        scrollPane.setViewportView(table);
        setLayout(groupLayout);
        // Must run after the table and model exist, since it writes cells and reads the table's
        // column model.
        setupComponents(model, vehicleAttributeFactory, attributesManager);
    }

    private void setupComponents(ViaModel model, VehiclesAttributeFactory vehicleAttributeFactory,
            AttributesManager<?> attributesManager) {
        // default
        for (int i = 0; i < 10; i++) {
            tableModel.setValueAt(true, i, 0);
        }

        // Each row index here is the one createAttributes reads, e.g. row 2 "Capacity: Seats"
        // feeds createCapacitySeats.
        tableModel.setValueAt("Vehicle Type", 0, 1);
        tableModel.setValueAt("Type Description", 1, 1);
        tableModel.setValueAt("Capacity: Seats", 2, 1);
        tableModel.setValueAt("Capacity: Standing Room", 3, 1);
        tableModel.setValueAt("Capacity: Seats + Standing Room", 4, 1);
        tableModel.setValueAt("Capacity: Freight volume", 5, 1);
        tableModel.setValueAt("Length", 6, 1);
        tableModel.setValueAt("Width", 7, 1);
        tableModel.setValueAt("Maximum Velocity", 8, 1);
        tableModel.setValueAt("Size in PCE", 9, 1);

        table.getColumnModel().getColumn(0).setMaxWidth(32);

        // The cast holds for every entry, including the placeholder, because only VehiclesDataset
        // objects are added to the combo.
        vehicleDataChooser.setRenderer(new NameListCellRenderer(d -> ((VehiclesDataset) d).getName()));

        // The count lets the code below tell whether any dataset was found.
        int datasourceCount = 0;
        for (VehiclesDataset vehDS : model.getDataManager().getAllDataSetsForClass(VehiclesDataset.class)) {
            vehicleDataChooser.addItem(vehDS);
            datasourceCount++;
        }

        // The selection is read at click time, so the dataset chosen last is the one used.
        btnCreateAttributes.addActionListener(e -> createAttributes(vehicleAttributeFactory, (VehiclesDataset) vehicleDataChooser.getSelectedItem(),
                attributesManager));

        // The placeholder gives the combo a visible entry; disabling the button keeps it from ever
        // reaching the factory.
        if (datasourceCount == 0) {
            vehicleDataChooser.addItem(new VehiclesDataset("No Dataset loaded"));
            vehicleDataChooser.setEnabled(false);
            scrollPane.setEnabled(false);
            table.setEnabled(false);
            btnCreateAttributes.setEnabled(false);
        }
    }

    /**
     * Reads the check column row by row into the settings; the row order must match the labels set
     * in setupComponents.
     */
    private void createAttributes(VehiclesAttributeFactory vehicleAttributeFactory, VehiclesDataset selectedItem, AttributesManager<?> attributesManager) {

        // CreateSettings starts with every flag false; each line below overwrites one flag from
        // the matching table row.
        VehiclesAttributeFactory.CreateSettings settings = new VehiclesAttributeFactory.CreateSettings(selectedItem);
        // The cast unboxes the Boolean cell, relying on setupComponents having filled every row of
        // column 0.
        settings.createVehicleType = (boolean) tableModel.getValueAt(0, 0);
        settings.createTypeDescription = (boolean) tableModel.getValueAt(1, 0);
        settings.createCapacitySeats = (boolean) tableModel.getValueAt(2, 0);
        settings.createCapacityStanding = (boolean) tableModel.getValueAt(3, 0);
        settings.createCapacityTotal = (boolean) tableModel.getValueAt(4, 0);
        settings.createCapacityFreight = (boolean) tableModel.getValueAt(5, 0);
        settings.createLength = (boolean) tableModel.getValueAt(6, 0);
        settings.createWidth = (boolean) tableModel.getValueAt(7, 0);
        settings.createMaxVelocity = (boolean) tableModel.getValueAt(8, 0);
        settings.createPceSize = (boolean) tableModel.getValueAt(9, 0);

        // The factory returns early on a null dataset and otherwise adds one attribute per true
        // flag.
        vehicleAttributeFactory.createAttributes(settings, attributesManager);
    }
}
