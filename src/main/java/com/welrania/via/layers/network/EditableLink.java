/*
 * Represents one directed link whose geometry comes from the current positions of its two
 * EditableNode ends, shifted sideways along a perpendicular by an offset. Both constructors copy
 * the attributes, from a data-model link or from explicit values, and then call calcDeltas, which
 * caches the end-minus-start vector and its unit normal. The drawing, distance and position
 * methods all read these cached values. After the nodes move or are replaced, calcDeltas must run
 * again, because the setters do not refresh it.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.ViaDrawer;

public class EditableLink implements Link, com.welrania.via.data.network.Link {

    private Id id;
    private EditableNode toNode;
    private EditableNode fromNode;
    /**
     * Source link from the data model; stays null when the explicit-value constructor is used, so
     * getLink then returns null.
     */
    private com.welrania.via.data.network.Link link;
    private String modes;
    private double freespeed;
    private double capacity;
    private int nOfLanes;
    private double length;
    private float deltaX;
    private float deltaY;
    private float offset = 0.0f;
    /**
     * Unit vector perpendicular to the link; multiplied by an offset, it shifts the drawn
     * position. It is zero for a zero-length link.
     */
    private float dOffsetX;
    private float dOffsetY;

    public EditableLink(com.welrania.via.data.network.Link link, EditableNode fromNode, EditableNode toNode) {
        this.link = link;
        this.id = link.getId();
        this.fromNode = fromNode;
        this.toNode = toNode;
        this.modes = link.getModes();
        this.capacity = link.getCapacity();
        this.freespeed = link.getFreespeed();
        this.nOfLanes = link.getNumberOfLanes();
        this.length = link.getLength();
        calcDeltas();
    }

    public EditableLink(Id id, EditableNode fromNode, EditableNode toNode, String modes, double capacity,
            double freespeed, int nOfLanes, double length) {
        this.id = id;
        this.fromNode = fromNode;
        this.toNode = toNode;
        this.modes = modes;
        this.capacity = capacity;
        this.freespeed = freespeed;
        this.nOfLanes = nOfLanes;
        this.length = length;
        calcDeltas();
    }

    public void calcDeltas() {
        deltaX = (float) (toNode.getX() - fromNode.getX());
        deltaY = (float) (toNode.getY() - fromNode.getY());
        // Both nodes at the same point: no normal exists, and dividing by len = 0 would put NaN
        // into every shifted coordinate.
        if (deltaX == 0 && deltaY == 0) {
            dOffsetX = 0;
            dOffsetY = 0;
        } else {
            double len = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            // Example: from (0,0) to (3,4) gives len 5 and normal (0.8, -0.6), so an offset of 10
            // moves both ends by (8, -6).
            dOffsetX = (float) (deltaY / len);
            dOffsetY = (float) (-deltaX / len);
        }
    }

    /**
     * Uses the offset argument, not the stored one. A link whose two ends are the same node object
     * is drawn as a circle of diameter circleSize, centred half a diameter to the right of the
     * node.
     */
    public void display(ViaDrawer drawer, float circleSize, float offset) {
        float x = (float) fromNode.getX();
        float y = (float) fromNode.getY();
        // from and to node are the same: draw a circle instead of a line
        if (fromNode == toNode) {
            drawer.getPGraphics().ellipse(x + circleSize / 2, y, circleSize, circleSize);
        } else {
            x += offset * dOffsetX;
            y += offset * dOffsetY;
            drawer.getPGraphics().line(x, y, x + deltaX, y + deltaY);
        }
    }

    public void displayWithDirection(ViaDrawer drawer, float circleSize, float offset) {
        float x = (float) fromNode.getX();
        float y = (float) fromNode.getY();
        float fromX = x + offset * dOffsetX;
        float fromY = y + offset * dOffsetY;
        float toX = fromX + deltaX;
        float toY = fromY + deltaY;
        if (fromNode == toNode) {
            drawer.getPGraphics().ellipse((float) fromNode.getX() + circleSize / 2, (float) fromNode.getY(), circleSize,
                    circleSize);
        } else {
            drawer.getPGraphics().line(fromX, fromY, toX, toY);
        }
        // n is the link length times the zoom, so (ddx, ddy) is the unit direction divided by the
        // zoom. The barb reaches 5 of those units back and 5 sideways from the end point. Example:
        // a horizontal link at zoom 2 gives (0.5, 0), so the barb ends 2.5 back and 2.5 to one
        // side.
        float n = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY) * drawer.getPainter().getZoomLevel();
        float ddx = deltaX / n;
        float ddy = deltaY / n;
        // The sign of the offset picks which side the single barb falls on.
        if (offset < 0) {
            drawer.getPGraphics().line(toX, toY, toX - ddx * 5f - ddy * 5f, (toY - ddy * 5f + ddx * 5f));
        } else {
            drawer.getPGraphics().line(toX, toY, toX - ddx * 5f + ddy * 5f, (toY - ddy * 5f - ddx * 5f));
        }

    }

    /**
     * Stored offset read by the getFrom/getTo coordinate methods, and through them by
     * calcDistance, calcPositionOnLink and the layer data's loadLink.
     */
    void setOffset(float offset) {
        this.offset = offset;
    }

    /**
     * Does not recompute the cached deltas; call calcDeltas after changing either end.
     */
    public void setFromNode(EditableNode fromNode) {
        this.fromNode = fromNode;
    }

    public void setToNode(EditableNode toNode) {
        this.toNode = toNode;
    }

    /**
     * getToX and getToY apply the same shift, so the shifted segment stays parallel to the
     * node-to-node segment.
     */
    public float getFromX() {
        float x = (float) fromNode.getX();
        return x + offset * dOffsetX;
    }

    public float getFromY() {
        float y = (float) fromNode.getY();
        return y + offset * dOffsetY;
    }

    public float getToX() {
        float x = (float) toNode.getX();
        return x + offset * dOffsetX;
    }

    public float getToY() {
        float y = (float) toNode.getY();
        return y + offset * dOffsetY;
    }

    public Id getId() {
        return id;
    }

    public String getModes() {
        return modes;
    }

    public void setModes(String modes) {
        this.modes = modes;
    }

    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    public double getFreespeed() {
        return freespeed;
    }

    public void setFreespeed(double freespeed) {
        this.freespeed = freespeed;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public int getNumberOfLanes() {
        return nOfLanes;
    }

    public void setNumberOfLanes(int nOfLanes) {
        this.nOfLanes = nOfLanes;
    }

    public Id getFromNodeId() {
        return fromNode.getId();
    }

    public Id getToNodeId() {
        return toNode.getId();
    }

    public com.welrania.via.data.network.Link getLink() {
        return link;
    }

    public EditableNode getFromNode() {
        return fromNode;
    }

    public EditableNode getToNode() {
        return toNode;
    }

    /**
     * Links are equal when their ids are equal, whatever their nodes or attributes; hashCode
     * follows the id to match.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof EditableLink) {
            EditableLink editableLink = (EditableLink) object;
            return id.equals(editableLink.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public float[] getLinkDetails() {
        return null;
    }

    @Override
    public double calcDistance(double x, double y, float offset, boolean useDetailedGeometry) {
        return CoordUtils.calcDistanceToLineSegment(x, y, getFromX(), getFromY(), getToX(), getToY());
    }

    @Override
    public void calcPositionOnLink(double relativePosition, com.welrania.via.data.network.Link.Position pos,
            float offset, boolean useDetailedGeometry) {
        double deltaX = getToX() - getFromX();
        double deltaY = getToY() - getFromY();
        pos.x = getFromX() + relativePosition * deltaX;
        pos.y = getFromY() + relativePosition * deltaY;
        pos.dx = this.deltaX;
        pos.dy = this.deltaY;
    }
}
