/*
 * Shows a dialog with a link's id and end node ids as read-only fields, and lets the user edit its
 * length, capacity, lanes, freespeed and modes. The constructor seeds each field from the
 * EditableLink, wires the buttons and lays everything out with a GroupLayout. Values go back to
 * the link only when OK is pressed, which writes all five editable attributes and hides the
 * dialog. Cancel hides it without writing anything. The calc button fills the length field with
 * the straight-line distance between the link's two nodes, looked up through the layer's network
 * editor.
 */
package com.welrania.via.queries.networkEditor.move;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.ViaResource;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class EditLinkAttributesDialog extends EscapeDialog {
  private static final long serialVersionUID = 1L;

  /**
   * Used only by calcDistance, to look up the link's end nodes by id.
   */
  private final NetworkLayerImpl networkLayer;
  /**
   * The link being edited; the OK handler writes straight into it through its setters.
   */
  private final EditableLink editableLink;
  private final JLabel lblId;
  private final JFormattedTextField textFieldId;
  private final JLabel lblToLink;
  private final JFormattedTextField textFieldFrom;
  private final JLabel lblFromLink;
  private final JFormattedTextField textFieldTo;
  private final JLabel lblLength;
  private final JFormattedTextField textFieldLength;
  private final JButton btnCalc;
  private final JLabel lblCapacity;
  private final JFormattedTextField textFieldCapacity;
  private final JLabel lblLanes;
  private final JFormattedTextField textFieldLanes;
  private final JLabel lblFreespeed;
  private final JFormattedTextField textFieldFreespeed;
  private final JLabel lblModes;
  private final JFormattedTextField textFieldModes;
  private final JButton btnCancel;
  private final JButton btnOk;

  public EditLinkAttributesDialog(final NetworkLayerImpl networkLayer, final EditableLink editableLink) {
    // //// Frame Configuration ////////////////
    setTitle("Edit Link Attributes");
    setResizable(false);
    setIconImages(ViaResource.getWindowIcons());
    this.networkLayer = networkLayer;
    this.editableLink = editableLink;
    // Label
    lblId = new JLabel("Id");
    // Text Field
    textFieldId = new JFormattedTextField();
    textFieldId.setColumns(10);
    // The id is shown as a string and is read-only, so it can be viewed but is never read back on
    // OK.
    textFieldId.setValue(editableLink.getId().toString());
    textFieldId.setEditable(false);
    // Label
    lblFromLink = new JLabel("from Link");
    // Text Field
    textFieldFrom = new JFormattedTextField("from Link Id");
    textFieldFrom.setColumns(10);
    // Shows the from node id as a string. This replaces the placeholder passed to the constructor,
    // and the field is read-only.
    textFieldFrom.setValue(editableLink.getFromNodeId().toString());
    textFieldFrom.setEditable(false);
    // Label
    lblToLink = new JLabel("to Link");
    // Text Field
    textFieldTo = new JFormattedTextField("to Link Id");
    textFieldTo.setColumns(10);
    // Shows the to node id the same way, also replacing its placeholder and also read-only.
    textFieldTo.setValue(editableLink.getToNodeId().toString());
    textFieldTo.setEditable(false);
    // Label
    lblLength = new JLabel("Length");
    // Text Field
    textFieldLength = new JFormattedTextField();
    textFieldLength.setColumns(10);
    // Seeding the field with the link's numeric value makes it format and parse numbers, and the
    // OK handler later casts this value to Double.
    textFieldLength.setValue(editableLink.getLength());
    // calc does not touch the link. It only replaces the length field's value, which reaches the
    // link only if OK is pressed afterwards.
    btnCalc = new JButton("calc");
    btnCalc.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        calcDistance();
      }
    });
    // Label
    lblCapacity = new JLabel("Capacity");
    // Text Field
    textFieldCapacity = new JFormattedTextField();
    textFieldCapacity.setColumns(10);
    textFieldCapacity.setValue(editableLink.getCapacity());
    // Label
    lblLanes = new JLabel("Lanes");
    // Text Field
    textFieldLanes = new JFormattedTextField();
    textFieldLanes.setColumns(10);
    // Lanes is read back as an Integer on OK, while the other numeric fields are read back as
    // Double.
    textFieldLanes.setValue(editableLink.getNumberOfLanes());
    // Label
    lblFreespeed = new JLabel("Freespeed");
    // Text Field
    textFieldFreespeed = new JFormattedTextField();
    textFieldFreespeed.setColumns(10);
    textFieldFreespeed.setValue(editableLink.getFreespeed());
    // Label
    lblModes = new JLabel("Modes");
    // Text Field
    textFieldModes = new JFormattedTextField(editableLink.getModes());
    textFieldModes.setColumns(10);
    // Button
    btnOk = new JButton("ok");
    btnOk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // getValue returns the last committed value, not the raw text, so an entry that was never
        // committed leaves the earlier value in place. The casts rely on each field still holding
        // the type it was seeded with.
        final String modes = (String) textFieldModes.getValue();
        final double freespeed = (Double) textFieldFreespeed.getValue();
        final double capacity = (Double) textFieldCapacity.getValue();
        final int lanes = (Integer) textFieldLanes.getValue();
        final double length = (Double) textFieldLength.getValue();
        // All five attributes are written as read, with no range check here, and the dialog is
        // hidden only after the last setter returns.
        editableLink.setModes(modes);
        editableLink.setFreespeed(freespeed);
        editableLink.setCapacity(capacity);
        editableLink.setNumberOfLanes(lanes);
        editableLink.setLength(length);
        setVisible(false);
      }
    });
    // Button
    btnCancel = new JButton("cancel");
    btnCancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Cancel only hides the dialog, so field edits and any calc result are dropped.
        setVisible(false);
      }
    });
    // Two columns: labels on the left, and on the right fields with a preferred width of 369 px
    // that can grow. The length field prefers 308 px so that it and the calc button share that
    // column, and cancel then ok sit at the foot of the same column.
    final GroupLayout groupLayout = new GroupLayout(getContentPane());
    groupLayout.setHorizontalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
          .addContainerGap()
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addComponent(lblModes)
            .addComponent(lblFreespeed)
            .addComponent(lblToLink)
            .addComponent(lblLength)
            .addComponent(lblFromLink)
            .addComponent(lblId)
            .addComponent(lblCapacity)
            .addComponent(lblLanes))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
            .addComponent(textFieldModes, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
            .addComponent(textFieldLanes, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
            .addComponent(textFieldCapacity, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
            .addComponent(textFieldFrom, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
            .addGroup(groupLayout.createSequentialGroup()
              .addComponent(textFieldLength, GroupLayout.DEFAULT_SIZE, 308, Short.MAX_VALUE)
              .addPreferredGap(ComponentPlacement.UNRELATED)
              .addComponent(btnCalc))
            .addComponent(textFieldTo, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
            .addComponent(textFieldFreespeed, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
            .addComponent(textFieldId, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
            .addGroup(groupLayout.createSequentialGroup()
              .addComponent(btnCancel)
              .addPreferredGap(ComponentPlacement.RELATED)
              .addComponent(btnOk)))
          .addContainerGap()));
    // Vertically there is one baseline-aligned row per label and field, in the order id, from, to,
    // length, freespeed, capacity, lanes and modes, then the buttons, which are kept at 18 px
    // high.
    groupLayout.setVerticalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(textFieldId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(lblId))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(lblFromLink)
            .addComponent(textFieldFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(textFieldTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(lblToLink))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(lblLength)
            .addComponent(textFieldLength, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(btnCalc, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(lblFreespeed)
            .addComponent(textFieldFreespeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(textFieldCapacity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(lblCapacity))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(lblLanes)
            .addComponent(textFieldLanes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(lblModes)
            .addComponent(textFieldModes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(btnOk, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
            .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE))
          .addContainerGap()));
    getContentPane().setLayout(groupLayout);
    // Cancel is registered with the EscapeDialog base. Making ok the root pane's default button
    // lets Enter trigger the same write-back as clicking it.
    setCancelButton(btnCancel);
    getRootPane().setDefaultButton(btnOk);
  }


  /**
   * Computes the Euclidean distance between the from and to node coordinates. For nodes at (0,0)
   * and (3,4), dx=3 and dy=4, so the field becomes sqrt(9+16)=5.
   */
  private void calcDistance() {
    final EditableNode fromNode = networkLayer.getNetworkEditor().getNode(editableLink.getFromNodeId());
    final EditableNode toNode = networkLayer.getNetworkEditor().getNode(editableLink.getToNodeId());
    // If either end node is not found in the network editor, the length field keeps its current
    // value.
    if (fromNode == null || toNode == null) {
      return;
    }
    // Calc distance:
    final double dx = toNode.getX() - fromNode.getX();
    final double dy = toNode.getY() - fromNode.getY();
    final double distance = Math.sqrt((dx * dx) + (dy * dy));
    textFieldLength.setValue(distance);
  }
}
