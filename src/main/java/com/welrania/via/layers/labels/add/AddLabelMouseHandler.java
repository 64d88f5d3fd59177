/*
 * Turns mouse clicks on the map into positions for a new label and draws an orange ring at the
 * chosen point. Each click converts the screen point to model coordinates, stores them, copies
 * them into the query handler's settings panel and gives focus to the value field. A double click
 * also opens an AddLabelDialog at that point, while a single click only requests a redraw. posX
 * and posY are NaN while no point is chosen. The dialog's callback and the settings panel's right
 * button both set them back to NaN.
 */
package com.welrania.via.layers.labels.add;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.Position;

import java.awt.event.MouseEvent;

import processing.core.PApplet;

public class AddLabelMouseHandler extends DefaultQueryMouseHandler {

   private final ViaModel model;
   private final LabelLayer layer;
   private final Runnable resetSettingsPanel;
   private float posX = Float.NaN;
   private float posY = Float.NaN;

   public AddLabelMouseHandler(ViaModel model, AddLabelQueryHandler handler, LabelLayer layer) {
      super(model, handler);
      this.model = model;
      this.layer = layer;
      // Passed to each dialog so that, once it has added a label, the panel and the marker are
      // cleared.
      this.resetSettingsPanel = () -> {
         handler.getSettingsPanel().reset();
         this.posX = Float.NaN;
         this.posY = Float.NaN;
         this.model.requestRedraw();
      };

      // The right button adds the label itself, so the marker is cleared here as well.
      handler.getSettingsPanel().addActionListenerToRightButton(event -> {
         this.posX = Float.NaN;
         this.posY = Float.NaN;
         this.model.requestRedraw();
      });
   }

   @Override
   public void mouseClicked(MouseEvent mouseEvent) {
      Position pos = model.getView().screenToPosition(mouseEvent.getX(), mouseEvent.getY());
      this.posX = pos.modelX;
      this.posY = pos.modelY;

      AddLabelQuerySettingsPanel panel = ((AddLabelQueryHandler)getQueryHandler()).getSettingsPanel();
      panel.setCoordinateX(this.posX);
      panel.setCoordinateY(this.posY);
      panel.repaint();
      panel.focusValueField();

      // A double click first delivers a click with count 1, so the fields are already set when the
      // dialog opens; the dialog gets the same coordinates.
      if (mouseEvent.getClickCount() >= 2) {
          final AddLabelDialog dialog = new AddLabelDialog(this.layer, pos.modelX, pos.modelY, resetSettingsPanel);
          SwingUtils.centerFrameOnScreen(dialog);
          dialog.pack();
          dialog.setVisible(true);
      } else {
          this.model.requestRedraw();
      }
   }

   @Override
   public void display(ViaDrawer drawer) {
      // No point has been chosen yet, or it was cleared, so there is nothing to draw.
      if (Float.isNaN(this.posX) || Float.isNaN(this.posY)) {
         return;
      }

      // Converted from model coordinates on every draw, so the marker stays on the model point as
      // the view changes.
      float xScreen = (float)model.getView().modelToScreenX(this.posX, this.posY);
      float yScreen = (float)model.getView().modelToScreenY(this.posX, this.posY);
      // Diameter in screen pixels, so the ring keeps the same size at any zoom.
      float size = 15;

      PApplet g = drawer.getPGraphics();
      g.strokeWeight(3);
      g.noFill();
      g.stroke(255, 128, 0);
      g.ellipse(xScreen, yScreen, size, size);
   }
}
