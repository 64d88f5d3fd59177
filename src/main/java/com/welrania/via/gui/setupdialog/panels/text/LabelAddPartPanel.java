package com.welrania.via.gui.setupdialog.panels.text;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * The last row of a label's part list: a button that asks the owning LabelVariant to add a part
 * row above it.
 */
class LabelAddPartPanel extends JPanel {

  /**
   * Holds no state of its own; every click is handed to the LabelVariant passed in.
   */
  LabelAddPartPanel(LabelVariant panel) {
    // Zero gaps keep the button flush with the row's top left corner.
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    JIconButton btnAdd = new JIconButton(DefaultViaIcons.PLUS_16);
    btnAdd.setToolTipText("Add a label part");
    btnAdd.addActionListener(e -> panel.addLabelPart());
    add(btnAdd);
  }

}
