/*
 * Hosts a ViaPainterImpl canvas in a Swing panel and turns mouse input into changes to the shared
 * ViaModelImpl's view. The painter is created with this object as its mouse, motion and wheel
 * delegate, so mouse events arrive here. Wheel events zoom or scroll the view, and button events
 * go to per-button listeners registered from outside. Moves update a tooltip and a coordinate
 * status line. Active query handler changes arrive through the model registry and decide what the
 * tooltip shows, and resizes are pushed to the view and the painter, followed by a redraw.
 */
package com.welrania.via;

import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.ActiveQueryHandlerChangeEvent;
import com.welrania.via.data.ActiveQueryHandlerChangeListener;
import com.welrania.via.gui.CustomToolTipManager;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import processing.core.PApplet;

/**
 * This is a view component that holds a ViaPainterImpl.
 *
 * It adds scrolling / mouse / status handling.
 */
public class ViaViewer extends JPanel implements ViaDrawer, MouseMotionListener, MouseListener,
        MouseWheelListener, ActiveQueryHandlerChangeListener {

  private static final long serialVersionUID = 1L;

  /**
   * Keyed by MouseEvent button numbers such as BUTTON1; there is one listener per button, and a
   * later registration replaces an earlier one.
   */
  private final Map<Integer, MouseListener> mouseListeners = new HashMap<>();

  private final Map<Integer, MouseMotionListener> mouseMotionListeners = new HashMap<>();

  private final List<StatusListener> statusListeners = new ArrayList<>();

  private final ViaModelImpl model;

  private volatile ViaPainterImpl painter = null;

  private boolean wheelIsZoom = true;
  /**
   * Timestamp checked by mouseWheel; wheel events within 500 ms of it scroll instead of zoom.
   */
  private long lastGuestureEnd = -1;
  private final Preferences prefs;

  private QueryHandler activeQueryHandler = null;
  private final CustomToolTipManager toolTipManager;

  private DecimalFormat decimalFormat = null;

  public ViaViewer(final ViaModelImpl model, Preferences prefs) {
    super(new BorderLayout());
    toolTipManager = new CustomToolTipManager(this);
    toolTipManager.setForceHeavyWeightPopup(true);
    
    this.prefs = prefs;
    this.model = model;
    // The painter must exist before its canvas is added and its animation thread is started below.
    this.painter = createPainter(prefs);

    decimalFormat = new DecimalFormat("#");
    decimalFormat.setMaximumFractionDigits(6);

    add(this.painter.getCanvas(), BorderLayout.CENTER);

    painter.startAnimationThread();

    this.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(final ComponentEvent e) {
        int w = e.getComponent().getWidth();
        int h = e.getComponent().getHeight();

        // Clamps each dimension to at least 100, so a panel resized to 60 x 300 reports 100 x 300
        // to the view and the painter.
        if (w < 100) {
          w = 100;
        }
        if (h < 100) {
          h = 100;
        }

        ViaViewer.this.model.getView().setWidth(w);
        ViaViewer.this.model.getView().setHeight(h);
        painter.resize(w, h);
        requestRedraw();
      }
    });

    // Registering with the model's registry is how activeQueryHandlerChanged gets called and how
    // other code finds this viewer as a ViaDrawer.
    model.registry().register(this, ActiveQueryHandlerChangeListener.class);
    model.registry().register(this, ViaDrawer.class);
  }

  private ViaPainterImpl createPainter(final Preferences prefs) {
    ViaPainterImpl painter = new ViaPainterImpl(this, model, prefs);
    painter.setMouseDelegates(this, this, this);
    return painter;
  }

  @Override
  public PApplet getPGraphics() {
    return painter;
  }

  public void requestRedraw() {
    painter.requestRedraw();
  }

  private void mouseWheel(final int delta, Point mouseLocation, final boolean horizontal) {
    long time = System.currentTimeMillis();
    boolean enforceScroll = false;
    // Inside the 500 ms window the timestamp moves forward, so a steady stream of wheel events
    // keeps scrolling until there is a 500 ms gap.
    if (time - lastGuestureEnd < 500) {
      lastGuestureEnd = time;
      enforceScroll = true;
    }
    // The zoom anchor is the pointer as a fraction of the painter size, e.g. x 200 on an 800-pixel
    // width gives 0.25. Positive rotation zooms out, negative zooms in, and zero does nothing.
    if (wheelIsZoom && !enforceScroll) {
      if (delta > 0) {
        model.getView().zoomOut((float) mouseLocation.x / painter.width,
                (float) mouseLocation.y / painter.height);
      }
      if (delta < 0) {
        model.getView().zoomIn((float) mouseLocation.x / painter.width,
                (float) mouseLocation.y / painter.height);
      }
    } else {
      // Scrolls three screen units per wheel notch; mouseWheelMoved sets horizontal when Shift is
      // held.
      if (horizontal) {
        model.getView().moveOnScreen(delta * 3, 0.0);
      } else {
        model.getView().moveOnScreen(0.0, delta * 3);
      }
    }
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    // Each button is checked on its own, so a drag with several buttons held is passed to every
    // mapped motion listener.
    if (SwingUtilities.isLeftMouseButton(e)) {
      MouseMotionListener ml = mouseMotionListeners.get(MouseEvent.BUTTON1);
      if (ml != null) {
        ml.mouseDragged(e);
      }
    }
    if (SwingUtilities.isMiddleMouseButton(e)) {
      MouseMotionListener ml = mouseMotionListeners.get(MouseEvent.BUTTON2);
      if (ml != null) {
        ml.mouseDragged(e);
      }
    }
    if (SwingUtilities.isRightMouseButton(e)) {
      MouseMotionListener ml = mouseMotionListeners.get(MouseEvent.BUTTON3);
      if (ml != null) {
        ml.mouseDragged(e);
      }
    }

    updateStatus(e.getX(), e.getY());
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    // The popup trigger is tested in clicked, pressed and released because platforms differ on
    // which of these events carries it. A trigger event is not passed to the button listener.
    if (e.isPopupTrigger()) {
      doPopup(e);
    } else {
      MouseListener ml = mouseListeners.get(e.getButton());
      if (ml != null) {
        ml.mouseClicked(e);
      }
    }
  }

  @Override
  public void mousePressed(MouseEvent e) {
    if (e.isPopupTrigger()) {
      doPopup(e);
    } else {
      MouseListener ml = mouseListeners.get(e.getButton());
      if (ml != null) {
        ml.mousePressed(e);
      }
    }
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) {
      doPopup(e);
    } else {
      MouseListener ml = mouseListeners.get(e.getButton());
      if (ml != null) {
        ml.mouseReleased(e);
      }
    }
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    
  }

  @Override
  public void mouseExited(MouseEvent e) {
    toolTipManager.hideToolTip();
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    model.getView().screenToModelX(e.getX(), e.getY());
    model.getView().screenToModelY(e.getX(), e.getY());
    // The tooltip and status use the model position under the pointer; plain moves are passed only
    // to the BUTTON1 motion listener.
    Position pos = model.getView().screenToPosition(e.getX(), e.getY());
    updateToolTip(e, pos);
    updateStatus(e.getX(), e.getY());
    MouseMotionListener ml = mouseMotionListeners.get(MouseEvent.BUTTON1);
    if (ml != null) {
      ml.mouseMoved(e);
    }
  }

  private void updateStatus(final double screenX, final double screenY) {
    Position pos = model.getView().screenToPosition(screenX, screenY);
    // The "#" pattern with up to six fraction digits turns 12.3456789 and 3.5 into "12.345679 /
    // 3.5".
    final String status = decimalFormat.format(pos.modelX) + " / " + decimalFormat.format(pos.modelY);
    for (final StatusListener l : statusListeners) {
      l.newStatus(status);
    }
  }

  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {
    mouseWheel(e.getWheelRotation(), e.getPoint(), (e.getModifiersEx() & MouseWheelEvent.SHIFT_DOWN_MASK) == MouseWheelEvent.SHIFT_DOWN_MASK);
  }

  public void setMouseListener(final MouseListener listener, final int mouseButton) {
    this.mouseListeners.put(mouseButton, listener);
  }

  public void setMouseMotionListener(final MouseMotionListener listener, final int mouseButton) {
    this.mouseMotionListeners.put(mouseButton, listener);
  }

  private void doPopup(MouseEvent e) {
    // The JMenu only collects the query result items; its popup is shown at the click point only
    // when at least one item was added.
    JMenu menu = new JMenu();
    boolean entriesAdded = QueryUtils.addActiveQueryResultMenuItems(
            model.queryResults(), model.getQueryManager(), menu);
    if (entriesAdded) {
      menu.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
    }
  }

  @Override
  public ViaPainterImpl getPainter() {
    return painter;
  }

  public void addStatusListener(final StatusListener listener) {
    statusListeners.add(listener);
  }

  @Override
  public void activeQueryHandlerChanged(ActiveQueryHandlerChangeEvent event) {
    activeQueryHandler = event.getActiveHandler();
  }

  public QueryHandler getActiveQueryHandler() {
    return activeQueryHandler;
  }

  /**
   * Does nothing until an active query handler is set. After that, the old tooltip is hidden
   * first, and a new one is shown at the screen position only if quickQuery returned content.
   */
  private void updateToolTip(MouseEvent e, Position position) {
    if (activeQueryHandler != null) {
      JComponent content = activeQueryHandler.quickQuery(position);
      toolTipManager.hideToolTip();
      if (content != null) {
        toolTipManager.showToolTip(e.getXOnScreen(), e.getYOnScreen(), content);
      }
    }
  }

  /**
   * Listener for status info that the viewer propagates.
   *
   */
  public static interface StatusListener {
    void newStatus(final String status);
  }
}
