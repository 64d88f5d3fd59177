/*
 * Lets the user re-attach one end of a link by dragging it. A press near a link grabs the end
 * closer to the cursor, and a release near a node rewires that end to the node through the network
 * editor. The mouse callbacks and display share the grabbed link and the last pointer position.
 * When nothing is grabbed, display draws a hover highlight; during a drag it draws a rubber-band
 * line with an arrowhead and the node the end would snap to. Link hits are tested in model units
 * and node hits in screen pixels, both against one pixel radius.
 */
package com.welrania.via.queries.networkEditor.move;

import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaView;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.queries.QueryHandler;

import java.awt.event.MouseEvent;

import processing.core.PApplet;

public class MoveLinkMouseHandler extends Overlay implements QueryMouseListener {
	private final ViaModel model;
	private final ViaView view;
	private final NetworkLayerImpl networkLayer;
	/**
	 * Link being dragged; it is non-null only between a press that hit a link and the next
	 * release.
	 */
	private EditableLink selectedLink;
	/**
	 * End of the grabbed link that stays attached; fromIsFixed records whether it is the from
	 * node, which decides which end updateLink replaces and how the preview is oriented.
	 */
	private EditableNode fixedNode;
	private boolean fromIsFixed = false;
	/**
	 * Last pointer position in screen pixels, refreshed by press, drag and move; release and
	 * display read it rather than their own event coordinates.
	 */
	private int screenX;
	private int screenY;

	/**
	 * Hit radius in screen pixels, shared by the link and node searches.
	 */
	double pixelSearchRadius = 15.0;

	public MoveLinkMouseHandler(ViaModel model, NetworkLayerImpl networkLayer) {
		super(model, "MoveLinkMouseHandler");
		this.model = model;
		this.view = model.getView();
		this.networkLayer = networkLayer;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		screenX = e.getX();
		screenY = e.getY();
		selectedLink = findClosestLink(e);
		if (selectedLink != null) {
			float x = (float) view.screenToModelX(screenX, screenY);
			float y = (float) view.screenToModelY(screenX, screenY);
			// The fixed end is the one farther from the press point, so the end the user grabbed
			// near is the one that moves.
			fixedNode = getFixedNode(selectedLink, x, y);
			if (fixedNode == selectedLink.getFromNode()) {
				fromIsFixed = true;
			} else {
				fromIsFixed = false;
			}
		} else {
			fixedNode = null;
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (selectedLink != null) {
			// Searches at the last drag position, not the release event. With no node within range
			// the link is left unchanged, and the redraw only clears the drag preview.
			EditableNode closestNode = findClosestNode(screenX, screenY, pixelSearchRadius);
			if (closestNode != null) {
				if (fromIsFixed) {
					networkLayer.getNetworkEditor().updateLink(selectedLink, selectedLink.getFromNode(), closestNode);
				} else {
					networkLayer.getNetworkEditor().updateLink(selectedLink, closestNode, selectedLink.getToNode());
				}
			} else {
				model.requestRedraw();
			}
			selectedLink = null;
			fixedNode = null;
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
		if (selectedLink != null) {
			model.requestRedraw();
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		screenX = e.getX();
		screenY = e.getY();
		// Redraws only when a link is in range, so display can draw the hover highlight.
		EditableLink closestLink = findClosestLink(e);
		if (closestLink != null) {
			view.requestRedraw();
		}
	}

	@Override
	public QueryHandler getQueryHandler() {
		return null;
	}

	private EditableLink findClosestLink(MouseEvent e) {
		return findClosestLink(e, pixelSearchRadius);
	}

	private EditableLink findClosestLink(MouseEvent e, double pixelDistance) {
		return findClosestLink(e.getX(), e.getY(), pixelDistance);
	}

	private EditableNode findClosestNode(int screenX, int screenY, double pixelDistance) {
		float x = (float) view.screenToModelX(screenX, screenY);
		float y = (float) view.screenToModelY(screenX, screenY);
		// The nearest node is found in model space and then projected back to the screen, so the
		// radius stays in pixels. The test is strict: a node 9 px across and 12 px down (squared
		// distance 225) misses a 15 px radius.
		EditableNode closestNode = networkLayer.getNetworkEditor().getNearestNode(x, y);
		if (closestNode == null) {
			return null;
		}
		double xx = view.modelToScreenX(closestNode.getX(), closestNode.getY());
		double yy = view.modelToScreenY(closestNode.getX(), closestNode.getY());
		double dx = screenX - xx;
		double dy = screenY - yy;

		if (dx * dx + dy * dy < pixelDistance * pixelDistance) {
			return closestNode;
		} else {
			return null;
		}
	}

	private EditableLink findClosestLink(int screenX, int screenY, double pixelDistance) {
		float x = (float) view.screenToModelX(screenX, screenY);
		float y = (float) view.screenToModelY(screenX, screenY);
		float offset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), model.isWgs84());
		boolean detailedGeometry = networkLayer.getNetwork().useLinkDetails();

		// Converts the pixel radius to model units, so 15 px at zoom 3 gives 5 units. That is
		// compared with the link's distance, which includes the drawing offset and, if enabled,
		// the detailed geometry.
		double pixelDistanceInM = pixelDistance / view.getZoomLevel();
		EditableLink nearestLink = networkLayer.getNetworkEditor().getNearestLink(x, y);
		if (NetworkUtils.calcDistance(x, y, nearestLink, offset, detailedGeometry) < pixelDistanceInM) {
			return nearestLink;
		}
		return null;
	}

	@Override
	public void display(ViaDrawer drawer) {
		PApplet g = drawer.getPGraphics();
		// Sets up a model-to-screen transform (pan, zoom with the y axis flipped, rotation) so the
		// shapes below are drawn in model coordinates. Stroke widths and circle sizes are divided
		// by the painter's zoom level.
		g.resetMatrix();
		g.translate(-view.getDeltaX() * view.getZoomLevel(), view.getDeltaY() * view.getZoomLevel());
		g.scale(view.getZoomLevel(), -view.getZoomLevel());
		g.rotate(-view.getAngle());

		float x = (float) view.screenToModelX(screenX, screenY);
		float y = (float) view.screenToModelY(screenX, screenY);

		float offset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), model.isWgs84());
		if (selectedLink != null) {
			g.strokeWeight(3.0f / drawer.getPainter().getZoomLevel());
			g.noFill();
			g.stroke(255, 128, 0);
			// Drag preview: an orange line from the fixed node to the cursor, a circle at the
			// cursor, the original link in translucent green and a green circle on the node the
			// end would snap to.
			displayWithDirection(drawer, networkLayer.getCircleSize(), networkLayer.getOffset() < 0, x, y);

			float width = 7.0f / drawer.getPainter().getZoomLevel();
			g.ellipse(x, y, width, width);
			g.stroke(128, 255, 0, 128);
			selectedLink.displayWithDirection(drawer, networkLayer.getCircleSize(), offset);

			EditableNode closestNode = findClosestNode(screenX, screenY, pixelSearchRadius);
			if (closestNode != null) {
				g.stroke(128, 255, 0);
				g.ellipse((float) closestNode.getX(), (float) closestNode.getY(), width, width);
			}
		} else {
			// Hover mode highlights the link under the cursor and circles the end that a press
			// here would move.
			EditableLink closestLink = findClosestLink(screenX, screenY, pixelSearchRadius);
			if (closestLink == null) {
				g.resetMatrix();
				return;
			}
			g.strokeWeight(3.0f / drawer.getPainter().getZoomLevel());
			g.stroke(128, 255, 0);

			closestLink.displayWithDirection(drawer, networkLayer.getCircleSize(), offset);

			EditableNode fixedNode = getFixedNode(closestLink, x, y);
			EditableNode moveableNode = null;
			if (fixedNode == closestLink.getFromNode()) {
				moveableNode = closestLink.getToNode();
			} else {
				moveableNode = closestLink.getFromNode();
			}

			g.noFill();
			g.stroke(128, 255, 0);
			float width = 7.0f / drawer.getPainter().getZoomLevel();
			g.ellipse((float) moveableNode.getX(), (float) moveableNode.getY(), width, width);
		}

