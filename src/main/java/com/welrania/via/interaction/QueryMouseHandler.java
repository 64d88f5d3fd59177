/*
 * Turns mouse input on the view into queries and draws the area being selected. A click converts
 * the screen point to a model Position and runs a point query. A press, drag and release runs an
 * area query between the press point and the release point. Any non-null result is added to the
 * model's query results. The drag state fields are shared with display, which paints a translucent
 * rectangle while isDrag is set, and with package accessors that subclasses read. mousePressed
 * must come first so the start point is set before dragged and released events use it.
 */
package com.welrania.via.interaction;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.io.config.Group;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import java.awt.event.MouseEvent;

import processing.core.PApplet;
import processing.core.PConstants;

/**
 * Handles mouse events for querying. Can hand clicks (nearest search) and drag&drop (area query).
 */
public class QueryMouseHandler extends Overlay implements QueryMouseListener {

	/**
	 * Protected so subclasses can reach the view for coordinate conversion and can request
	 * redraws.
	 */
	protected final ViaModelImpl model;

	/** The query handler which we will use to generate the data */
	private QueryHandler queryHandler = null;

	/** Indicates if the last call was a drag event */
	private boolean isDrag = false;

	/**
	 * Screen pixel coordinates of the press. lastX/lastY follow the latest drag or release
	 * position.
	 */
	private int startX = 0;
	private int startY = 0;
	private int lastX = 0;
	private int lastY = 0;

	public QueryMouseHandler(final ViaModelImpl model) {
		super(model, "Query Handler");
		this.model = model;
	}

	/**
	 * May be null. mouseReleased then skips the area query.
	 */
	public void setQueryHandler(final QueryHandler queryHandler) {
		this.queryHandler = queryHandler;
	}

	@Override
	public QueryHandler getQueryHandler() {
		return queryHandler;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		final Position pos = model.getView().screenToPosition(e.getX(), e.getY());
		final QueryResult result = queryHandler.doQuery(pos);
		if (result != null) {
			model.queryResults().addQueryResult(result);
		}
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	@Override
	public void mouseExited(final MouseEvent e) {
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		startX = e.getX();
		startY = e.getY();
		// Resets the end point to the start, so a press without a drag has zero extent and the
		// accessors never report the previous gesture's end point.
		lastX = startX;
		lastY = startY;
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		lastX = e.getX();
		lastY = e.getY();
		// Only a completed drag runs an area query. A plain press and release is left to
		// mouseClicked.
		if (isDrag) {
			// Cleared before the query so display stops drawing the selection rectangle.
			isDrag = false;
			final Position pos1 = model.getView().screenToPosition(startX, startY);
			final Position pos2 = model.getView().screenToPosition(lastX, lastY);
			if (queryHandler != null) {
				final QueryResult result = queryHandler.doQuery(pos1, pos2);
				if (result != null) {
					model.queryResults().addQueryResult(result);
				}
			}
		}
	}

	@Override
	public void mouseDragged(final MouseEvent e) {
		isDrag = true;
		lastX = e.getX();
		lastY = e.getY();
	}

	@Override
	public void mouseMoved(final MouseEvent e) {
	}

	public void display(final ViaDrawer drawer) {
		// draw rectangle while dragging to indicate the query area
		if (isDrag) {
			final PApplet p = drawer.getPGraphics();
			// In CORNERS mode rect takes two opposite corners. min/max yield the top-left and
			// bottom-right corners for any drag direction: pressing at (100,80) and dragging to
			// (40,120) gives (40,80) to (100,120).
			p.rectMode(PConstants.CORNERS);
			p.noStroke();
			p.fill(128f, 128f, 255f, 128f);
			p.rect(Math.min(startX, lastX), Math.min(startY, lastY), Math.max(lastX, startX), Math.max(lastY, startY));
			// Resets the mode to CENTER so later rect calls on the same graphics do not stay in
			// CORNERS mode.
			p.rectMode(PConstants.CENTER);
		}
	}

	@Override
	public void saveStyle(final Group style) {
	}

	@Override
	public void loadStyle(final Group style) {
	}

	/**
	 * Package-private read access to the drag state. endX/endY return the last tracked position.
	 */
	boolean isDrag() {
		return isDrag;
	}

	int startX() {
		return startX;
	}

	int startY() {
		return startY;
	}

	int endX() {
		return lastX;
	}

	int endY() {
		return lastY;
	}

}
