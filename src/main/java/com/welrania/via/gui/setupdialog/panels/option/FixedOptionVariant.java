/*
 * Shows a labelled combo box filled from a fixed list of options, drawn with OptionRenderer. The
 * constructor adds the options in list order and places the label and box on one row. setOption
 * and getOption then write and read the combo box selection directly.
 */
package com.welrania.via.gui.setupdialog.panels.option;

import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.editors.option.OptionRenderer;
import com.welrania.via.mapping.option.Option;

import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

/**
 * An option picker panel that does not attach this value to any attribute.
 */
public class FixedOptionVariant<E> extends VariantPanel {
  private static final long serialVersionUID = 1L;
  private final String title;
  private final JComboBox<Option<E>> optionChooser;

  public FixedOptionVariant(String title, List<Option<E>> allOptions) {
    // The panel title gets the "Single " prefix while the label below shows the bare title; e.g.
    // title "Color" gives panel title "Single Color" and label text "Color".
    this.title = "Single " + title;
    optionChooser = new JComboBox<>();
    for (Option<E> option : allOptions) {
      optionChooser.addItem(option);
    }
    optionChooser.setRenderer(new OptionRenderer<>());

    JLabel label = new JLabel(title);
    GroupLayout groupLayout = new GroupLayout(this);
    // The label keeps its preferred size, the chooser is held at a preferred width of 220, and the
    // trailing gap can grow, so any extra width stays at the right edge.
    groupLayout.setHorizontalGroup(
        groupLayout.createSequentialGroup()
            .addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(optionChooser, GroupLayout.PREFERRED_SIZE, 220,
                GroupLayout.PREFERRED_SIZE)
            .addContainerGap(1, Short.MAX_VALUE));
    groupLayout.setVerticalGroup(
        groupLayout.createSequentialGroup()
            .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(label)
                .addComponent(optionChooser, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addContainerGap());
    setLayout(groupLayout);
  }

  @Override
  public String getTitle() {
    return title;
  }

  public void setOption(Option<E> option) {
    // For a non-editable JComboBox, an option that is not among the added items leaves the
    // selection unchanged.
    optionChooser.setSelectedItem(option);
  }

  public Option<E> getOption() {
    // The first item added becomes selected, so this returns the first option until changed; with
    // an empty option list it returns null.
    return (Option<E>) optionChooser.getSelectedItem();
  }

}
