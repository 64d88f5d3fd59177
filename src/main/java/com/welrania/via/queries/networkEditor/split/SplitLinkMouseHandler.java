/*
 * Handles the mouse while link splitting is active and draws the split preview as an overlay. The
 * selected link, the split position u along it and the split-node coordinate all live in the
 * handler's SplitLinkQuerySettingsPanel. This class keeps only the last mouse position and the
 * canDrag and isDragging flags. Hovering highlights the nearest link, and a press selects it and
 * puts the split point on it. Moving near the split node enables canDrag, so pressing and dragging
 * then moves the node and releasing fixes it. display reads the same state to draw either the
 * split preview or the hover highlight.
 */
package com.welrania.via.queries.networkEditor.split;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaView;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.queries.QueryHandler;

import java.awt.event.MouseEvent;

import processing.core.PApplet;

/**
 * The query-mouse listener for the activated split-link-query
 */
public class SplitLinkMouseHandler extends Overlay implements QueryMouseListener  {
	
	private final SplitLinkQueryHandler queryHandler;
	private final ViaView view;
	private final NetworkLayerImpl networkLayer;
	/**
	 * True between a press or drag that began with canDrag set and the next release; while set,
	 * display draws the split node at the mouse position.
	 */
	private boolean isDragging = false;
	/**
	 * Set when a link is picked or the mouse hovers within pixelSearchRadius of the split node;
	 * cleared when the mouse moves away or no link is selected.
	 */
	private boolean canDrag = false;
	/**
	 * The last mouse position in screen pixels, updated on press, drag and move; release and
	 * display use it rather than their own event coordinates.
	 */
	private int screenX;
	private int screenY;
	
	/**
	 * Pick radius in screen pixels, used both for link picking and for grabbing the split node.
	 */
	double pixelSearchRadius = 15;
	
	public SplitLinkMouseHandler(final ViaModel model, final NetworkLayerImpl networkLayer, final SplitLinkQueryHandler queryHandler) {
		super(model, "SplitLinkMouseHandler");
		this.view = model.getView();
		this.networkLayer = networkLayer;
		this.queryHandler = queryHandler;
	}
	
	
	private EditableLink getSelectedLink() {
		final SplitLinkQuerySettingsPanel settingsPanel = queryHandler.getSettingsPanel();
		return settingsPanel.getSelectedLink();
	}
	
	
	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		this.screenX = e.getX();
		this.screenY = e.getY();
		
		final SplitLinkQuerySettingsPanel settingsPanel = queryHandler.getSettingsPanel();
       
