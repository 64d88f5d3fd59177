/*
 * Lets the user drag a node to a new position. A press within the pixel radius of a node grabs it,
 * each drag event moves it live through the network editor, and the release writes its final
 * position and drops the grab. display shares the grabbed node and the last pointer position with
 * the mouse callbacks. It draws an orange circle on the grabbed node, or a green circle on the
 * node under the cursor.
 */
package com.welrania.via.queries.networkEditor.move;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaView;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.queries.QueryHandler;

import java.awt.event.MouseEvent;

import processing.core.PApplet;

public class MoveNodeMouseHandler extends Overlay implements QueryMouseListener {
    private final ViaView view;
    private final NetworkLayerImpl networkLayer;
    /**
     * Node being dragged; it is non-null only between a press that hit a node and the release.
     */
    private EditableNode selectedNode;
    /**
     * Last pointer position in screen pixels, updated on move and drag and read by display for the
     * hover highlight.
     */
    private int screenX;
    private int screenY;

    double pixelSearchRadius = 15.0;

    public MoveNodeMouseHandler(ViaModel model, NetworkLayerImpl networkLayer) {
        super(model, "MoveNodeMouseHandler");
        this.view = model.getView();
        this.networkLayer = networkLayer;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // A press away from every node leaves selectedNode null, so the following drag and release
        // do nothing.
        selectedNode = findClosestNode(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if(selectedNode != null) {
            double x = view.screenToModelX(e.getX(), e.getY());
            double y = view.screenToModelY(e.getX(), e.getY());
            // Sets the node to the release point, which also covers a press and release with no
            // drag in between.
            networkLayer.getNetworkEditor().updateNode(selectedNode, x, y);
            selectedNode = null;
            networkLayer.getNetworkEditor().triggerRedraw();
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        screenX = e.getX();
        screenY = e.getY();
        if(selectedNode != null) {
            double x = view.screenToModelX(e.getX(), e.getY());
            double y = view.screenToModelY(e.getX(), e.getY());
            // The node is updated on each drag event, not only on release, so the redraw shows it
            // under the pointer while dragging.
            networkLayer.getNetworkEditor().updateNode(selectedNode, x, y);
            networkLayer.getNetworkEditor().triggerRedraw();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        screenX = e.getX();
        screenY = e.getY();
        EditableNode closestNode = findClosestNode(e);
        if(closestNode != null) {
            // Redraws only when a node is in range, so display can draw the hover circle.
            view.requestRedraw();
        }
    }

    @Override
    public QueryHandler getQueryHandler() {
        return null;
    }

    private EditableNode findClosestNode(MouseEvent e) {
        return findClosestNode(e, pixelSearchRadius);
    }

    private EditableNode findClosestNode(MouseEvent e, double pixelDistance) {
        return findClosestNode(e.getX(), e.getY(), pixelDistance);
    }

    private EditableNode findClosestNode(int screenX, int screenY, double pixelDistance) {
        float x = (float) view.screenToModelX(screenX, screenY);
        float y = (float) view.screenToModelY(screenX, screenY);
        // The search runs in model space; the hit is then projected to screen pixels and its
        // squared distance must be strictly below the squared radius, so a node exactly 15 px away
        // is rejected.
        EditableNode closestNode = networkLayer.getNetworkEditor().getNearestNode(x, y);
        if(closestNode == null) {
            return null;
        }
        double xx = view.modelToScreenX(closestNode.getX(), closestNode.getY());
        double yy = view.modelToScreenY(closestNode.getX(), closestNode.getY());
        double dx = screenX - xx;
        double dy = screenY - yy;

        if(dx * dx + dy * dy < pixelDistance * pixelDistance) {
            return closestNode;
        } else {
            return null;
        }
    }

    @Override
    public void display(ViaDrawer drawer) {
        PApplet g = drawer.getPGraphics();
        g.resetMatrix();
        // Pan, zoom with the y axis flipped, then rotation, so the circles below can be placed at
        // model coordinates. Their stroke and size are divided by the painter's zoom level.
        g.translate(-view.getDeltaX() * view.getZoomLevel(), view.getDeltaY() * view.getZoomLevel());
        g.scale(view.getZoomLevel(), -view.getZoomLevel());
        g.rotate(-view.getAngle());
        if(selectedNode != null) {
            g.strokeWeight(3.0f / drawer.getPainter().getZoomLevel());
            g.noFill();
            g.stroke(255, 128, 0);
            float width = 7.0f / drawer.getPainter().getZoomLevel();
            g.ellipse((float) selectedNode.getX(), (float) selectedNode.getY(), width, width);
        } else {
            EditableNode closestNode = findClosestNode(screenX, screenY, pixelSearchRadius);
            if (closestNode == null) {
                // Restores the identity transform before the early return, as the end of the
                // method does.
                g.resetMatrix();
                return;
            }
            g.strokeWeight(3.0f / drawer.getPainter().getZoomLevel());
            g.noFill();
            g.stroke(128, 255, 0);
            float width = 7.0f / drawer.getPainter().getZoomLevel();
            g.ellipse((float) closestNode.getX(), (float) closestNode.getY(), width, width);
        }
        g.resetMatrix();
    }

    @Override
    public void saveStyle(Group style) {
    }

    @Override
    public void loadStyle(Group style) {
    }
}
