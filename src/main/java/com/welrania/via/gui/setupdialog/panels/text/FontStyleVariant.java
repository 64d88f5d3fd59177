/*
 * Edits a font name and, optionally, a font size. The combo box holds two fixed entries followed
 * by the fonts from FontUtils.supportedFonts(). Both fixed entries read back as null. The size
 * spinner holds a double from 1 to 300 in steps of 1, starting at 14. It is hidden when the
 * constructor is told there is no font size, but its value can still be set and read.
 */
package com.welrania.via.gui.setupdialog.panels.text;

import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.utils.FontUtils;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

public class FontStyleVariant extends VariantPanel {

  private final JComboBox<String> fontChooser;
  private final SpinnerNumberModel sizeChooserModel;
  private final JSpinner sizeChooser;

  public FontStyleVariant(boolean hasFontSize) {
    JLabel lblFont = new JLabel("Font:");
    JLabel lblSize = new JLabel("Size:");
    fontChooser = new JComboBox<>();
    // The prototype string sets the combo box's preferred width from one sample value instead of
    // measuring every font name.
    fontChooser.setPrototypeDisplayValue("Helvetica Neue Bold Narrow______");
    fontChooser.addItem("Default Font");
    // A blank second entry; getFontName treats indices 0 and 1 alike and returns null for both.
    fontChooser.addItem("");
    for (String fontname : FontUtils.supportedFonts()) {
      fontChooser.addItem(fontname);
    }
    // Initial 14, minimum 1, maximum 300, step 1; the model holds doubles, so setFontSize can pass
    // its argument straight in.
    sizeChooserModel = new SpinnerNumberModel(14.0, 1.0, 300.0, 1.0);
    sizeChooser = new JSpinner(sizeChooserModel);
    GroupLayout groupLayout = new GroupLayout(this);
    groupLayout.setHorizontalGroup(
        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblFont)
                    .addComponent(lblSize))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(sizeChooser, GroupLayout.PREFERRED_SIZE, 75,
                        GroupLayout.PREFERRED_SIZE)
                    .addComponent(fontChooser, GroupLayout.PREFERRED_SIZE, 249,
                        GroupLayout.PREFERRED_SIZE))
                .addContainerGap()));
    groupLayout.setVerticalGroup(
        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFont)
                    .addComponent(fontChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSize)
                    .addComponent(sizeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE))
                .addContainerGap()));
    setLayout(groupLayout);

    // GroupLayout by default leaves no space for invisible components, so hiding the size label
    // and spinner after layout removes that row from the panel.
    if (!hasFontSize) {
      lblSize.setVisible(false);
      sizeChooser.setVisible(false);
    }

  }

  @Override
  public String getTitle() {
    return "Style";
  }

  public void setFontName(String fontName) {
    // Null selects index 0, the "Default Font" entry, which getFontName turns back into null.
    if (fontName == null) {
      fontChooser.setSelectedIndex(0);
    } else {
      // A name not present in the list leaves the current selection unchanged, since the combo box
      // is not editable.
      fontChooser.setSelectedItem(fontName);
    }
  }

  public String getFontName() {
    // Indices 0 and 1 are the two fixed entries; e.g. index 0 or 1 gives null, and index 2 gives
    // the first supported font.
    if (fontChooser.getSelectedIndex() < 2) {
      return null;
    }
    return (String) fontChooser.getSelectedItem();
  }

  public void setFontSize(double size) {
    // The double is boxed to a Double, the same type as the model's bounds and step.
    sizeChooserModel.setValue(size);
  }

  public float getFontSize() {
    // The model's number is narrowed to float; e.g. 14.0 comes back as 14.0f.
    return sizeChooserModel.getNumber().floatValue();
  }

}