		// With a link selected, a press only starts a drag, and only if mouseMoved has already put
		// the mouse on the split node.
		if(getSelectedLink() != null) {
			if(!isDragging && canDrag) {
				isDragging = true;
			}
		}
		else {
			// no selected link right now? -- try to select a new one
			final EditableLink closestLink = findClosestLink(e);
			if(closestLink != null) {
				float x = (float) view.screenToModelX(screenX, screenY);
				float y = (float) view.screenToModelY(screenX, screenY);
				
				// This call also resets the panel's split position to NaN before computing u. On
				// success the position is set again on the next line.
				double u = calcClostestPointOnLink(closestLink, x, y); 
				if(!Double.isNaN(u)) {
					settingsPanel.setSplitPosition(u);	
					
					canDrag = true;
					settingsPanel.setSelectedLink(closestLink);
					return;
				}
			}
			
			// No link close enough, or the press projects onto an endpoint or outside the link:
			// the split position stays NaN and no link is selected.
			settingsPanel.setSplitPosition(Double.NaN);
			isDragging = false;
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		EditableLink selectedLink = getSelectedLink();
		if(selectedLink != null) {
			
			final SplitLinkQuerySettingsPanel settingsPanel = queryHandler.getSettingsPanel();
			
			if(isDragging) {
				// done dragging: set new split-node-coordinate
				double splitNodeX = view.screenToModelX(screenX, screenY);
				double splitNodeY = view.screenToModelY(screenX, screenY);
				settingsPanel.setSplitNodeCoordinate(splitNodeX, splitNodeY);
				isDragging = false;
			}
			else if(canDrag) {
				// click on the selected link? -- set the split-node coordinate onto the link
				float x = (float) view.screenToModelX(screenX, screenY);
				float y = (float) view.screenToModelY(screenX, screenY);
				
				double u = calcClostestPointOnLink(selectedLink, x, y); 
				if(!Double.isNaN(u)) {
					settingsPanel.setSplitPosition(u);
					double fromX = selectedLink.getFromNode().getX();
					double fromY = selectedLink.getFromNode().getY();
					
					double dX = selectedLink.getToNode().getX() - fromX;
					double dY = selectedLink.getToNode().getY() - fromY;
					
					// Linear interpolation: with from (0,0), to (10,4) and u = 0.25 the node goes
					// to (2.5, 1).
					double splitNodeX = fromX + u*dX;
					double splitNodeY = fromY + u*dY;
					settingsPanel.setSplitNodeCoordinate(splitNodeX, splitNodeY);
				}
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mouseDragged(MouseEvent e) {
		this.screenX = e.getX();
		this.screenY = e.getY();
		
		// A drag only moves the node if it began on the node; otherwise isDragging is cleared and
		// the drag does nothing.
		if(canDrag) {
			isDragging = true;
		}
		else {
			isDragging = false;
		}
		
		final EditableLink selectedLink = getSelectedLink();
		if(selectedLink != null && isDragging) {
			float x = (float) view.screenToModelX(screenX, screenY);
			float y = (float) view.screenToModelY(screenX, screenY);

			final SplitLinkQuerySettingsPanel settingsPanel = queryHandler.getSettingsPanel();
			// The node follows the mouse live, so display can redraw both halves of the split link
			// during the drag.
			settingsPanel.setSplitNodeCoordinate(x,y);
			model.requestRedraw();
		}
		
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		this.screenX = e.getX();
		this.screenY = e.getY();
		
		// A link under the cursor triggers a redraw so display can refresh the hover highlight.
		EditableLink closestLink = findClosestLink(e);
		if(closestLink != null) {
			view.requestRedraw();
		}
		
		if(getSelectedLink() != null) {
			
			//get the split node
			final SplitLinkQuerySettingsPanel settingsPanel = queryHandler.getSettingsPanel();
			double splitNodeX = settingsPanel.getSplitNodeX();
			double splitNodeY = settingsPanel.getSplitNodeY();
			
			//transform to screen		
			double xx= view.modelToScreenX(splitNodeX,splitNodeY);
			double yy= view.modelToScreenY(splitNodeX,splitNodeY);
			
			//check distance to mouse
			double dX = screenX - xx;
			double dY = screenY - yy;
			// Squared distances avoid a square root. For example, a mouse 9 px right and 12 px
			// below the node is exactly 15 px away and fails the strict test.
			if(dX*dX + dY*dY < pixelSearchRadius*pixelSearchRadius) {
				// is inside radius
				if(!canDrag) {
					canDrag = true;
					view.requestRedraw();
				}
			}
			else {
				if( canDrag) {
					canDrag = false;
					view.requestRedraw();
				}
			}
			
		} else
			canDrag = false;
		
	}

	@Override
	public QueryHandler getQueryHandler() {
		return queryHandler;
	}
	
	private EditableLink findClosestLink(final MouseEvent e) {
		return findClosestLink(e, pixelSearchRadius);
	}
	
	private EditableLink findClosestLink(final MouseEvent e, final double pixelDistance) {
		return findClosestLink(e.getX(), e.getY(), pixelDistance);
	}
	
	/**
	 * The pixel radius becomes model units by dividing by the zoom level: 15 px at zoom 3 is 5
	 * units. Only the editor's nearest link is tested, using the layer offset and detailed
	 * geometry when the network uses link details.
	 */
	private EditableLink findClosestLink(int screenX, int screenY, final double pixelDistance) {
		float x = (float) view.screenToModelX(screenX, screenY);
		float y = (float) view.screenToModelY(screenX, screenY);
		double pixelDistanceInM = pixelDistance / view.getZoomLevel();
		
		final float offset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), model.isWgs84());
		final boolean detailedGeometry = networkLayer.getNetwork().useLinkDetails();
		
		final EditableLink nearestLink = networkLayer.getNetworkEditor().getNearestLink(x, y);
		if(NetworkUtils.calcDistance(x, y, nearestLink, offset, detailedGeometry) < pixelDistanceInM) {
			return nearestLink;
		}
		return null;
	}
	
	@Override
	public void display(final ViaDrawer drawer) {
		final PApplet g = drawer.getPGraphics();
		// The transform sets model-to-screen mapping with the y axis flipped, so everything below
		// is drawn in model coordinates. It is reset on each exit path.
		g.resetMatrix();
		
		// move to the X and Y-center and flip the y axis
		g.translate(-view.getDeltaX()*view.getZoomLevel(), +view.getDeltaY()*view.getZoomLevel());		
        g.scale(view.getZoomLevel(), -view.getZoomLevel());
        g.rotate(-view.getAngle());		
		
		final float offset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), model.isWgs84());

		
		final EditableLink selectedLink = getSelectedLink();
		if(selectedLink != null) {
			final SplitLinkQuerySettingsPanel settingsPanel = queryHandler.getSettingsPanel();
			
			double splitNodeX  =settingsPanel.getSplitNodeX();
			double splitNodeY  = settingsPanel.getSplitNodeY();
			float x;
			float y;
			// While dragging, the split node is drawn at the mouse rather than at the stored
			// coordinate, so the preview matches mouseDragged.
			if(isDragging) {
				x = (float) view.screenToModelX(screenX, screenY);
				y = (float) view.screenToModelY(screenX, screenY);
			}
			else {
				x = (float) splitNodeX;
				y = (float) splitNodeY;
			}
			g.strokeWeight(3F / drawer.getPainter().getZoomLevel());
			g.noFill();
			g.stroke(0xff, 0x80, 0x00);
			g.stroke(0xff, 0x80, 0x00);
			// The orange pair shows the two links the split would create: from-node to split point
			// and split point to to-node.
			displayWithDirection(drawer, networkLayer.getCircleSize(), networkLayer.getOffset() < 0, 
					selectedLink.getFromX(), selectedLink.getFromY(), x, y);
			displayWithDirection(drawer, networkLayer.getCircleSize(), networkLayer.getOffset() < 0, 
					x, y, selectedLink.getToX(), selectedLink.getToY());
			
			float width = 7F / drawer.getPainter().getZoomLevel();
			g.ellipse(x,y, width, width);
			
			// The original link is overdrawn in translucent green, with a circle at its stored
			// split position u.
			g.stroke(0x80, 0xff, 0x00, 0x80);
			selectedLink.displayWithDirection(drawer, networkLayer.getCircleSize(), offset);
			
			double dX = (selectedLink.getToX() - selectedLink.getFromX());
			double dY = (selectedLink.getToY() - selectedLink.getFromY());
			
			g.ellipse(
					(float)(selectedLink.getFromX() + settingsPanel.getSplitPosition()*dX), 		
					(float)(selectedLink.getFromY() + settingsPanel.getSplitPosition()*dY), 
					width, width);
			
			// The green ring marks a split node that can be grabbed now but is not being dragged.
			if(!isDragging && canDrag) {
				g.stroke(0x80, 0xff, 0x00);
				g.ellipse((float)splitNodeX, (float)splitNodeY,
						width, width);
			}
		}
		else {

			// With no selection this only draws a hover preview: the nearest link in green and,
			// when the cursor projects inside it, the split point it would get.
			EditableLink closestLink = findClosestLink(screenX,screenY, pixelSearchRadius);
			if(closestLink == null) { g.resetMatrix(); return; }

			float x = (float) view.screenToModelX(screenX, screenY);
			float y = (float) view.screenToModelY(screenX, screenY);
			
			g.strokeWeight(3F / drawer.getPainter().getZoomLevel());
			g.noFill();
			g.stroke(0x80, 0xff, 0x00);
			closestLink.displayWithDirection(drawer, networkLayer.getCircleSize(), offset);
			

			// mark splitpoint
			double u = calcClostestPointOnLink(closestLink, x, y);
			if(!Double.isNaN(u)) {
				//split coordinate exists -- display it
				double dX = closestLink.getToX() - closestLink.getFromX();
				double dY = closestLink.getToY() - closestLink.getFromY();

				float px = (float)(closestLink.getFromX() + u*dX);
				float py = (float)(closestLink.getFromY() + u*dY);
				float width = 7F / drawer.getPainter().getZoomLevel();

				g.ellipse(px, py, width, width);
			}
		}
		
