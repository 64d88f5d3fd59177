/*
 * Shows a non-modal dialog where the user enters a label's value and attribute values for a given
 * model position, then adds that label to a label layer. The constructor fills a LabelTablePanel
 * with the layer's attributes and the given coordinates. It lays the panel out above Cancel and OK
 * buttons and connects both buttons. OK creates the label through the layer's dataset, stores its
 * attribute values, registers it as a query result, runs the caller's reset callback and hides the
 * dialog.
 */
package com.welrania.via.layers.labels.add;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.ViaResource;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.common.LabelQueryResult;
import com.welrania.via.layers.labels.common.LabelTablePanel;
import com.welrania.via.layers.labels.data.Label;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.LayoutStyle;

public class AddLabelDialog extends EscapeDialog {

   private static final long serialVersionUID = 1L;

   public AddLabelDialog(LabelLayer layer, double posX, double posY, Runnable resetSettingsPanel) {
      super();
      setModal(false);
      setTitle("Add Label");
      setResizable(false);
      setIconImages(ViaResource.getWindowIcons());

      JButton ok = new JButton("OK");
      JButton cancel = new JButton("Cancel");

      final LabelTablePanel panel = new LabelTablePanel();
      panel.updateAttributes(layer.getAttributesManager().getAttributes());
      panel.setCoordinateX(posX);
      panel.setCoordinateY(posY);

      final GroupLayout layout = new GroupLayout(getContentPane());
      layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                  .addGroup(layout.createSequentialGroup().addComponent(cancel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(ok).addContainerGap()).addComponent(panel, -1, 300, Short.MAX_VALUE))));
      // The panel is held at its preferred height, so only its width can vary, starting from 300.
      layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap()
            .addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(ok).addComponent(cancel)).addContainerGap()));

      getContentPane().setLayout(layout);

      ok.addActionListener(e -> {
         // Commits any table cell still being edited so the value and attribute values read below
         // include the last typed entry.
         panel.stopEditing();

         // The coordinates come from the panel rather than the constructor arguments, so edits the
         // user made to them are honoured.
         Label label = layer.getDataset().createLabel(panel.getCoordinateX(), panel.getCoordinateY(), panel.getValue());
         layer.addLabel(label);
         layer.addOrUpdateLabelAttributeValues(label, panel.getLabelValues());
         layer.getModel().queryResults().addQueryResult(new LabelQueryResult(layer, label));
         // When the dialog is opened by AddLabelMouseHandler, this clears the settings panel and
         // the position marker and asks for a redraw.
         resetSettingsPanel.run();
         setVisible(false);
      });

      cancel.addActionListener(e -> setVisible(false));

      setCancelButton(cancel);
      // Enter activates OK because it is the root pane's default button.
      getRootPane().setDefaultButton(ok);

      panel.setFocus();
    }
}
