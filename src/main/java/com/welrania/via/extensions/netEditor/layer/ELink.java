/*
 * Directed link between two ENodes that keeps a start point fromX/fromY shifted sideways by an
 * offset. Setting either node recomputes that point through setOffset.
 */
package com.welrania.via.extensions.netEditor.layer;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;

public class ELink {

	public Id id;
	float fromX;
	float fromY;
	private ENode fromNode;
	private ENode toNode;
	private float offset = 0;
	public String modes;

	public ELink(Id id, ENode fromNode, ENode toNode, String modes) {
		this.id = id;
		this.fromNode = fromNode;
		this.toNode = toNode;
		this.fromX = (float) fromNode.x;
		this.fromY = (float) fromNode.y;
		this.modes = modes;
	}

	public String getModes() {
		return modes;
	}
	
	public ENode getFromNode() {
		return fromNode;
	}
	
	public ENode getToNode() {
		return toNode;
	}

	public void setFromNode(ENode fromNode) {
		this.fromNode = fromNode;
		setOffset(offset);	// update fromX/Y
	}
	
	public void setToNode(ENode toNode) {
		this.toNode = toNode;
		setOffset(offset);	// update fromX/Y
	}
	
	float getDeltaX() {
		return (float) (toNode.x - fromNode.x);
	}

	float getDeltaY() {
		return (float) (toNode.y - fromNode.y);
	}

	void setOffset(float offset) {
		this.offset = offset;
		float dx = (float) (toNode.x - fromNode.x);
		float dy = (float) (toNode.y - fromNode.y);
		if (dx != 0 || dy != 0) {
			// (dy, -dx) is perpendicular to the link and is scaled to length offset: for dx = 10,
			// dy = 0 and offset 2, the start moves from (x, y) to (x, y - 2). A zero-length link
			// has no direction, so its start point is left unchanged.
			Coord diff = new CoordImpl(dy, -dx);
			double len = Math.sqrt(diff.getX()*diff.getX() + diff.getY()*diff.getY());
			fromX = (float) (fromNode.x + diff.getX() * offset / len);
			fromY = (float) (fromNode.y + diff.getY() * offset / len);
		}
	}
}
