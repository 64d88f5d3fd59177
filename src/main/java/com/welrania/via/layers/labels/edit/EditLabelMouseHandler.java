/*
 * Handles the mouse while labels are being edited on the map. Moving the mouse tracks the nearest
 * label as closestLabel. A click turns that label into selectedLabel and loads it into the
 * settings panel, and a double-click opens EditLabelDialog for the selection. Dragging sets
 * isDrag, which freezes hover tracking, and releasing moves the hovered label to the release
 * point. display draws rings for the hovered label, the selected label and the drag cursor, so
 * every state change asks the model to redraw.
 */
package com.welrania.via.layers.labels.edit;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.Position;

import java.awt.event.MouseEvent;

import processing.core.PApplet;

public class EditLabelMouseHandler extends DefaultQueryMouseHandler {
    private final ViaModel model;
    private final LabelLayer labelLayer;
    private final Runnable updateSettingsPanel;
    private final Runnable resetSettingsPanel;
    private boolean isDrag = false;
    private int lastX = 0;
    private int lastY = 0;

    private Label selectedLabel = null;
    private Label closestLabel = null;

    public EditLabelMouseHandler(ViaModel model, EditLabelQueryHandler queryHandler, LabelLayer labelLayer) {
        super(model, queryHandler);
        this.model = model;
        this.labelLayer = labelLayer;
        // Passed to the dialog: after OK, the settings panel reloads the current label and the map
        // is redrawn.
        this.updateSettingsPanel = () -> {
            queryHandler.getSettingsPanel().update();
            this.model.requestRedraw();
        };
        // Passed to the dialog: after a removal, the panel is cleared and the selection dropped so
        // no ring stays on a deleted label.
        this.resetSettingsPanel = () -> {
            queryHandler.getSettingsPanel().reset();
            selectedLabel = null;
            this.model.requestRedraw();
        };
        // Any press of the panel's left button drops the selection highlight.
        queryHandler.getSettingsPanel().addActionListenerToLeftButton(e -> {
            selectedLabel = null;
            this.model.requestRedraw();
        });
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        if (closestLabel != null) {
            selectedLabel = closestLabel;
            ((EditLabelQueryHandler) getQueryHandler()).getSettingsPanel().setLabel(selectedLabel);
        }
        // A double-click opens the dialog even when nothing is hovered, as long as a label was
        // selected earlier.
        if (e.getClickCount() >= 2 && selectedLabel != null) {
            final EditLabelDialog dialog = new EditLabelDialog(labelLayer, selectedLabel, updateSettingsPanel, resetSettingsPanel);
            SwingUtils.centerFrameOnScreen(dialog);
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (isDrag)
            return;
        // Hover changes are detected by identity, so a redraw is requested only when a different
        // label (or null) becomes the nearest.
        final Label closestLabel = labelLayer.findClosestLabel(e);
        if (closestLabel != this.closestLabel) {
            this.closestLabel = closestLabel;
            model.requestRedraw();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {

        if (isDrag) {
            isDrag = false;
            if (closestLabel != null) {
                // The release point is converted from screen pixels to model coordinates, and that
                // position becomes the label's new location.
                final Position position = model.getView().screenToPosition(e.getX(), e.getY());
                closestLabel.setX(position.modelX);
                closestLabel.setY(position.modelY);
                labelLayer.updatedLabel(closestLabel);
                model.requestRedraw();
                ((EditLabelQueryHandler) getQueryHandler()).getSettingsPanel().setLabel(closestLabel);
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // The cursor position is kept so display can draw the blue ring where the label will land.
        isDrag = true;
        lastX = e.getX();
        lastY = e.getY();
        model.requestRedraw();
    }

    @Override
    public void display(ViaDrawer drawer) {
        // Each ring is 15 pixels across with a 3-pixel stroke. The hovered label's ring is orange
        // normally and translucent pink while dragging.
        if (closestLabel != null) {
            final float size = 15;
            final double screenX = model.getView().modelToScreenX(closestLabel.getX(), closestLabel.getY());
            final double screenY = model.getView().modelToScreenY(closestLabel.getX(), closestLabel.getY());
            PApplet g = drawer.getPGraphics();
            g.strokeWeight(3);
            g.noFill();
            if (isDrag) {
                g.stroke(255, 0, 128, 200);
            } else {
                g.stroke(255, 128, 0);
            }
            g.ellipse((float) screenX, (float) screenY, size, size);
            if (isDrag) {
                g.stroke(0, 128, 255);
                g.ellipse(lastX, lastY, size, size);
            }
        }
        if (selectedLabel != null) {
            final float size = 15;
            final double screenX = model.getView().modelToScreenX(selectedLabel.getX(), selectedLabel.getY());
            final double screenY = model.getView().modelToScreenY(selectedLabel.getX(), selectedLabel.getY());
            PApplet g = drawer.getPGraphics();
            g.strokeWeight(3);
            g.noFill();
            g.stroke(255, 128, 0);
            g.ellipse((float) screenX, (float) screenY, size, size);
        }
    }

}
