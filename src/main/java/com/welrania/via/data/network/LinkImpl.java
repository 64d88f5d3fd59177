package com.welrania.via.data.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.CoordUtils;

public class LinkImpl implements Link {
	/**
	 * Shared empty array meaning a straight link from node to node.
	 */
	public static final float[] NO_DETAILS = new float[] {};

	private final Id id;
	private final Node fromNode;
	private final Node toNode;
	private final String modes;
	private final double freespeed;
	private final double capacity;
	private final int nOfLanes;
	private final double length;
	private float[] linkDetails = NO_DETAILS;

	public LinkImpl(Id id, Node fromNode, Node toNode, String modes, double freespeed, double capacity, int nOfLanes,
			double length) {
		super();
		this.id = id;
		this.fromNode = fromNode;
		this.toNode = toNode;
		this.modes = modes;
		this.freespeed = freespeed;
		this.capacity = capacity;
		this.nOfLanes = nOfLanes;
		this.length = length;
	}

	@Override
	public Id getId() {
		return id;
	}

	@Override
	public Node getFromNode() {
		return fromNode;
	}

	@Override
	public Node getToNode() {
		return toNode;
	}

	@Override
	public String getModes() {
		return modes;
	}

	@Override
	public double getLength() {
		return length;
	}

	@Override
	public double getFreespeed() {
		return freespeed;
	}

	@Override
	public double getCapacity() {
		return capacity;
	}

	@Override
	public int getNumberOfLanes() {
		return nOfLanes;
	}

	@Override
	public float[] getLinkDetails() {
		return linkDetails;
	}

	public void setLinkDetails(float[] linkDetails) {
		this.linkDetails = linkDetails;
	}


	@Override
	public String toString() {
		return "[Link: " + this.id + " from " + this.fromNode.getId() + " to " + this.toNode.getId() + "]";
	}

	@Override
	public double calcDistance(double x, double y, float offset, boolean useDetailedGeometry) {

		double bestDist = Double.POSITIVE_INFINITY;
		
		// Node coordinates are narrowed to float to match the float link details.
		float fromX = (float) this.fromNode.getX();
		float fromY = (float) this.fromNode.getY();
		float toX = (float) this.toNode.getX();
		float toY = (float) this.toNode.getY();
		
		float dx = toX - fromX;
		float dy = toY - fromY;
		
		double len = Math.sqrt(dx*dx + dy*dy);
		// A zero-length link keeps a zero direction, so the offset has no effect.
		if (len > 0.0) {
			dx /= len;
			dy /= len;
		}
		// (dy, -dx) is the unit direction turned clockwise; scaled by the offset it shifts every
		// segment alike.
		float dOffsetX = dy * offset;
		float dOffsetY = -dx * offset;
		
		toX = fromX;
		toY = fromY;
		
		toX += dOffsetX;
		toY += dOffsetY;
		
		// (toX,toY) is now the from node shifted perpendicular to the beeline by the signed offset
		
		
		//
		// iterate over link details
		//
		
		int coordCount = this.linkDetails.length / 2;
		// Every segment is built from the details regardless of useDetailedGeometry.
		for (int i = 0; i < coordCount; i++) {

			fromX = toX;
			fromY = toY;

			toX = linkDetails[i * 2] + dOffsetX;
			toY = linkDetails[i * 2 + 1] + dOffsetY;
			
			double dist = CoordUtils.calcDistanceToLineSegment(x, y, fromX, fromY, toX, toY);
			
			if (dist < bestDist) {
				bestDist = dist;
			}
		}
		
		//
		// Get distance to the last element.
		//
		fromX = toX;
		fromY = toY;
		// The final segment runs from the last detail point, or the shifted from node if there are
		// none, to the shifted to node.
		toX = (float) this.toNode.getX() + dOffsetX;
		toY = (float) this.toNode.getY() + dOffsetY;
		
		double dist = CoordUtils.calcDistanceToLineSegment(x, y, fromX, fromY, toX, toY);
		if (dist < bestDist) {
			bestDist = dist;
		}
		
		return bestDist;
	}
	
