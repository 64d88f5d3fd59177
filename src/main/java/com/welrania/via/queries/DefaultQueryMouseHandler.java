package com.welrania.via.queries;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.io.config.Group;
import com.welrania.via.overlays.Overlay;

import java.awt.event.MouseEvent;

import processing.core.PApplet;
import processing.core.PConstants;

/**
 * A default implementation of the QueryMouseListener. It is an {@link Overlay},
 * so it can draw the selection while the mouse is dragged.
 * <p>
 * A query is created either from the clicked or released mouse position or
 * from the dragged selection.
 * <p>
 * Whether a dragged selection is used to generate the query
 * can be set with {@link #setAllowDrag(boolean)}. The shape of 
 * the selection is set with {@link #setDragMode(DragMode)}.
 */
public class DefaultQueryMouseHandler extends Overlay implements QueryMouseListener {

    private final ViaModel model;
    private final QueryHandler queryHandler;
    
    public enum DragMode {
        RECT,LINE
    }
    
    /**
     * Set by mouseDragged and reset on release, so a plain click never takes the drag path.
     */
    private boolean isDrag = false;
    private DragMode dragMode = DragMode.RECT;
    private boolean allowDrag = true;
    private int startX = 0;
    private int startY = 0;
    private int lastX = 0;
    private int lastY = 0;

    public DefaultQueryMouseHandler(ViaModel model, QueryHandler queryHandler) {
        super(model, "Query Handler");
        this.model = model;
        this.queryHandler=queryHandler;
    }

    /**
     * When drag is disallowed, a drag still issues a point query at the release position.
     */
    public void setAllowDrag(boolean allowDrag) {
        this.allowDrag = allowDrag;
    }

    /**
     * Issues a point query at the clicked position; a null result adds nothing.
     */
    public void mouseClicked(MouseEvent e) {
        Position pos = model.getView().screenToPosition(e.getX(),e.getY());
        QueryResult result = queryHandler.doQuery(pos);
        if (result != null) {
            model.queryResults().addQueryResult(result);
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Resets both ends of the drag so a new drag never starts from an old position.
     */
    public void mousePressed(MouseEvent e) {
        startX=e.getX();
        startY=e.getY();
        lastX=startX;
        lastY=startY;
    }

    /**
     * Drags are handled only on release; a plain click is handled by mouseClicked instead.
     */
    public void mouseReleased(MouseEvent e) {
        lastX=e.getX();
        lastY=e.getY();
        if (isDrag) {
            isDrag=false;
            Position pos2 = model.getView().screenToPosition(lastX,lastY);
            if (allowDrag) {
                Position pos1 = model.getView().screenToPosition(startX,startY);
                QueryResult result = queryHandler.doQuery(pos1,pos2);
                if (result != null) {
                    model.queryResults().addQueryResult(result);
                }
            } else {
                QueryResult result = queryHandler.doQuery(pos2);
                if (result != null) {
                    model.queryResults().addQueryResult(result);
                }
            }
        }
    }

    public void mouseDragged(MouseEvent e) {
        isDrag=true;
        lastX=e.getX();
        lastY=e.getY();
        // Redraws so display shows the selection following the mouse.
        model.requestRedraw();
    }

    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void display(ViaDrawer drawer) {
        PApplet painter = drawer.getPGraphics();
        // Draws only while dragging with drag allowed, matching the cases where a two-point query
        // follows.
        if (isDrag && allowDrag) {
            switch (dragMode) {
            case RECT:
                // CORNERS mode takes two opposite corners, so min and max normalize the drag
                // direction.
                painter.rectMode(PConstants.CORNERS);
                painter.noStroke();
                painter.fill(128f,128f,255f,128f);
                painter.rect(Math.min(startX, lastX), Math.min(startY, lastY),
                             Math.max(lastX, startX), Math.max(lastY, startY));
                break;
            case LINE:
                painter.noFill();
                painter.stroke(128f,128f,255f,128f);
                painter.strokeWeight(3);
                painter.line(startX, startY, lastX, lastY);
            }
        }
    }

    /**
     * Get the query handler used by this query mouse handler.
     * 
     * @return The query handler
     */
    public QueryHandler getQueryHandler() {
        return queryHandler;
    }

    public void setDragMode(DragMode dragMode) {
        this.dragMode = dragMode;
    }

    public void saveStyle(Group style) {
    }

    public void loadStyle(Group style) {
    }
}
