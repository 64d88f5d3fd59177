/*
 * Runs a modal import dialog in which the user picks the ID attribute, an optional time attribute
 * and the attributes to import, all from one array of names. Because the dialog is modal, showing
 * it blocks until handleOk or handleCancel hides it, and the caller then reads the results through
 * the getters. Only handleOk fills them in. After a cancel the selected set stays null and both
 * indices stay -1, which is how a caller tells the two outcomes apart.
 */
package com.welrania.via.gui.setupdialog.panels.attributes;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.combobox.SeparatorComboBox;
import com.welrania.utils.swing.tables.CustomTableModel;

import java.awt.Frame;
import java.util.HashSet;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

public class AttributeImportChooser extends EscapeDialog {

    private static final long serialVersionUID = 1L;
    private final JTable attrTable;
    private final JComboBox<String> idChooser;
    private final JButton btnCancel;
    private final JButton btnOk;
    private final SeparatorComboBox<String> timeAttributeChooser;
    /**
     * Null until handleOk runs; a non-null set, possibly empty, means the user confirmed.
     */
    private Set<String> attributesToBeImported = null;
    /**
     * Index into the attributeNames array, or -1 when unset or nothing was chosen.
     */
    private int idAttributeIndex = -1;
    /**
     * Also an index into attributeNames, with -1 meaning no time attribute.
     */
    private int timeAttributeIndex = -1;

    public AttributeImportChooser(Frame owner, String idName, String[] attributeNames) {
        super(owner);
        setModal(true);

        JLabel lblLinkId = new JLabel(idName + ":");

        idChooser = new JComboBox<>(attributeNames);

        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel Import");

        JLabel lblSelectAttributesTo = new JLabel("Select attributes to be imported:");

        JScrollPane scrollPane = new JScrollPane();

        JLabel lblTimeAttribute = new JLabel("Time attribute:");

        timeAttributeChooser = new SeparatorComboBox<>();
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.TRAILING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(scrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                        .addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
                            .addComponent(lblLinkId)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(idChooser, 0, 277, Short.MAX_VALUE))
                        .addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
                            .addComponent(btnCancel)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(btnOk))
                        .addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
                            .addComponent(lblTimeAttribute)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(timeAttributeChooser, 0, 261, Short.MAX_VALUE))
                        .addComponent(lblSelectAttributesTo, Alignment.LEADING))
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblLinkId)
                        .addComponent(idChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                    	.addComponent(lblTimeAttribute)
                    	.addComponent(timeAttributeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(lblSelectAttributesTo)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(btnOk)
                        .addComponent(btnCancel))
                    .addContainerGap())
        );

        // The column classes matter here. JTable draws a Boolean column as checkboxes, and only
        // that column is editable, so users can toggle rows but not rename attributes.
        attrTable = new JTable(new CustomTableModel(0, 2)
                .columnNames("", "Attribute")
                .columnClasses(Boolean.class, String.class)
                .editableColumns(true, false));
        attrTable.setFillsViewportHeight(true);
        scrollPane.setViewportView(attrTable);
        getContentPane().setLayout(groupLayout);

        setupComponents(attributeNames);
    }

    public void handleOk() {
        // The ID combo lists attributeNames with nothing before them, so its index maps straight
        // onto the array; an empty combo gives -1.
        idAttributeIndex = idChooser.getSelectedIndex();
        timeAttributeIndex = timeAttributeChooser.getSelectedIndex() - 2; //decrease by 2 because of "None" and separator
        // Worked cases: the first attribute (combo index 2) gives 0. "None" (index 0) gives -2 and
        // the separator slot (index 1) gives -1. No selection gives -1 - 2 = -3. All three of
        // those end as -1 here.
        if (timeAttributeIndex < 0) {
        	timeAttributeIndex = -1;
        }
        // A fresh set is built each time, so a second OK keeps no names from an earlier one;
        // duplicate names in the table collapse into one entry.
        attributesToBeImported = new HashSet<>();
        int n = attrTable.getRowCount();
        for (int i = 0; i < n; ++i) {
            Object b = attrTable.getValueAt(i, 0);
            // The instanceof check also skips a null cell instead of failing when unboxing it.
            if (b instanceof Boolean && (Boolean)b) {
                attributesToBeImported.add((String)attrTable.getValueAt(i, 1));
            }
        }
        // Hiding the modal dialog is what returns control to the code that showed it.
        setVisible(false);
    }

    public void handleCancel() {
        setVisible(false);
    }

    public int getIdAttributeIndex() {
        return idAttributeIndex;
    }
    
    public int getTimeAttributeIndex() {
    	return timeAttributeIndex;
    }

    public Set<String> getSelectedAttributes() {
        return attributesToBeImported;
    }

    private void setupComponents(String[] attributeNames) {
        setCancelButton(btnCancel);
        setOkButton(btnOk);

        CustomTableModel model = (CustomTableModel)attrTable.getModel();
        for (String attribute : attributeNames) {
            // Every attribute starts checked, so by default all are imported.
            model.addRow(new Object[] { Boolean.valueOf(true), attribute });
        }
        
        // The time combo's first two entries are "None" and a separator, which is why handleOk
        // subtracts 2 from its index.
        timeAttributeChooser.addItem("None");
        timeAttributeChooser.addSeparator();
        
        for(String attr : attributeNames) {
        	timeAttributeChooser.addItem(attr);
        }
        
        // Packs only after the rows and combo items exist, so the preferred size reflects them.
        pack();
    }

}