		g.resetMatrix();
	}
	
	/**
	 * Projects (px, py) onto the straight segment and returns u = ((p−from)·d)/(d·d). It first
	 * resets the panel's split position to NaN as a side effect. A zero-length link gives NaN, and
	 * so does any u at or beyond either end, so a split never lands on an end node. Example: a
	 * link (0,0)→(10,0) and point (4,3) give u = 40/100 = 0.4, while point (12,1) gives 1.2 and so
	 * NaN.
	 */
	private double calcClostestPointOnLink(EditableLink editableLink, float px, float py) {
		final SplitLinkQuerySettingsPanel settingsPanel = queryHandler.getSettingsPanel();
		
		settingsPanel.setSplitPosition(Double.NaN);
		float dX = editableLink.getToX() - editableLink.getFromX();
		float dY = editableLink.getToY() - editableLink.getFromY();
		if(dX == 0 && dY == 0)
			return Double.NaN;
		
		double fromX = editableLink.getFromX();
		double fromY = editableLink.getFromY();
		double u =  ( (px-fromX)*dX + (py-fromY)*dY) / (dX*dX +dY*dY);
		if(u <= 0) 
			return Double.NaN ;
		if(u >= 1) 
			return Double.NaN;
		
		return u;
	}
	
	// draws a line with a direction arrow at its end; the arrow size does not depend on the zoom level
	private void displayWithDirection(final ViaDrawer drawer, final float circleSize, final boolean negativeOffset,
			final float fromX, final float fromY, final float toX, final float toY) {
		final float dX = toX - fromX;
		final float dY = toY - fromY;
		drawer.getPGraphics().line(fromX, fromY, toX, toY);
		
		// The length is measured in screen pixels, so ddx and ddy form a unit vector divided by
		// zoom. Multiplying by 5 then gives a 5 px arrow stroke; for dX = 10, dY = 0 at zoom 2,
		// ddx = 0.5.
		float length = (float) Math.sqrt(dX * dX + dY * dY) * drawer.getPainter().getZoomLevel();
		final float ddx = dX / length;
		final float ddy = dY / length;
		
		// The arrow stroke runs back from the end at 45° on one side; the sign of the layer offset
		// picks which side.
		if(negativeOffset)
			drawer.getPGraphics().line(toX, toY, toX - ddx*5F - ddy*5F, toY - ddy*5F + ddx*5F);
		else
			drawer.getPGraphics().line(toX, toY, toX - ddx*5F + ddy*5F, toY - ddy*5F - ddx*5F);
	}

	
	@Override
	public void saveStyle(Group style) {
	}

	@Override
	public void loadStyle(Group style) {
	}	

}
