/*
 * Lets the user list, add, rename and delete the label attributes of a LabelLayer through a
 * working copy of DataSettings, then writes that copy back to the layer on request.
 * reloadDataSettings fills the copy from the layer's attribute manager and redraws the table. The
 * table's buttons change only the copy. applyDataSettings then removes, renames and creates
 * attributes in the manager, along with the matching value maps in the layer's dataset. Rows for
 * x, y and value get no edit or delete buttons, and the layer keeps its previous attributes until
 * applyDataSettings runs.
 */
package com.welrania.via.layers.labels.dataSettings;

import com.welrania.utils.data.Id;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaResource;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.attributes.DiscreteLabelAttribute;
import com.welrania.via.layers.labels.attributes.DiscreteLabelAttributeImpl;
import com.welrania.via.layers.labels.attributes.LabelAttribute;
import com.welrania.via.layers.labels.attributes.NumericLabelAttribute;
import com.welrania.via.layers.labels.attributes.NumericLabelAttributeImpl;
import com.welrania.via.layers.labels.data.LabelDataset;

import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

public class AttributesTablePanel extends VariantsPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Rows with these names get no edit or delete buttons in updateTable.
     */
    private static final Set<String> finalAttributeNames = new HashSet<String>() {
        {
            add(LabelDataset.xAttributeName);
            add(LabelDataset.yAttributeName);
            add(LabelDataset.valueAttributeName);
        }
    };

    /**
     * One factory is shared by every attribute that buildAttribute creates.
     */
    private static BuiltinAttributesFactory attributeFactory = new BuiltinAttributesFactory();

    private final LabelLayer layer;

    private final JTable attrTable;
    private final JButton btnCreateAttribute;

    /**
     * The working copy is keyed by attribute UUID, and its insertion order sets the table's row
     * order; putting an existing UUID replaces that entry without moving its row.
     */
    private final Map<UUID, DataSettings> settings = new LinkedHashMap<>();

    public AttributesTablePanel(LabelLayer layer) {
        super("Available");
        this.layer = layer;

        JLabel lblAvailableAttributes = new JLabel("Label attributes:");
        btnCreateAttribute = new JButton("Add new attribute\u2026");

        JScrollPane scrollPane = new JScrollPane();
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblAvailableAttributes)
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                .addComponent(btnCreateAttribute)
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(lblAvailableAttributes)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(scrollPane, 100, 150, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(btnCreateAttribute)
        ));

        attrTable = createTable();
        attrTable.setRowSelectionAllowed(false);
        attrTable.setShowVerticalLines(false);
        attrTable.setShowHorizontalLines(false);
        attrTable.setShowGrid(false);
        attrTable.setFillsViewportHeight(true);
        CopyPasteEnabler.enable(attrTable, true, false);
        scrollPane.setViewportView(attrTable);
        setLayout(groupLayout);

        // Wires the create button and draws the table, which stays empty until reloadDataSettings
        // fills the working copy.
        setupComponents();
    }

    public void reloadDataSettings() {
        // Clearing first drops any unapplied edits, including deletions and new entries, so the
        // copy then mirrors the layer.
        settings.clear();
        layer.getAttributesManager().getAttributes().stream().map(AttributesTablePanel::buildDataSettings)
                .forEach(dataSettings -> settings.put(dataSettings.uuid, dataSettings));
        updateTable();
    }

    public void applyDataSettings() {

        // An attribute whose UUID is no longer a key in the working copy was deleted in the table.
        List<LabelAttribute> attributesToRemove = (List) layer.getAttributesManager().getAttributes().stream()
                .filter(a -> !settings.containsKey(UUID.fromString(a.getUUID())))
                .collect(Collectors.toList());
        // Collected into a list before removing so that the attribute collection is not modified
        // while it is being streamed. The values of a removed attribute go with it from the dataset.
        attributesToRemove.stream().forEach(a -> {
            layer.getAttributesManager().removeAttribute(a);
            layer.getDataset().removeDiscreteAttribute(a.getName());
            layer.getDataset().removeNumericAttribute(a.getName());
        });

        // Removals run before this loop, so a new attribute may reuse the name of one just
        // deleted: the dataset has already freed that name, and its add method accepts it.
        settings.values().stream().forEach(s -> {
            LabelAttribute attribute = layer.getAttributesManager().getAttributeByUUID(s.uuid.toString());
            if (attribute != null) {
                // Only renames the attribute, and its dataset map with it. The type of an existing
                // attribute is never changed here.
                layer.getDataset().renameAttribute(attribute.getName(), s.name);
                attribute.setName(s.name);
            }
            else {
                // attribute did not exist before, so add it
                attribute = buildAttribute(s, layer);
                // buildAttribute returns null for an undefined type, and such entries are skipped
                // rather than added.
                if (attribute != null) {
                    layer.getAttributesManager().addAttribute(attribute);
                }
            }
        });
    }

    /**
     * Puts a new entry at the end of the row order, or replaces the entry with the same UUID in
     * place; the table is not redrawn here.
     */
    public void addOrUpdateDataSettings(DataSettings dataSettings) {
        settings.put(dataSettings.uuid, dataSettings);
    }

    /**
     * Checks for an exact, case-sensitive match against the working copy only, so the name of an
     * attribute deleted but not yet applied counts as free.
     */
    boolean attributeNameExits(String name) {
        for (DataSettings s : settings.values()) {
            if (s.name.equals(name))
                return true;
        }
        return false;
    }

    private void setupComponents() {
        btnCreateAttribute.addActionListener(e -> {
            // The table is redrawn from the working copy once setVisible returns.
            new CreateOrEditAttributeDialog(layer.getModel(), this).setVisible(true);
            updateTable();
        });
        updateTable();
    }

    private JTable createTable() {
        DefaultTableModel tableModel = new DefaultTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                // Rows are protected by position, not by name, so this relies on x, y and value
                // being the first three entries in the working copy.
                if (row < 3) // x, y and value attributes (never editable)
                    return false;
                // Only the two button columns are editable, because JTable passes clicks to a cell
                // editor only on editable cells; the name and type columns stay read-only.
                return column == 2 || column == 3;
            }
        };
        tableModel.setRowCount(0);
        tableModel.setColumnCount(4);

        JTable table = new JTable(tableModel);
        table.getColumnModel().getColumn(0).setHeaderValue("Name");
        table.getColumnModel().getColumn(1).setHeaderValue("Type");
        table.getColumnModel().getColumn(1).setPreferredWidth(100);
        table.getColumnModel().getColumn(1).setMaxWidth(100);
        table.getColumnModel().getColumn(2).setHeaderValue("");
        table.getColumnModel().getColumn(3).setHeaderValue("");

        ButtonCellRenderer bcrEdit = new ButtonCellRenderer();
        table.getColumnModel().getColumn(2).setCellRenderer(bcrEdit);
        table.getColumnModel().getColumn(2).setCellEditor(bcrEdit);
        table.getColumnModel().getColumn(2).setPreferredWidth(50);
        table.getColumnModel().getColumn(2).setMaxWidth(50);

        ButtonCellRenderer bcrDelete = new ButtonCellRenderer();
        table.getColumnModel().getColumn(3).setCellRenderer(bcrDelete);
        table.getColumnModel().getColumn(3).setCellEditor(bcrDelete);
        table.getColumnModel().getColumn(3).setPreferredWidth(50);
        table.getColumnModel().getColumn(3).setMaxWidth(50);

        return table;
    }

    private void updateTable() {
        DefaultTableModel tm = (DefaultTableModel) attrTable.getModel();
        // An open cell editor is stopped before the rows are cleared, because the row it is
        // editing is about to be removed.
        if (attrTable.getCellEditor() != null) {
            attrTable.getCellEditor().stopCellEditing();
        }
        tm.setRowCount(0);
        settings.values().forEach(dataSettings -> {
            String name = dataSettings.name;
            String dataType = dataSettings.dataType.toString();

            JButton btnEdit;
            JButton btnDelete;
            // Each row's button listeners capture this entry and its name as they were when the
            // table was last drawn.
            if (!finalAttributeNames.contains(name)) {
                btnEdit = new JIconButton(ViaResource.getIcon("images/rename_small.png"));
                btnEdit.addActionListener(e -> {
                    // The dialog gets a new DataSettings built from this entry rather than the
                    // entry itself.
                    DataSettings copy = new DataSettings(dataSettings);
                    new CreateOrEditAttributeDialog(layer.getModel(), this, copy).setVisible(true);
                    updateTable();
                });
                btnEdit.setToolTipText("Edit this attribute");
                btnDelete = new JIconButton(DefaultViaIcons.X_16);
                btnDelete.addActionListener(e -> {
                    int delete = JOptionPane.showConfirmDialog(this,
                            "Do you really want to delete attribute '" + name + "'?", "Delete attribute",
                            JOptionPane.YES_NO_OPTION);
                    if (delete == JOptionPane.YES_OPTION) {
                        // Deleting here touches only the working copy; the attribute and its
                        // values leave the layer when applyDataSettings runs.
                        settings.remove(dataSettings.uuid);
                        updateTable();
                    }
                });
                btnDelete.setToolTipText("Delete this attribute");
            }
            else {
                btnEdit = null;
                btnDelete = null;
            }

            // Fixed-name rows carry null in both button columns.
            tm.addRow(new Object[] { name, dataType, btnEdit, btnDelete });
        });

        attrTable.repaint();
    }

    private static DataSettings buildDataSettings(LabelAttribute attribute) {
        DataSettings settings = new DataSettings();

        // getUUID must return a valid UUID string, because UUID.fromString throws
        // IllegalArgumentException otherwise.
        settings.uuid = UUID.fromString(attribute.getUUID());
        settings.name = attribute.getName();
        // Discrete is tested before numeric, and any other attribute kind becomes undefined, which
        // buildAttribute later turns into null.
        if (attribute instanceof DiscreteLabelAttribute) {
            settings.dataType = DataSettings.DataType.discrete;
        }
        else if (attribute instanceof NumericLabelAttribute) {
            settings.dataType = DataSettings.DataType.numeric;
        }
        else {
            settings.dataType = DataSettings.DataType.undefined;
        }
        // Every entry built here is marked editable and deletable, so row protection comes only
        // from finalAttributeNames and the row index.
        settings.isEditable = true;
        settings.isDeletable = true;

        return settings;
    }

    private static LabelAttribute buildAttribute(DataSettings settings, LabelLayer layer) {
        switch (settings.dataType) {
            case discrete: {
                // Each new attribute gets a fresh map in the dataset under its name and reads its
                // values through it; a label with no entry yields
                // LabelDataset.defaultDiscreteValue.
                Map<Id, String> discreteMap = layer.getDataset().addDiscreteAttribute(settings.name);
                return new DiscreteLabelAttributeImpl(attributeFactory, settings.uuid.toString(), layer, settings.name,
                        label -> discreteMap.getOrDefault(label.getId(), LabelDataset.defaultDiscreteValue),
                        DiscreteLabelAttributeImpl.fromMap(discreteMap));
            }

            case numeric: {
                // numericMap.get falls back to the map's no-entry value, which was
                // LabelDataset.defaultNumericValue when the map was created, so a label with no
                // stored value reads as NaN unless that default was changed.
                TObjectDoubleHashMap<Id> numericMap = layer.getDataset().addNumericAttribute(settings.name);
                return new NumericLabelAttributeImpl(attributeFactory, settings.uuid.toString(), layer, settings.name,
                        label -> numericMap.get(label.getId()), NumericLabelAttributeImpl.fromTMap(numericMap));
            }

            case undefined:
            default:
                return null;
        }
    }

}
