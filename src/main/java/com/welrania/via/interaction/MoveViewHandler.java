package com.welrania.via.interaction;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaView;
import com.welrania.via.queries.QueryHandler;

import java.awt.event.MouseEvent;

/**
 * Moves the view while the mouse is dragged; a click runs the given query handler.
 */
public class MoveViewHandler extends QueryMouseHandler {

	private int lastX = 0;
	private int lastY = 0;

	public MoveViewHandler(final ViaModelImpl model, final QueryHandler queryHandler) {
		super(model);
		setQueryHandler(queryHandler);
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		// super runs first so QueryMouseHandler still sees the press.
		super.mousePressed(e);
		lastX = e.getX();
		// The drag starts from the press point; each mouseDragged then measures from the previous
		// event.
		lastY = e.getY();
	}

	/** The map point under the mouse stays under it: the centre moves by the dragged distance in model units. */
	@Override
	public void mouseDragged(final MouseEvent e) {
		final ViaView view = model.getView();
		// Both points are converted to model units rather than scaling the pixel distance, so zoom
		// and axis direction come from the view itself.
		final double dx = view.screenToModelX(lastX, lastY) - view.screenToModelX(e.getX(), e.getY());
		final double dy = view.screenToModelY(lastX, lastY) - view.screenToModelY(e.getX(), e.getY());
		view.center((float) (view.getDeltaX() + dx), (float) (view.getDeltaY() + dy));
		lastX = e.getX();
		lastY = e.getY();
	}
}
