/*
 * Builds the Swing form for a shape dataset's read options: source and target coordinate systems,
 * text encoding, axis order and, when there are several, which layer to read. Each control's
 * action listener calls the dataset's reload, so any change re-reads the data with the new
 * settings. setLayers refills the layer list and sets a flag while it does so, so that its own
 * changes to the list do not start reloads. dispose releases the two CRS choosers.
 */
package com.welrania.via.extensions.shapeFile.data;

import com.welrania.utils.data.NamedObject;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.swing.combobox.SeparatorComboBox;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.CrsChooser;
import com.welrania.via.gui.EncodingComboBox;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.jdesktop.swingx.JXBusyLabel;

class SettingsPanel extends JPanel {

    JLabel lblLayer = new JLabel("Layer: ");
    JComboBox<String> layerChooser = new JComboBox<>();
    /**
     * True only while setLayers rebuilds the chooser. The chooser's listener checks this flag so
     * that removeAllItems, addItem and setSelectedItem do not start a reload while the list is
     * half built.
     */
    boolean layersUpdating = false;
    private final ShapeFileDataset dataset;
    /**
     * The 16x16 busy indicator sits beside the "Convert Coordinates" heading and starts hidden.
     */
    JXBusyLabel busyLabel = new JXBusyLabel(new Dimension(16, 16));

    JCheckBox longitudeFirst;
    CrsChooser fromCRS;
    CrsChooser toCRS;
    SeparatorComboBox<NamedObject<Charset>> encodings;

    public SettingsPanel(ViaModel model, ShapeFileDataset dataset) {
        this.dataset = dataset;
        this.busyLabel.setVisible(false);
        this.fromCRS = new CrsChooser(model, false);
        this.toCRS = new CrsChooser(model, false);
        // Both choosers start on EPSG:4326, which is WGS 84, so by default the coordinates are not
        // converted.
        CoordinateReferenceSystem wgs84 = CoordinateTransformationFactory.findCRS("EPSG:4326");
        this.fromCRS.setCrs(wgs84);
        this.toCRS.setCrs(wgs84);
        // The default encoding depends on the file ending, checked without regard to case. For
        // example, "roads.SHP" gets ISO-8859-1, while "roads.geojson" or "roads.gpkg" gets UTF-8.
        this.encodings = (SeparatorComboBox) new EncodingComboBox(dataset.getFilename().toUpperCase(Locale.ROOT).endsWith(".SHP")
                ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        // The prototype value makes the combo box take the width of a fixed 15-letter label
        // instead of the width of its widest charset name.
        this.encodings.setPrototypeDisplayValue(new NamedObject<Charset>(null, "ABCDEFGHIJKLMNO"));
        this.longitudeFirst = new JCheckBox("Use Long/Lat instead of Lat/Long");
        // Long/Lat order is selected by default; the tooltip tells users to toggle it when shapes
        // appear in the wrong place and rotated.
        this.longitudeFirst.setSelected(true);
        this.longitudeFirst.setToolTipText("If your shapes are displayed at the wrong location and rotated by 90 degress, toggle this setting.");


        // The layer row stays hidden until setLayers receives more than one layer.
        this.layerChooser.setVisible(false);
        this.lblLayer.setVisible(false);
        // A single shared listener, so a change to a CRS, the encoding or the axis order re-reads
        // the whole dataset.
        ActionListener reload = l -> this.dataset.reload();
        this.fromCRS.addActionListener(reload);
        this.toCRS.addActionListener(reload);
        this.encodings.addActionListener(reload);
        this.longitudeFirst.addActionListener(reload);
        // The layer chooser's listener is the only one with a guard, because only this control is
        // also changed in code by setLayers.
        this.layerChooser.addActionListener(l -> {
            if (!this.layersUpdating) {
                this.dataset.reload();
            }
        });

        JLabel lblConvert = new JLabel("Convert Coordinates");
        JLabel lblFrom = new JLabel("from");
        JLabel lblTo = new JLabel("to");
        JLabel lblEncoding = new JLabel("Encoding");

        // There are two columns: labels on the left and stretchable controls on the right. A
        // flexible gap pushes the busy label to the right edge of the heading row. From top to
        // bottom the rows are layer, heading, from, to, encoding and the checkbox.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
                groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addComponent(lblConvert)
                                        .addPreferredGap(ComponentPlacement.UNRELATED, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                                        .addComponent(busyLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addComponent(longitudeFirst)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                .addComponent(lblLayer)
                                                .addComponent(lblEncoding)
                                                .addComponent(lblTo)
                                                .addComponent(lblFrom))
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                .addComponent(layerChooser, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                                                .addComponent(toCRS, 50, 100, Short.MAX_VALUE)
                                                .addComponent(encodings, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                                                .addComponent(fromCRS, 50, 100, Short.MAX_VALUE))))
                        .addContainerGap()
        );
        groupLayout.setVerticalGroup(
                groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                                .addComponent(lblLayer)
                                .addComponent(layerChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                                .addComponent(lblConvert)
                                .addComponent(busyLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                                .addComponent(fromCRS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(lblFrom))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                                .addComponent(lblTo)
                                .addComponent(toCRS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                                .addComponent(lblEncoding)
                                .addComponent(encodings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(longitudeFirst)
                        .addContainerGap()
        );
        setLayout(groupLayout);
    }

    /**
     * Replaces the chooser's items with layers and then selects selected. The row is shown only
     * when more than one item is present. For example, ["a"] or an empty list hides the row, and
     * ["a", "b"] shows it.
     */
    void setLayers(List<String> layers, String selected) {
        layersUpdating = true;
        layerChooser.removeAllItems();
        for (String l : layers) {
            layerChooser.addItem(l);
        }
        layerChooser.setSelectedItem(selected);
        boolean visible = layerChooser.getItemCount() > 1;
        layerChooser.setVisible(visible);
        lblLayer.setVisible(visible);
        // Cleared again after the final setVisible call, so from here on user selections reload
        // the dataset.
        layersUpdating = false;
    }

    /**
     * Only the two CRS choosers are disposed; the remaining components have no dispose call here.
     */
    public void dispose() {
        this.fromCRS.dispose();
        this.toCRS.dispose();
    }
}
