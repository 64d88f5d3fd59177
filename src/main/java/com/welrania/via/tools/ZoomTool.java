package com.welrania.via.tools;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.ViaViewImpl;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.gui.ViaToolbarItem;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Group;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.queries.QueryHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import processing.core.PApplet;

/**
 * The {@link ZoomTool} is a {@link ViaTool} that allows the user to direct the view to zoom in/out on a
 * specific region or reset the zoom to full extent.
 *
 * The {@link ZoomTool} implements
 * <ul>
 * <li>{@link QueryMouseListener } - to listen to mouse events on the drawing canvas
 * </ul>
 *
 */
public class ZoomTool extends Overlay implements ViaTool, QueryMouseListener {

    /**
     * Zoom in and zoom out are toggle modes handled in the mouse callbacks; zoom full acts at once
     * through its own action listener.
     */
    private final ViaToolbarItem zoomInButton;
    private final ViaToolbarItem zoomOutButton;
    private final ViaToolbarItem zoomFullButton;
    private final ViaViewImpl view;
    /**
     * Set only by mouseDragged and cleared on release, so a press and release without motion never
     * zooms by rectangle and never draws the selection box.
     */
    private boolean isDrag = false;
    private int startX = 0;
    private int startY = 0;
    private int lastX = 0;
    private int lastY = 0;

