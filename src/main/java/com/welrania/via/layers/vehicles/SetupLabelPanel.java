/*
 * Form for editing an AgentGroup's label settings: the attribute to label by, the font, the font
 * size and the colour. The constructor lays out the components and then fills them from the group
 * through setupComponents. The getters read the current choices back for the caller to store.
 * Index 0 of both combo boxes is a placeholder ("None", "Default Font") that the getters turn into
 * null, matching the null the group gives for no attribute or the default font.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.utils.FontUtils;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class SetupLabelPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  private DecimalField txtFontsize;
  private JComboBox<String> attributeChooser;
  private JComboBox<String> fontChooser;
  private ColorButton btnColor;

  /**
   * Create the panel.
   */
  public SetupLabelPanel(AgentGroup group, String[] allAttributes) {
    JLabel lblShowLabel = new JLabel("Show Label");

    attributeChooser = new JComboBox<>();

    JLabel lblFont = new JLabel("Font");

    fontChooser = new JComboBox<>();

    JLabel lblSize = new JLabel("Size");

    // Starts at 12.0, which setupComponents overwrites with the group's font size.
    txtFontsize = new DecimalField(12.0, 4);

    JLabel lblColor = new JLabel("Color");

    // Starts as opaque grey ARGB, which setupComponents overwrites with the group's label colour.
    btnColor = new ColorButton("Color", 0xFF888888, true);
    GroupLayout groupLayout = new GroupLayout(this);
    // The attribute and font choosers stretch across the width. Size and Color labels share a
    // column beside a non-resizable group holding the colour button and the size field. A trailing
    // flexible gap absorbs extra width.
    groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
        groupLayout.createSequentialGroup().addContainerGap()
            .addGroup(
                groupLayout
                    .createParallelGroup(Alignment.LEADING)
                    .addComponent(attributeChooser, 0, 171, Short.MAX_VALUE)
                    .addComponent(lblShowLabel)
                    .addComponent(lblFont)
                    .addComponent(fontChooser, 0, 171, Short.MAX_VALUE)
                    .addGroup(
                        groupLayout
                            .createSequentialGroup()
                            .addGroup(
                                groupLayout.createParallelGroup(Alignment.LEADING).addComponent(lblSize)
                                    .addComponent(lblColor)).addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false).addComponent(btnColor, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
                                .addComponent(txtFontsize, GroupLayout.DEFAULT_SIZE, 60, Short.MAX_VALUE))
                            .addGap(0, 71, Short.MAX_VALUE))).addContainerGap()));
    groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
        groupLayout
            .createSequentialGroup()
            .addContainerGap()
            .addComponent(lblShowLabel)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(attributeChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(lblFont)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(fontChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblSize).addComponent(txtFontsize, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(ComponentPlacement.RELATED)
            .addGroup(groupLayout.createParallelGroup(Alignment.CENTER).addComponent(btnColor, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(lblColor)).addContainerGap(
                0, Short.MAX_VALUE)));
    setLayout(groupLayout);
    
    // Runs after layout, when all components exist; it only fills and selects values.
    setupComponents(group, allAttributes);
  }
  
  
  private void setupComponents(AgentGroup group, String[] allAttributes) {

    // The placeholders must be added first so they sit at index 0, which the getters test for.
    attributeChooser.addItem("None");
    for (String attr : allAttributes) {
      attributeChooser.addItem(attr);
    }
    fontChooser.addItem("Default Font");
    // Font choices come from FontUtils.supportedFonts, after the default entry.
    for (String fontname : FontUtils.supportedFonts()) {
      fontChooser.addItem(fontname);
    }

    String attribute = group.getLabelAttributeName();
    if (attribute == null) {
      attributeChooser.setSelectedIndex(0);
    } else {
      // A non-editable JComboBox ignores a name that isn't in its list, so an attribute missing
      // from allAttributes leaves "None" selected, since the first added item is selected.
      attributeChooser.setSelectedItem(attribute);
    }

    String font = group.getLabelFont();
    if (font == null) {
      fontChooser.setSelectedIndex(0);
    } else {
      // Same rule: an unsupported font name leaves "Default Font" selected.
      fontChooser.setSelectedItem(font);
    }

    txtFontsize.setValue(group.getLabelFontsize());

    btnColor.setColor(group.getLabelColor());
  }
  

  /**
   * Returns null for the placeholder. A real attribute literally named "None" at a later index is
   * still returned as a name.
   */
  public String getLabelAttribute() {
    if (attributeChooser.getSelectedIndex() == 0) return null;
    return (String) attributeChooser.getSelectedItem();
  }

  public String getLabelFont() {
    if (fontChooser.getSelectedIndex() == 0) return null;
    return (String) fontChooser.getSelectedItem();
  }

  public double getLabelSize() {
    return txtFontsize.getValue();
  }

  /**
   * Colour as a packed int, as ColorButton holds it.
   */
  public int getLabelColor() {
    return btnColor.getColor();
  }
}
