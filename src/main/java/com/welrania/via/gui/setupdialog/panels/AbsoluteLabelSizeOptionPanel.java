/*
 * Builds a label-sizing options panel with a checkbox that turns zoom scaling on and, indented
 * below it, a row that hides labels smaller than a pixel threshold. The indented row (hide
 * checkbox, number field and unit label) is enabled only while the zoom checkbox is selected. The
 * constructor, the checkbox's action listener and setScaleWithZoom each reapply that rule. Callers
 * fill the panel through the setters and read it back through the getters.
 */
package com.welrania.via.gui.setupdialog.panels;

import com.welrania.utils.swing.textfields.DecimalField;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AbsoluteLabelSizeOptionPanel extends JPanel {

    private DecimalField minSize;
    private JCheckBox chckbxSizeScalesWith = new JCheckBox("Size scales with zoom");
    private JCheckBox chckbxHideLabelsBeing;
    private JLabel lblPixelsOnScreen;

    public AbsoluteLabelSizeOptionPanel() {
        this("labels");
    }

    public AbsoluteLabelSizeOptionPanel(String name) {
        // The name parameter changes only the wording of this checkbox; the no-argument
        // constructor passes "labels".
        chckbxHideLabelsBeing = new JCheckBox("Hide " + name + " being smaller than");
        minSize = new DecimalField(5.0, 5);
        lblPixelsOnScreen = new JLabel("pixels on screen");

        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(chckbxSizeScalesWith)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addGap(29)
                            .addComponent(chckbxHideLabelsBeing)
                            .addComponent(minSize, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                            .addComponent(lblPixelsOnScreen)))
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(chckbxSizeScalesWith)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(chckbxHideLabelsBeing)
                        .addComponent(minSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblPixelsOnScreen)))
        );
        setLayout(groupLayout);

        {
            // A new JCheckBox starts unselected, so the threshold row starts disabled until zoom
            // scaling is turned on.
            boolean scaleWithZoom = chckbxSizeScalesWith.isSelected();
            chckbxHideLabelsBeing.setEnabled(scaleWithZoom);
            minSize.setEnabled(scaleWithZoom);
            lblPixelsOnScreen.setEnabled(scaleWithZoom);
        }

        chckbxSizeScalesWith.addActionListener(e -> {
            boolean enabled = chckbxSizeScalesWith.isSelected();
            chckbxHideLabelsBeing.setEnabled(enabled);
            minSize.setEnabled(enabled);
            lblPixelsOnScreen.setEnabled(enabled);
        });

        setOpaque(false);
    }

    public void setScaleWithZoom(boolean scaleWithZoom) {
        // setSelected does not fire action events, so the listener registered in the constructor
        // does not run here and the enabled states must be set explicitly below.
        chckbxSizeScalesWith.setSelected(scaleWithZoom);
        chckbxHideLabelsBeing.setEnabled(scaleWithZoom);
        minSize.setEnabled(scaleWithZoom);
        lblPixelsOnScreen.setEnabled(scaleWithZoom);
    }

    public boolean isScaleWithZoom() {
        return chckbxSizeScalesWith.isSelected();
    }

    public void setUseLowerLimit(boolean useLowerLimit) {
        chckbxHideLabelsBeing.setSelected(useLowerLimit);
    }

    /**
     * The selection survives disabling, so this can return true while isScaleWithZoom is false.
     */
    public boolean isUseLowerLimit() {
        return chckbxHideLabelsBeing.isSelected();
    }

    public void setLowerLimit(float minSize) {
        this.minSize.setValue(minSize);
    }

    /**
     * The field's value is cast to float on the way out.
     */
    public float getLowerLimit() {
        return (float)minSize.getValue();
    }
}
