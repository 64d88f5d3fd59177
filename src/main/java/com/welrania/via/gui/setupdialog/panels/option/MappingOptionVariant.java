/*
 * Lets the user map attribute values to options, with a MultiAttributeOptionEditor doing the work.
 * That editor supplies both the attribute chooser and the editor panel; this class only lays them
 * out and forwards calls. The chooser and its label share the top row, and the editor panel fills
 * the space below it. The attribute name, the mapping and disposal all pass through to the one
 * editor created in the constructor.
 */
package com.welrania.via.gui.setupdialog.panels.option;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.editors.option.MultiAttributeOptionEditor;
import com.welrania.via.gui.setupdialog.providers.OptionMappingProvider;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.mapping.option.OptionMapping;

import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class MappingOptionVariant<E> extends VariantPanel {

  private static final long serialVersionUID = 1L;
  /**
   * Holds all state of this variant; every getter and setter below delegates to it.
   */
  private final MultiAttributeOptionEditor<E> optionEditor;

  public MappingOptionVariant(AttributesManager<? extends Attribute> attributes,
      OptionMappingProvider options, List<Option<E>> allOptions, String optionType) {
    JLabel lblAttribute = new JLabel("Attribute");
    // The chooser and panel are taken from the editor after it is built, so the components laid
    // out here are the editor's own and reflect its state.
    optionEditor = new MultiAttributeOptionEditor<>(attributes, options, allOptions, optionType);
    JComponent attributeChooser = optionEditor.getAttributeChooser();
    JPanel panel = optionEditor.getEditorPanel();

    GroupLayout groupLayout = new GroupLayout(this);
    // Label and chooser share a row, with the chooser preferring 382 and able to grow. The editor
    // panel spans the full width below and prefers 450.
    groupLayout
        .setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(lblAttribute)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(attributeChooser, 0,
                        382, Short.MAX_VALUE))
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE));
    // Vertically the chooser row sits above the editor panel, which prefers a height of 261 and
    // takes any extra height.
    groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
            .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblAttribute)
                .addComponent(attributeChooser, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(panel, GroupLayout.DEFAULT_SIZE, 261, Short.MAX_VALUE)));
    setLayout(groupLayout);
  }

  @Override
  public String getTitle() {
    return "Attribute Mapping";
  }

  public void setAttributeName(String attributeName) {
    // A null name is ignored, leaving whatever attribute the editor already has selected.
    if (attributeName != null) {
      optionEditor.setAttributeByName(attributeName);
    }
  }

  public String getAttributeName() {
    Attribute attribute = optionEditor.getAttribute();
    // Returns null when the editor has no attribute selected, so callers must handle a null name.
    if (attribute == null) {
      return null;
    }
    return attribute.getName();
  }

  public OptionMapping getOptionMapping() {
    return optionEditor.getOptionMapping();
  }


  @Override
  public void dispose() {
    // The editor was created by this panel, so it is released here after the panel itself.
    super.dispose();
    optionEditor.dispose();
  }
}
