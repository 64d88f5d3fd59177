package com.welrania.via.gui;

import com.welrania.utils.swing.SwingUtils;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JComponent;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/** Custom tooltip manager which is more flexible than the standard Swing {@link javax.swing.ToolTipManager}.
 * In particular, this one supports showing rich tooltips, and it properly hides tooltips when required.
 */
public class CustomToolTipManager {
  private final Component owner;
  private Popup popup = null;
  private boolean listenerAdded = false;
  /**
   * When true, a null owner is passed to PopupFactory, so the popup is not tied to the owner
   * component.
   */
  private boolean forceHeavyWeightPopup = false;

  public CustomToolTipManager(Component owner) {
    this.owner = owner;
  }

  public void setForceHeavyWeightPopup(boolean forceHeavyWeightPopup) {
    this.forceHeavyWeightPopup = forceHeavyWeightPopup;
  }

  /** Late initialization, should be executed when the owning frame is already known */
  private void init() {
    // The focus listener is attached at most once. If no frame is found yet, init retries on the
    // next show.
    if (listenerAdded)
      return;
    Frame f = SwingUtils.getOwningFrame(owner);
    if (f != null) {
      listenerAdded = true;
      f.addWindowFocusListener(new WindowFocusListener() {
        @Override
        public void windowGainedFocus(WindowEvent e) {
        }

        @Override
        public void windowLostFocus(WindowEvent e) {
          // Hiding on focus loss stops the tooltip from staying over other applications.
          hideToolTip();
        }
      });
    }
  }

  /** Shows a tooltip at the given position. The position is in absolute coordinates (i.e. not
   * relative to this frame's content pane).
   */
  public void showToolTip(int screenX, int screenY, JComponent content) {
    init();
    // Only one tooltip is shown at a time, and the previous popup is hidden before it is replaced.
    if (popup != null)
      popup.hide();
    // The popup is shifted 20 px down so it does not sit under the cursor.
    popup = PopupFactory.getSharedInstance().getPopup(forceHeavyWeightPopup ? null : owner, content, screenX, screenY + 20);
    popup.show();
  }

  public void hideToolTip() {
    if (popup != null) {
      popup.hide();
      popup = null;
    }
  }
}