    /**
     * Create a new {@link ZoomTool}
     *
     * @param model the model to operate on
     * @param view  the view to zoom
     */
    public ZoomTool(ViaModel model, ViaViewImpl view) {
        super(model, "Zoom");
        this.view = view;

        zoomInButton = new ViaToolbarItem(ViaResource.getIcon("images/zoomIn.png"));
        zoomOutButton = new ViaToolbarItem(ViaResource.getIcon("images/zoomOut.png"));
        zoomFullButton = new ViaToolbarItem(ViaResource.getIcon("images/zoomFullExtent.png"));

        zoomInButton.setToolTipText("Zoom in");
        zoomOutButton.setToolTipText("Zoom out");
        zoomFullButton.setToolTipText("Zoom to full extent");

        // All three buttons share one group string, so they sit together in the toolbar.
        zoomInButton.setGroup(" 02 ZOOM");
        zoomOutButton.setGroup(" 02 ZOOM");
        zoomFullButton.setGroup(" 02 ZOOM");

        model.registry().register(zoomInButton);
        model.registry().register(zoomOutButton);
        model.registry().register(zoomFullButton);

        zoomFullButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                view.zoomFullExtent();
            }
        });

        // Wrapping the in and out buttons in QueryMouseButton ties mouse events on the canvas to
        // this tool while either button is selected.
        model.registry().register(new QueryMouseButton(this, zoomInButton));
        model.registry().register(new QueryMouseButton(this, zoomOutButton));
        model.registry().register(this);
        // Registered as a fixed overlay so display() can paint the drag rectangle over the map.
        model.addFixedOverlay(this);
    }

    /**
     * @return null
     */
    @Override
    public JMenuItem[] getMenuEntries() {
        return null;
    }

    /**
     * @return null
     */
    @Override
    public JMenu[] getMenus() {
        return null;
    }

    /**
     * Called before the model layers are displayed.
     *
     * @param drawer - the {@link ViaDrawer}
     */
    public void beforeDisplay(ViaDrawer drawer) {

    }

    /**
     * Called after the model layers are displayed.
     *
     * @param drawer - the {@link ViaDrawer}
     */
    public void afterDisplay(ViaDrawer drawer) {

    }

    @Override
    public void save(SaveHelper saveHelper) {

    }

    @Override
    public void load(LoadHelper loadHelper) {

    }

    public void reset() {

    }

    /**
     * Called when user clicks with the mouse.
     *
     * @param e the {@link MouseEvent}
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (zoomInButton.isSelected()) {
            // The click position is passed as a fraction of the view size, for example x 200 in a
            // view 800 wide gives 0.25.
            view.zoomIn(((float) e.getX()) / view.getWidth(), ((float) e.getY()) / view.getHeight());
        }
        if (zoomOutButton.isSelected()) {
            view.zoomOut(((float) e.getX()) / view.getWidth(), ((float) e.getY()) / view.getHeight());
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Start and last begin equal, so a drag that gets no motion event still yields a zero-size
        // rectangle rather than stale corners.
        startX = e.getX();
        startY = e.getY();
        lastX = startX;
        lastY = startY;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        lastX = e.getX();
        lastY = e.getY();
        if (isDrag) {
            isDrag = false;
            if (zoomInButton.isSelected()) {
                // Corners are converted at their screen positions before any rotation, so the
                // rectangle is taken in model space.
                float x1 = (float) view.screenToModelX(startX, startY);
                float y1 = (float) view.screenToModelY(startX, startY);
                float x2 = (float) view.screenToModelX(lastX, lastY);
                float y2 = (float) view.screenToModelY(lastX, lastY);

                // rotate the model coordinates into the orientation of the view before zooming
                float angle = model.getView().getAngle();
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double x1Trans = x1 * cos + y1 * sin;
                double y1Trans = -x1 * sin + y1 * cos;
                double x2Trans = x2 * cos + y2 * sin;
                double y2Trans = -x2 * sin + y2 * cos;
                // The size is taken along the turned axes, so the box is correct whichever way the
                // user dragged; the box is placed around the middle of the corners in model
                // coordinates, where the view centres a box.
                double halfWidth = Math.abs(x1Trans - x2Trans) / 2;
                double halfHeight = Math.abs(y1Trans - y2Trans) / 2;
                view.zoomTo((x1 + x2) / 2d - halfWidth, (y1 + y2) / 2d - halfHeight, (x1 + x2) / 2d + halfWidth,
                        (y1 + y2) / 2d + halfHeight, view.getAngle());
            }
            if (zoomOutButton.isSelected() && lastX != startX && lastY != startY) {
                ViaViewImpl viewImpl = view;
                // scale the surrounding area so that the current view fits into the dragged rectangle
                float fx = Math.abs(((float) viewImpl.getWidth()) / (lastX - startX));
                float fy = Math.abs(((float) viewImpl.getHeight()) / (lastY - startY));

                int minX = Math.min(startX, lastX);
                int minY = Math.min(startY, lastY);
                int maxX = Math.max(startX, lastX);
                int maxY = Math.max(startY, lastY);
                // The left and top margins outside the box are scaled by the factor and reach past
                // the screen edge, so the current view ends up inside an area the size of the box.
                float x1 = (float) view.screenToModelX(-minX * fx, -minY * fy);
                float y1 = (float) view.screenToModelY(-minX * fx, -minY * fy);
                // The right and bottom margins are scaled the same way past the far screen edge.
                float x2 = (float) view.screenToModelX(
                        viewImpl.getWidth() + (viewImpl.getWidth() - maxX) * fx,
                        viewImpl.getHeight() + (viewImpl.getHeight() - maxY) * fy);
                float y2 = (float) view.screenToModelY(
                        viewImpl.getWidth() + (viewImpl.getWidth() - maxX) * fx,
                        viewImpl.getHeight() + (viewImpl.getHeight() - maxY) * fy);

                // rotate the model coordinates into the orientation of the view before zooming
                float angle = model.getView().getAngle();
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double x1Trans = x1 * cos + y1 * sin;
                double y1Trans = -x1 * sin + y1 * cos;
                double x2Trans = x2 * cos + y2 * sin;
                double y2Trans = -x2 * sin + y2 * cos;
                double halfWidth = Math.abs(x1Trans - x2Trans) / 2;
                double halfHeight = Math.abs(y1Trans - y2Trans) / 2;
                view.zoomTo((x1 + x2) / 2d - halfWidth, (y1 + y2) / 2d - halfHeight, (x1 + x2) / 2d + halfWidth,
                        (y1 + y2) / 2d + halfHeight, view.getAngle());
            }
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
        // Each motion updates the live corner and asks for a redraw so the selection box follows
        // the pointer.
        isDrag = true;
        lastX = e.getX();
        lastY = e.getY();
        model.requestRedraw();
    }

    @Override
    public void mouseMoved(MouseEvent e) {

    }

    /**
     * (Not implemented)
     *
     * @return null
     */
    @Override
    public QueryHandler getQueryHandler() {
        return null;
    }

    /**
     * Called when the model layers are displayed
     *
     * @param drawer - the {@link ViaDrawer}
     */
    public void display(ViaDrawer drawer) {
        if (isDrag) {
            PApplet p = drawer.getPGraphics();
            // CORNERS mode lets rect take two opposite corners; CENTER is restored afterwards so
            // later drawing keeps that mode.
            p.rectMode(PApplet.CORNERS);
            p.noStroke();
            // Half-transparent fill, so the map stays visible under the selection.
            p.fill(128, 128, 255, 128);
            p.rect(Math.min(startX, lastX), Math.min(startY, lastY), Math.max(lastX, startX), Math.max(lastY, startY));
            p.rectMode(PApplet.CENTER);
        }
    }

    @Override
    public void saveStyle(Group style) {

    }

    @Override
    public void loadStyle(Group style) {

    }
}
