/*
 * Paints a one-line cell by filling its bounds with bg and drawing title in fg, with desktop font
 * hints applied when the toolkit provides them. Layout, repaint and property-change notifications
 * are left empty, so painting depends only on the field values at paint time.
 */
package com.welrania.via.extensions.scripting.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Map;

import javax.swing.JComponent;

class ScriptCellComponent extends JComponent {
  private static final long serialVersionUID = 1L;
  Color fg = new Color(0);
  Color bg = new Color(0);
  String title = "";
  Font font;
  /**
   * Read once per instance; it is null when the platform has no such desktop property, which the
   * check before drawing allows for.
   */
  Map FONT_DESKTOPHINTS = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
  // The following overrides are no-ops, as in a table cell renderer component.
  @Override
  public void invalidate() {
  }
  @Override
  public void validate() {
  }
  @Override
  public void revalidate() {
  }
  @Override
  public void repaint() {
  }
  @Override
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
  }
  @Override
  protected void paintComponent(Graphics g) {
    Rectangle r = getBounds();
    setBounds(r.x, r.y, r.width, r.height);
    g.setColor(bg);
    g.fillRect(0, 0, r.width, r.height);
    g.setColor(fg);
    if (FONT_DESKTOPHINTS!=null) {
      ((Graphics2D)g).addRenderingHints(FONT_DESKTOPHINTS);
    }
    // The baseline sits at 80% of the height with a 5-pixel left inset; a 20-pixel-high cell draws
    // text at x=5, y=16.
    g.drawString(title, 5, (int)(r.height*0.8));
  }
}
