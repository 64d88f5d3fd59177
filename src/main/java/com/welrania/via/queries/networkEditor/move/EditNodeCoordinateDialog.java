/*
 * Shows a dialog with X and Y fields seeded from a node's current coordinates, and moves the node
 * when OK is pressed. The constructor builds the fields, lays them out with a GroupLayout and then
 * wires the buttons. OK hands both new coordinates to the network layer's network editor through
 * updateNode and hides the dialog, while cancel just hides it.
 */
package com.welrania.via.queries.networkEditor.move;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.ViaResource;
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

public class EditNodeCoordinateDialog extends EscapeDialog {
  private static final long serialVersionUID = 1L;
  /**
   * Seeded with the node's X value; reading it back as Double relies on the field keeping that
   * numeric type.
   */
  private final JFormattedTextField xCoordinate;
  private final JFormattedTextField yCoordinate;


  public EditNodeCoordinateDialog(final NetworkLayerImpl networkLayer, final EditableNode editableNode) {
    setTitle("Edit Node Coordinate");
    setResizable(false);
    setIconImages(ViaResource.getWindowIcons());
    final JLabel lblOnlyShowLayer = new JLabel("X");
    lblOnlyShowLayer.setEnabled(true);
    xCoordinate = new JFormattedTextField();
    xCoordinate.setEnabled(true);
    xCoordinate.setValue(editableNode.getX());
    xCoordinate.setColumns(20);
    final JLabel labelTo = new JLabel("Y");
    labelTo.setEnabled(true);
    yCoordinate = new JFormattedTextField();
    yCoordinate.setEnabled(true);
    yCoordinate.setValue(editableNode.getY());
    yCoordinate.setColumns(20);
    final JButton btnOk = new JButton("OK");
    final JButton btnCancel = new JButton("Cancel");
    final GroupLayout groupLayout = new GroupLayout(getContentPane());
    // The X row and the Y row each hold a label followed by a field fixed at 150 px wide, and
    // cancel then OK are right-aligned on a row of their own.
    groupLayout.setHorizontalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
        .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
          .addContainerGap()
          .addComponent(btnCancel)
          .addPreferredGap(ComponentPlacement.RELATED)
          .addComponent(btnOk)
          .addContainerGap())
        .addGroup(groupLayout.createSequentialGroup()
          .addContainerGap()
          .addComponent(lblOnlyShowLayer)
          .addPreferredGap(ComponentPlacement.UNRELATED)
          .addComponent(xCoordinate, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
          .addContainerGap())
        .addGroup(groupLayout.createSequentialGroup()
          .addContainerGap()
          .addComponent(labelTo)
          .addPreferredGap(ComponentPlacement.UNRELATED)
          .addComponent(yCoordinate, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
          .addContainerGap()));
    // The buttons start 75 px from the top, in a branch parallel to the X and Y rows, which places
    // them below both rows.
    groupLayout.setVerticalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
              .addContainerGap()
              .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                .addComponent(lblOnlyShowLayer)
                .addComponent(xCoordinate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(ComponentPlacement.UNRELATED)
              .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                .addComponent(labelTo)
                .addComponent(yCoordinate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
            .addGroup(groupLayout.createSequentialGroup()
              .addGap(75)
              .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                .addComponent(btnOk)
                .addComponent(btnCancel))))
          .addContainerGap()));
    getContentPane().setLayout(groupLayout);
    btnOk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // getValue gives the last committed value, so text typed but not committed is ignored.
        // Both coordinates are read before updateNode receives them together.
        final double x = (Double) xCoordinate.getValue();
        final double y = (Double) yCoordinate.getValue();
        // The node is moved through the network editor, not by setting its coordinates directly,
        // and this happens only on OK.
        networkLayer.getNetworkEditor().updateNode(editableNode, x, y);
        setVisible(false);
      }
    });
    btnCancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Cancel hides the dialog without calling updateNode, so the node keeps its position.
        setVisible(false);
      }
    });
    setCancelButton(btnCancel);
    // Enter activates OK through the root pane's default button, and cancel is registered with the
    // EscapeDialog base.
    getRootPane().setDefaultButton(btnOk);
  }
}
