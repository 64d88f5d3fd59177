/*
 * Draws each vehicle as a colour-tinted car image rotated to its heading, using Processing. The
 * constructor loads the PNG once, builds a 24x16 Swing icon from it, copies its pixels into a
 * PImage and wraps that in a cache of tinted copies. setPainter must be called before
 * displayVehicle. setSize sets the base width and height, which displayVehicle multiplies by its
 * per-call size.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaResource;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.utils.TintedPImageCache;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import processing.core.PApplet;
import processing.core.PImage;

public class ShinyVehiclePainter implements VehiclePainter {
  private ViaDrawer drawer;

  private final Icon icon;
  private String name = "Shiny";

  private float width = 1;
  private float height = 1;

  private final PImage image;

  private final TintedPImageCache tinted;

  public ShinyVehiclePainter() {

    BufferedImage img = ViaResource.getAsImage(ShinyVehiclePainter.class, "images/shinycar.png");
    icon = IconCreator.createIcon(24, 16, new IconCreator.IconPainter() {
      @Override
      public void paint(final Graphics2D graphics2D) {
        graphics2D.drawImage(img, 0, 1, 24, 14, null);
      }
    });
    image = new PImage(img.getWidth(), img.getHeight(), PApplet.ARGB);
    // getRGB writes ARGB ints straight into the PImage pixel array; updatePixels then commits
    // them.
    img.getRGB(0, 0, img.getWidth(), img.getHeight(), image.pixels, 0, img.getWidth());
    image.updatePixels();

    tinted = new TintedPImageCache(image, 500);
  }

  @Override
  public void setPainter(final ViaDrawer drawer) {
    this.drawer = drawer;
  }

  @Override
  public String getIdentifier() {
    return name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setSize(final float size) {
    width = size * 5;
    // Width is five times size, and height keeps the image's aspect ratio: size 2 on a 60x30 image
    // gives width 10, height 5.
    height = image.height * ((size * 5) / image.width);
  }

  @Override
  public void displayVehicle(final VehicleTrack vehicle, final float x, final float y, final float dx,
      final float dy, final int color, final float size) {
    PApplet p = drawer.getPGraphics();
    p.pushMatrix();

    // atan2 of the direction vector gives the heading angle used for rotation.
    float rad = (float) Math.atan2(dy, dx);
    p.translate(x, y);

    p.rotate(rad);

    PImage colored = tinted.get(color);
    p.imageMode(PApplet.CENTER);

    // The image is shifted along the heading in proportion to the drawn width, after rotation, so
    // the shift follows the vehicle's direction.
    float toCenter = (27 - 9) * (width / colored.width);
    p.translate(toCenter, 0);

    p.image(colored, 0, 0, width * size, height * size);

    p.popMatrix();
  }

  @Override
  public Icon getIcon() {
    return icon;
  }

}
