/*
 * Shows the attributes of an AttributesManager in a table, each with a delete button when
 * removable, beside a card panel for the selected row's settings. The table is filled once from
 * the manager, then kept in step by a change listener that adds rows on ADD events and drops them
 * on REMOVE events. The delete button only asks the manager to remove the attribute. Settings
 * panels are built on first selection and cached per attribute, so apply and dispose reach only
 * panels the user has opened.
 */
package com.welrania.via.gui.setupdialog.panels.attributes;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.NameTableCellRenderer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.Attribute.AttributePanel;
import com.welrania.via.data.attributes.AttributesChangeEvent;
import com.welrania.via.data.attributes.AttributesChangeListener;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.CardLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.DefaultTableModel;

public class AttributesManagerVariant<A extends Attribute> extends VariantPanel {

    private final AttributesManager<A> attributes;
    private DefaultTableModel tableModel;
    private JTable attributesTable;
    private final Icon deleteIcon;
    /**
     * Held in a field because each evaluation of a method reference yields a new object, and
     * dispose must remove the same instance that was added.
     */
    private final AttributesChangeListener attributesChangeListener = this::attributesChanged;
    private final JPanel attributeCardsPanel;
    private final CardLayout cardLayout;
    /**
     * Cache of created settings panels, keyed by attribute; each one is also added to the card
     * panel under the attribute's UUID.
     */
    private final Map<Attribute,AttributePanel> attributePanels = new HashMap<>();

    public AttributesManagerVariant(AttributesManager<A> attributes) {
        this.attributes = attributes;
        deleteIcon = DefaultViaIcons.X_16;

        JScrollPane scrollPane = new JScrollPane();

        attributeCardsPanel = new JPanel();
        attributeCardsPanel.setOpaque(false);
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(attributeCardsPanel, GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE)
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(attributeCardsPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                        .addComponent(scrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE))
                    .addContainerGap())
        );
        cardLayout = new CardLayout(0, 0);
        attributeCardsPanel.setLayout(cardLayout);

        // Column 0 stores the attribute object itself, not its name, and that object is what the
        // selection and removal code read back.
        tableModel = new CustomTableModel(0, 2)
                .columnNames("Attribute", "Delete")
                .editableColumns(false, true);
        attributesTable = new JTable(tableModel);
        scrollPane.setViewportView(attributesTable);
        setLayout(groupLayout);

        setupComponents();
    }

    private void setupComponents() {
        attributesTable.setFillsViewportHeight(true);
        attributesTable.setTableHeader(null);
        attributesTable.getColumnModel().getColumn(1).setMaxWidth(32);
        ButtonCellRenderer btnRenderer = new ButtonCellRenderer();
        attributesTable.getColumnModel().getColumn(0).setCellRenderer(new NameTableCellRenderer(item -> ((Attribute)item).getName()));
        // The same object serves as renderer and editor, so the button both shows and reacts to
        // clicks.
        attributesTable.getColumnModel().getColumn(1).setCellEditor(btnRenderer);
        attributesTable.getColumnModel().getColumn(1).setCellRenderer(btnRenderer);
        // Rows for existing attributes are added before the listener is registered; later
        // additions arrive through attributesChanged.
        for (A attr : attributes.getAttributes()) {
            addAttributeToTable(attr);
        }
        // NoSettingsPanel doubles as the empty card shown when no row is selected.
        attributeCardsPanel.add(new NoSettingsPanel(), NoAttributeSelected);
        cardLayout.show(attributeCardsPanel, NoAttributeSelected);
        attributes.addAttributesChangeListener(attributesChangeListener);

        attributesTable.getSelectionModel().addListSelectionListener(e -> attributeSelectionChanged());
    }

    @Override
    public void dispose() {
        attributes.removeAttributesChangeListener(attributesChangeListener);
        for (AttributePanel panel : attributePanels.values()) {
            panel.dispose();
        }
    }

    private void attributeSelectionChanged() {
        int selectedRow = attributesTable.getSelectedRow();
        if (selectedRow >= 0) {
            Attribute attribute = (Attribute)attributesTable.getValueAt(selectedRow, 0);
            // settings panels are created lazily on first selection
            if (!attributePanels.containsKey(attribute)) {
                AttributePanel panel = attribute.createSettingsPanel();
                // Attributes without their own panel get a placeholder, so every selected row has
                // a card to show.
                if (panel == null) {
                    panel = new NoSettingsPanel();
                }
                panel.setOpaque(false);
                attributePanels.put(attribute, panel);
                attributeCardsPanel.add(panel, attribute.getUUID());
            }
            cardLayout.show(attributeCardsPanel, attribute.getUUID());
        } else {
            // A selected row of -1 means no selection, so the placeholder card is shown.
            cardLayout.show(attributeCardsPanel, NoAttributeSelected);
        }
    }

    private void attributesChanged(AttributesChangeEvent event) {
        switch (event.changeType) {
        case ADD:
            // The cast is unchecked and assumes the manager announces only attributes of type A.
            addAttributeToTable((A)event.attribute);
            break;
        case REMOVE:
            removeAttributeFromTable(event.attribute);
            break;
        default:
            break;
        }
    }

    private void addAttributeToTable(A attribute) {
        // Non-removable attributes store null in the button column.
        JButton rmButton = null;
        if (attribute.isRemovable()) {
            rmButton = new JIconButton(deleteIcon);
            rmButton.addActionListener(e -> removeAttribute(attribute));
            rmButton.setToolTipText("Delete this attribute");
        }
        tableModel.addRow(new Object[] { attribute, rmButton });
    }

    private void removeAttributeFromTable(Attribute attribute) {
        int max = tableModel.getRowCount();
        // Matches by identity and stops at the first hit; the cached settings panel and its card
        // are left in place.
        for (int row = 0; row < max; ++row) {
            Attribute attr = (Attribute)tableModel.getValueAt(row, 0);
            if (attr == attribute) {
                tableModel.removeRow(row);
                return;
            }
        }
    }

    private void removeAttribute(A attribute) {
        // Ends the edit of the clicked button cell before the confirmation dialog opens, so the
        // table is not still editing a row that the removal may delete.
        attributesTable.getCellEditor().stopCellEditing();
        int option = JOptionPane.showConfirmDialog(this, "Do you really want to remove the attribute \"" + attribute.getName() + "\"?", "Remove Attribute", JOptionPane.OK_CANCEL_OPTION);
        if (option == JOptionPane.OK_OPTION) {
            // Only asks the manager; the table row goes away when the manager's REMOVE event
            // reaches attributesChanged.
            attributes.removeAttribute(attribute);
        }
    }

    @Override
    public String getTitle() {
        return "Attributes";
    }

    /**
     * Only panels opened at least once exist in the cache, so attributes that were never selected
     * are not applied.
     */
    public void apply() {
        for (AttributePanel panel : attributePanels.values()) {
            panel.apply();
        }
    }

    /**
     * Card name for the placeholder; it must differ from every attribute UUID used as a card name.
     */
    private static final String NoAttributeSelected = "ATTR:NONE";
}
