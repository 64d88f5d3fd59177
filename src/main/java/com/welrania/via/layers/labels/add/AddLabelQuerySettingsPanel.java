/*
 * Settings panel whose right button adds a label. It commits pending edits in the inherited table
 * panel and builds a label from the entered value and coordinates through the layer's dataset. It
 * then stores the label's attribute values, registers it as a query result and resets the panel.
 * These are the same steps as the dialog's OK button, but no window is hidden.
 */
package com.welrania.via.layers.labels.add;

import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.common.LabelQueryResult;
import com.welrania.via.layers.labels.common.LabelQuerySettingsPanel;
import com.welrania.via.layers.labels.data.Label;

class AddLabelQuerySettingsPanel extends LabelQuerySettingsPanel {
    
   private static final long serialVersionUID = 1L;

   public AddLabelQuerySettingsPanel(LabelLayer layer) {
      super(layer, "add label");

      rightButton.addActionListener(e -> {
         panel.stopEditing();

         String value = this.panel.getValue();
         double posX = this.panel.getCoordinateX();
         double posY = this.panel.getCoordinateY();

         Label label = layer.getDataset().createLabel(posX, posY, value);
         layer.addLabel(label);
         layer.addOrUpdateLabelAttributeValues(label, this.panel.getLabelValues());
         layer.getModel().queryResults().addQueryResult(new LabelQueryResult(layer, label));
         reset();
      });
   }
}
