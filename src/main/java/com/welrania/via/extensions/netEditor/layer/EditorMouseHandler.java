/*
 * Turns mouse gestures on the editor layer into network edits. Hovering highlights the nearest
 * node or link, and pressing near one starts a drag. Dragging tracks a target node, and releasing
 * applies a merge, redirect or replace action. All state lives in fields of the shared
 * EditorLayer, which the layer reads when drawing. Press sets the drag start, drag sets the target
 * and candidate replacement links, and release consumes them and resets everything.
 */
package com.welrania.via.extensions.netEditor.layer;

import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaView;
import com.welrania.via.extensions.netEditor.actions.MergeNodes;
import com.welrania.via.extensions.netEditor.actions.RedirectLink;
import com.welrania.via.extensions.netEditor.actions.ReplaceLink;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.queries.QueryHandler;

import java.awt.event.MouseEvent;

class EditorMouseHandler implements QueryMouseListener {

    private final ViaModel model;
    private final ViaView view;
    private final EditorLayer layer;

    public EditorMouseHandler(ViaModel model, EditorLayer layer) {
        this.model = model;
        this.view = model.getView();
        this.layer = layer;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // A node within 5 pixels takes priority; a link is only searched for when no node is that
        // close.
        ENode node = findClosestNode(e);
        layer.startDragNode = node;
        if (node == null) {
            ELink link = findClosestLink(e);
            layer.startDragLink = link;
        } else {
            // The collected set is emptied on release, not here, so it only holds nodes from the
            // current press.
            layer.nodesConnectedToStartDragNode.addAll(layer.getIncidentNodes(node));
            // Removes the dragged node in case the incident set contains it.
            layer.nodesConnectedToStartDragNode.remove(layer.startDragNode);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (layer.startDragNode != null && layer.targetDragNode != null) {
            if (layer.startDragNode != layer.targetDragNode) {
                layer.actions.applyAction(new MergeNodes(layer.startDragNode, layer.targetDragNode, layer));
            }
        } else if (layer.startDragLink != null && layer.targetDragNode != null) {
            // With no replacement links found, the link is redirected to the target node;
            // otherwise it is replaced by the found links.
            if (layer.replacementLinks.isEmpty()) {
                layer.actions.applyAction(new RedirectLink(layer.startDragLink, layer.targetDragNode, layer.inclReverseLinks, layer));
            } else {
                layer.actions.applyAction(new ReplaceLink(layer.startDragLink, layer.replacementLinks, layer));
            }
        }
        // Every drag and hover field is reset whatever happened, so the next press starts clean
        // and the layer stops drawing highlights.
        layer.startDragNode = null;
        layer.startDragLink = null;
        layer.targetDragNode = null;
        layer.closestLink = null;
        layer.closestNode = null;
        layer.nodesConnectedToStartDragNode.clear();
        layer.replacementLinks.clear();
        model.requestRedraw();
    }

    @Override
    public void mouseEntered(MouseEvent e) { }

    @Override
    public void mouseExited(MouseEvent e) { }

    @Override
    public void mouseDragged(MouseEvent e) {
        // A 10-pixel radius, twice the hover radius, makes a drop target easier to hit while
        // dragging.
        ENode node = findClosestNode(e, 10.);
        if (node != layer.targetDragNode) {
            // Dragging back over the start node clears the target, so a release there applies no
            // action.
            if (node == layer.startDragNode) {
                layer.targetDragNode = null;
            } else {
                layer.targetDragNode = node;
                // Replacement links are recomputed only when the target changes, not on every drag
                // event.
                if (layer.startDragLink != null) {
                    findReplacementLinks();
                }
            }
            model.requestRedraw();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) { 
        ENode node = findClosestNode(e);
        boolean changed = false;
        // Moving onto a different node, or off one, also forgets the hovered link, so a node and a
        // link are never highlighted together.
        if (node != layer.closestNode) {
            layer.closestNode = node;
            layer.closestLink = null;
            changed = true;
        }
        if (layer.closestNode == null) {
            ELink link = findClosestLink(e);
            if (link != layer.closestLink) {
                layer.closestLink = link;
                changed = true;
            }
        }

        // Redraws only when a highlight changed, avoiding a repaint on every mouse move.
        if (changed) model.requestRedraw();
    }

    @Override
    public QueryHandler getQueryHandler() {
        return null;
    }

    private void findReplacementLinks() {
        // Cleared first so links found for an earlier target don't accumulate.
        layer.replacementLinks.clear();
        if (layer.railOnlyNodes) {
            layer.replacementLinks.addAll(ENetworkUtils.findRailReplacementLinks(layer, layer.startDragLink, layer.targetDragNode));
        } else {
            layer.replacementLinks.addAll(ENetworkUtils.findReplacementLinks(layer, layer.startDragLink, layer.targetDragNode));
        }
    }

    private ENode findClosestNode(MouseEvent e) {
        return findClosestNode(e, 5.);
    }

    /**
     * Finds the nearest node in model coordinates, then measures the gap in screen pixels so the
     * hit radius stays the same at any zoom. Squared distances are compared: with pixelDistance 5,
     * an offset of (3, 4) gives 25, which is not less than 25, so a node exactly 5 pixels away is
     * a miss.
     */
    private ENode findClosestNode(MouseEvent e, double pixelDistance) {
        float x = (float) view.screenToModelX(e.getX(), e.getY());
        float y = (float) view.screenToModelY(e.getX(), e.getY());
        ENode node = layer.getNearestNode(x, y);
        float nodeScreenX = (float) view.modelToScreenX(node.x, node.y);
        float nodeScreenY = (float) view.modelToScreenY(node.x, node.y);
        float dx = e.getX() - nodeScreenX;
        float dy = e.getY() - nodeScreenY;
        if (dx * dx + dy * dy < pixelDistance * pixelDistance) {
            return node;
        }
        return null;
    }

    /**
     * The link's end point is its start plus its delta, and the distance is measured in model
     * coordinates against 5 divided by the zoom level; at zoom 2 a link counts when within 2.5.
     */
    private ELink findClosestLink(MouseEvent e) {
        float x = (float) view.screenToModelX(e.getX(), e.getY());
        float y = (float) view.screenToModelY(e.getX(), e.getY());
        ELink link = layer.getNearestLink(x, y);
        double dist = CoordUtils.calcDistanceToLineSegment(x, y,
                link.fromX, link.fromY, link.fromX + link.getDeltaX(), link.fromY + link.getDeltaY()
        );
        if (dist < 5. / view.getZoomLevel()) {
            return link;
        }
        return null;
    }
}