		// Restores the identity transform for the next overlay.
		g.resetMatrix();
	}

	/**
	 * Returns whichever end is farther from (x, y); on a tie it returns the to node.
	 */
	private EditableNode getFixedNode(EditableLink closestLink, float x, float y) {
		double fromDistance = CoordUtils.calcDistance(closestLink.getFromNode().getX(), closestLink.getFromNode().getY(), x, y);
		double toDistance = CoordUtils.calcDistance(closestLink.getToNode().getX(), closestLink.getToNode().getY(), x, y);
		EditableNode fixedNode = null;
		if (fromDistance > toDistance) {
			fixedNode = closestLink.getFromNode();
		} else {
			fixedNode = closestLink.getToNode();
		}
		return fixedNode;
	}

	private void displayWithDirection(ViaDrawer drawer, float circleSize, boolean negativeOffset, float x, float y) {
		float fromX;
		float fromY;
		float toX;
		float toY;
		// Keeps the link's direction: the from end is either the fixed node or the cursor,
		// matching the grabbed end, so the arrowhead always sits at the to end.
		if (fromIsFixed) {
			fromX = (float) fixedNode.getX();
			fromY = (float) fixedNode.getY();
			toX = (float) view.screenToModelX(screenX, screenY);
			toY = (float) view.screenToModelY(screenX, screenY);
		} else {
			fromX = (float) view.screenToModelX(screenX, screenY);
			fromY = (float) view.screenToModelY(screenX, screenY);
			toX = (float) fixedNode.getX();
			toY = (float) fixedNode.getY();
		}

		// Draw direction
		float deltaX = toX - fromX;
		float deltaY = toY - fromY;
		drawer.getPGraphics().line(fromX, fromY, toX, toY);
		// Multiplying by zoom makes (ddx, ddy) a unit vector divided by zoom, so the factor 5
		// gives barbs a fixed size on screen.
		float length = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY) * drawer.getPainter().getZoomLevel();
		float ddx = deltaX / length;
		float ddy = deltaY / length;
		// The barb leans back along the line and sideways along the perpendicular (-ddy, ddx) or
		// its opposite, chosen by the sign of the layer offset.
		if (negativeOffset) {
			drawer.getPGraphics().line(toX, toY, toX - (ddx * 5) - (ddy * 5), toY - (ddy * 5) + (ddx * 5));
		} else {
			drawer.getPGraphics().line(toX, toY, toX - (ddx * 5) + (ddy * 5), toY - (ddy * 5) - (ddx * 5));
		}
	}

	@Override
	public void saveStyle(Group style) {
	}

	@Override
	public void loadStyle(Group style) {
	}
}
