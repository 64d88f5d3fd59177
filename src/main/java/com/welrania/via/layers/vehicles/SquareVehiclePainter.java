/*
 * Draws each vehicle as a filled, stroke-free quadrilateral aligned with its direction vector (dx,
 * dy). setPainter must be called before displayVehicle.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaResource;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.utils.colors.ColorUtils;

import javax.swing.Icon;

import processing.core.PApplet;

public class SquareVehiclePainter implements VehiclePainter {
  private ViaDrawer drawer = null;

  private float size = 1f;

  private final Icon icon;

  public SquareVehiclePainter() {
    icon = ViaResource.getIcon(TriangleVehiclePainter.class, "vehicleSquareStyle.png");
  }

  @Override
  public String getIdentifier() {
    return "square";
  }

  @Override
  public String getName() {
    return "Square";
  }

  @Override
  public void setPainter(final ViaDrawer drawer) {
    this.drawer = drawer;
  }

  @Override
  public void setSize(final float size) {
    this.size = size;
  }

  @Override
  public void displayVehicle(final VehicleTrack vehicle, final float x, final float y, final float dx,
      final float dy, final int color, final float size) {
    // Half-length along (dx, dy) is 1.5 times both sizes, and half-width along the perpendicular
    // is 0.8 times. With dx 1, dy 0 and both sizes 1, the box spans x±1.5 and y±0.8. The vector is
    // not normalised, so its length scales the shape too.
    float xx = dx * this.size * 1.5f * size;
    float yy = dy * this.size * 1.5f * size;

    float sdx = dx * this.size * 0.8f * size;
    float sdy = dy * this.size * 0.8f * size;

    PApplet p = drawer.getPGraphics();
    p.noStroke();
    p.fill(color, ColorUtils.getAlpha(color));

    p.beginShape();
    p.vertex(x - sdy - xx, y + sdx - yy);
    p.vertex(x + sdy - xx, y - sdx - yy);
    p.vertex(x + sdy + xx, y - sdx + yy);
    p.vertex(x - sdy + xx, y + sdx + yy);
    // The first vertex is repeated to close the outline.
    p.vertex(x - sdy - xx, y + sdx - yy);
    p.endShape();
  }

  @Override
  public Icon getIcon() {
    return icon;
  }
}
