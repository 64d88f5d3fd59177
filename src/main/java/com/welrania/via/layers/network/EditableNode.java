/*
 * Holds one network node's Id, its coordinates as read from the source network, its current
 * projected position, and the editable links that start or end at it.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.via.data.network.Node;

import java.util.ArrayList;
import java.util.List;

public class EditableNode implements Node {

    private Id id;
    /**
     * The originals stay fixed and are the input for reprojection; x and y hold the projected
     * position used for drawing and quad-tree bounds.
     */
    private double originalX;
    private double originalY;
    private double x;
    private double y;
    private List<EditableLink> inLinks = new ArrayList<EditableLink>();
    private List<EditableLink> outLinks = new ArrayList<EditableLink>();

    public EditableNode(Id id, double originalX, double originalY, double x, double y) {
        this.id = id;
        this.originalX = originalX;
        this.originalY = originalY;
        this.x = x;
        this.y = y;
    }

    public Id getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getOriginalX() {
        return originalX;
    }

    public double getOriginalY() {
        return originalY;
    }

    /**
     * Equality and hashCode follow the id, so a node held in a hash-based set must be taken out
     * before changing its id and put back afterwards.
     */
    public void setId(Id id) {
        this.id = id;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public List<EditableLink> getInLinks() {
        return inLinks;
    }

    public List<EditableLink> getOutLinks() {
        return outLinks;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof EditableNode) {
            EditableNode editableNode = (EditableNode) object;
            return id.equals(editableNode.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
