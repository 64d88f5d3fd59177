/*
 * Edits a label as an ordered list of parts. Each part is a LabelPartPanel row inside a scrollable
 * JPanelList, and a LabelAddPartPanel is kept as the last item. setTextParts rebuilds the list and
 * adds one default part when given none. addLabelPart inserts a row before the last item, and
 * removeLabelPart is called back by each row's delete button. getTextParts and dispose handle only
 * the LabelPartPanel rows and skip the add panel.
 */
package com.welrania.via.gui.setupdialog.panels.text;

import com.welrania.utils.swing.lists.JPanelList;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class LabelVariant extends VariantPanel {

  private AttributesManager<? extends Attribute> attributes;
  /**
   * Created with the field, so the list exists before the constructor puts its component into the
   * scroll pane.
   */
  private JPanelList list = new JPanelList();

  public LabelVariant(AttributesManager<?> attributes) {
    this.attributes = attributes;
    JScrollPane scrollPane = new JScrollPane();
    GroupLayout groupLayout = new GroupLayout(this);
    // The scroll pane is the only child and stretches to fill the panel in both directions.
    groupLayout
        .setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE, Short.MAX_VALUE));
    groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE, Short.MAX_VALUE)));

    scrollPane.setViewportView(list.getComponent());
    setLayout(groupLayout);
  }

  @Override
  public String getTitle() {
    return "Attribute";
  }

  public void setTextParts(List<LabelPart> parts) {
    // Clearing first makes this a full replacement, including any earlier add panel, which is
    // added again at the end.
    list.removeAllItems();
    for (LabelPart part : parts) {
      list.addItem(new LabelPartPanel(attributes, this, part));
    }
    // An empty input still gives one row, preset to the first attribute, or to an empty name when
    // the manager has no attributes.
    if (list.getItemCount() == 0) {
      Attribute firstAttribute = attributes.getAttributes().isEmpty()
          ? null
          : attributes.getAttributes().get(0);
      list.addItem(new LabelPartPanel(attributes, this,
          new LabelPart("", firstAttribute == null ? "" : firstAttribute.getName(), "")));
    }
    // The add panel must stay last, because addLabelPart inserts at item count minus one.
    list.addItem(new LabelAddPartPanel(this));
  }

  public List<LabelPart> getTextParts() {
    List<LabelPart> parts = new ArrayList<>();
    // Rows are read in list order, so the returned parts keep their on-screen order.
    for (JPanel panel : list.getItems()) {
      if (panel instanceof LabelPartPanel) {
        parts.add(((LabelPartPanel) panel).getLabelPart());
      }
    }
    return parts;
  }

  void removeLabelPart(LabelPartPanel labelPartPanel) {
    list.removeItem(labelPartPanel);
  }

  void addLabelPart() {
    Attribute firstAttribute = attributes.getAttributes().isEmpty()
        ? null
        : attributes.getAttributes().get(0);
    // Inserting at getItemCount() - 1 places the new row just before the add panel; e.g. with two
    // rows plus the add panel the count is 3, so the row goes to index 2. This relies on
    // setTextParts having run first so that the add panel is last.
    list.addItem(new LabelPartPanel(attributes, this,
        new LabelPart("", firstAttribute == null ? "" : firstAttribute.getName(), "")),
        list.getItemCount() - 1);
  }

  @Override
  public void dispose() {
    super.dispose();
    // Only the part rows hold an attribute chooser that needs disposing; the add panel is skipped.
    for (JPanel panel : list.getItems()) {
      if (panel instanceof LabelPartPanel) {
        ((LabelPartPanel) panel).dispose();
      }
    }
  }

}
