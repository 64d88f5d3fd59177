/*
 * Builds one editable row describing a coordinate: a name field, choosers for the X and Y
 * attributes, a CRS chooser and a delete button. The row is filled from the dataset's numeric
 * attributes and, if one is given, from an existing coordinate description, whose values become
 * the initial selections. The row keeps one uuid for its whole life, and the delete button hands
 * that uuid to the supplied deleter. Getters let the owner read the current name, attributes and
 * CRS back out. Column widths match HeaderPanel, so the headings line up above the rows.
 */
package com.welrania.via.extensions.xyPlotter.layer.setup;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.gui.CrsComboBox;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.UUID;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CoordinatePanel extends JPanel {
    private final String uuid;
    /**
     * May be null for a new row. setCoordinateInfo replaces it without changing uuid.
     */
    private XyCoordinateInfo coordInfo;
    private JTextField txtName;
    private CrsComboBox crsChooser;
    private JComboBox<String> yChooser;
    private JComboBox<String> xChooser;
    private JButton btnDelete;

    CoordinatePanel(final XyDataset dataset, final XyCoordinateInfo coordInfo,
                    final ViaModel model, final CoordinateDeleter deleter) {
        this.setOpaque(false);
       // A new coordinate gets a random UUID so the delete callback can still identify the row,
       // while an existing coordinate keeps its own id.
       this.uuid = coordInfo == null ? UUID.randomUUID().toString() : coordInfo.uuid;
        this.coordInfo = coordInfo;

        xChooser = new JComboBox<>();

        yChooser = new JComboBox<>();

        crsChooser = new CrsComboBox(model, true);

        txtName = new JTextField();
        txtName.setText(coordInfo == null ? "untitled" : coordInfo.name);
        txtName.setColumns(10);

        btnDelete = new JIconButton(DefaultViaIcons.X_16);
        GroupLayout groupLayout = new GroupLayout(this);
        // Name, X, Y and CRS have preferred widths of 150, 120, 120 and 100 and can grow. The
        // delete button is pinned to 24 px.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                    .addComponent(txtName, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(xChooser, 0, 120, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(yChooser, 0, 120, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(crsChooser, 0, 100, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnDelete, 24, 24, 24))
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                    	.addComponent(crsChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(yChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(xChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnDelete, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap())
        );
        this.setLayout(groupLayout);

        setupComponents(dataset, deleter);

    }

    /**
     * Forwards every document event (insert, remove or attribute change) as an ActionEvent with id
     * 1 and command "CHANGE", with the name field as its source. The listener therefore hears each
     * edit as it is typed.
     */
    void addNameChangeListener(final ActionListener nameChangelistener) {
        txtName.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(final DocumentEvent e) {
                nameChangelistener.actionPerformed(new ActionEvent(txtName, 1, "CHANGE"));
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                nameChangelistener.actionPerformed(new ActionEvent(txtName, 1, "CHANGE"));
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                nameChangelistener.actionPerformed(new ActionEvent(txtName, 1, "CHANGE"));
            }
        });
    }

    private void setupComponents(final XyDataset dataset, final CoordinateDeleter deleter) {
        int n;
        n=dataset.getAttributeNames().size();
        // Attribute names and types are parallel lists read at the same index. Only types that
        // DoubleUtils accepts as double-compatible are offered, so both choosers hold the same
        // numeric subset in dataset order.
        for (int i = 0; i < n; i++) {
            final String name = dataset.getAttributeNames().get(i);
            final Class<?> type = dataset.getAttributeTypes().get(i);
            if (DoubleUtils.isDoubleCompatibleClass(type)) {
                xChooser.addItem(name);
                yChooser.addItem(name);
            }
        }

        // Requires at least one numeric attribute, since setSelectedIndex(0) on an empty combo box
        // throws IllegalArgumentException.
        if (coordInfo == null) {
            xChooser.setSelectedIndex(0);
            yChooser.setSelectedIndex(0);
            crsChooser.setSelectedIndex(0);
        } else {
            // The non-editable combo box ignores an attribute name that is not among the numeric
            // choices, which leaves the first numeric attribute selected.
            xChooser.setSelectedItem(coordInfo.xAttributeName);
            yChooser.setSelectedItem(coordInfo.yAttributeName);
            // A missing CRS falls back to the chooser's first entry.
            if (coordInfo.crs == null) {
                crsChooser.setSelectedIndex(0);
            } else {
                crsChooser.setSelectedItem(coordInfo.crs);
            }
        }

        // The lambda reads the final uuid field, so the deleter receives the id the row was built
        // with.
        btnDelete.addActionListener(e -> deleter.deleteCoordinate(uuid));
        btnDelete.setToolTipText("Delete this coordinate");
    }

    /**
     * @return the coordinateInfo
     */
    XyCoordinateInfo getCoordinateInfo() {
        return coordInfo;
    }

    /**
     * @param coordInfo the coordinateInfo to set
     */
    void setCoordinateInfo(final XyCoordinateInfo coordInfo) {
        this.coordInfo = coordInfo;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * @return the name
     */
    public String getCoordinateName() {
        return txtName.getText();
    }

    String getXAttribute() {
        // Null if the dataset offered no numeric attributes.
        return (String) xChooser.getSelectedItem();
    }

    String getYAttribute() {
        return (String) yChooser.getSelectedItem();
    }

    public Preferences.KnownCrs getCrs() {
        return crsChooser.getCrs();
    }

    public void dispose() {
        crsChooser.dispose();
    }

    public interface CoordinateDeleter {
        void deleteCoordinate(String uuid);
    }
}