	/**
	 * Calculate the position on the link based on the relative position on it.
	 * 
	 * @param relativePosition Indicates the relative position on the link. 0.0 is the start of the link, correspondingly 1.0 the end
	 *                         of it. Addicionally, &gt;1.0 means beyond the end and negative values before the start of the link.
	 * @param pos              The precalculated position object. This way, here is no garbage in form of newly created positions.
	 * @param offset           An orthogonal off to the link to the left (positive offset) or to the right (negativ offset).
	 */
	@Override
	public void calcPositionOnLink(double relativePosition, Link.Position pos, float offset, boolean useDetailedGeometry) {
		// Without details the position is linear along the beeline and may fall outside the link
		// for values below 0 or above 1.
		if (!useDetailedGeometry || (this.linkDetails.length == 0)) {
			pos.dx = this.toNode.getX() - this.fromNode.getX();
			pos.dy = this.toNode.getY() - this.fromNode.getY();
			pos.x = this.fromNode.getX() + relativePosition * pos.dx;
			pos.y = this.fromNode.getY() + relativePosition * pos.dy;
			
			double len = Math.sqrt(pos.dx * pos.dx + pos.dy * pos.dy);
			if (len > 0.0) {
				pos.dx /= len;
				pos.dy /= len;
				double offsetX = pos.dy;
				double offsetY = -pos.dx;
				pos.x += offsetX * offset;
				pos.y += offsetY * offset;
			}
		} else {

			//
			// if useDetailedGeometry and each link details exists, we first need to calculate the total length of the link
			//
			double lengthSum = 0.0;
			// First pass sums the polyline length from the from node through all detail points to
			// the to node.
			float toX = (float) this.fromNode.getX();
			float toY = (float) this.fromNode.getY();

			for (int i = 0; i < this.linkDetails.length; i += 2) {
				float fromX = toX;
				float fromY = toY;
				toX = this.linkDetails[i];
				toY = this.linkDetails[i + 1];
				
				double dist = CoordUtils.calcDistance((double) fromX, (double) fromY, (double) toX, (double) toY);
				lengthSum += dist;
			}
			float fromX = toX;
			float fromY = toY;
			toX = (float) this.toNode.getX();
			toY = (float) this.toNode.getY();
			
			double length = CoordUtils.calcDistance((double) fromX, (double) fromY, (double) toX, (double) toY);
			lengthSum += length;

			// The absolute distance on the link as seen from the "from node"
			double distance = lengthSum * relativePosition;
			// check boundaries
			if (distance < 0.0) {
				distance = 0.0;
			}
			if (distance > lengthSum) {
				distance = lengthSum;
			}

			//
			// find the segment of the link geometry that contains the requested distance
			//
			lengthSum = 0.0;
			double lastLengthSum = 0.0;
			toX = (float) this.fromNode.getX();
			toY = (float) this.fromNode.getY();

			boolean found = false;
			for (int i = 0; i < this.linkDetails.length; i += 2) {
				fromX = toX;
				fromY = toY;
				toX = linkDetails[i];
				toY = linkDetails[i + 1];
				
				length = CoordUtils.calcDistance((double) fromX, (double) fromY, (double) toX, (double) toY);
				lengthSum += length;
				// The first segment whose cumulative end reaches the distance contains the point.
				if (lengthSum >= distance) {
					found = true;
					break;
				}
				lastLengthSum = lengthSum;
			}
			// If no detail segment reached the distance, the point lies on the last segment to the
			// to node.
			if (!found) {
				fromX = toX;
				fromY = toY;
				toX = (float) this.toNode.getX();
				toY = (float) this.toNode.getY();
				length = CoordUtils.calcDistance((double) fromX, (double) fromY, (double) toX, (double) toY);
			}

			// Fraction along the chosen segment; e.g. distance 15 with lastLengthSum 10 and
			// segment length 10 gives 0.5. A zero-length segment gives NaN or infinity.
			double part = (distance - lastLengthSum) / length;
			
			pos.dx = toX - fromX;
			pos.dy = toY - fromY;
			
			pos.x = fromX + part * pos.dx;
			pos.y = fromY + part * pos.dy;
			
			if (length > 0.0) {
				pos.dx /= length;
				pos.dy /= length;
				double offsetX = pos.dy;
				double offsetY = -pos.dx;
				pos.x += offsetX * offset;
				pos.y += offsetY * offset;
			}

		}
	}
	
}
