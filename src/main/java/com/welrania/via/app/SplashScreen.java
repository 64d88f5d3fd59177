/*
 * Shows an undecorated window with an image and a text overlay, centred on the screen during
 * startup, and keeps it up for a minimum time. The constructor sizes the window to the image and
 * makes it visible at once. Callers may set the public text fields and flags, which paint draws at
 * fixed positions over the image. close waits out the rest of the minimum time, then hides and
 * disposes the window.
 */
package com.welrania.via.app;

import com.welrania.via.ViaResource;
import com.welrania.via.ViaRevision;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;

public class SplashScreen extends Window {
	private static final long serialVersionUID = 1L;

	private Image image;

	public String name = null;
	public String organisation = null;
	public String validUntil = null;
	public String warnMessage = null;

	private final long minEndTimeMillis;

	public boolean isEdu = false;
	public boolean isNonCommercial = false;

	public SplashScreen(final String imageResourceName, final long minShowTimeMillis) {
		super(null);
		Image image = ViaResource.getAsImage(imageResourceName);
		this.image = image;
		setSize(image.getWidth(null), image.getHeight(null));
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle window = getBounds();
		// Centres the window, e.g. a 600 x 400 image on a 1920 x 1080 screen is placed at 660,
		// 340.
		setLocation((screen.width - window.width) / 2, (screen.height - window.height) / 2);
		setVisible(true);

		minEndTimeMillis = System.currentTimeMillis() + minShowTimeMillis;
	}

	public void paint(Graphics g) {
	  final int x = 10;

    g.setColor(Color.WHITE);
    g.setFont(g.getFont().deriveFont(Font.BOLD));
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		if (image != null) {
			g.drawImage(image, 0, 0, this);
		}

		if (name != null) {
			g.drawString(name, x, 300);
		}

    if (organisation != null) {
    	g.drawString(organisation, x, 320);
    }

    if (validUntil != null) {
    	g.drawString(validUntil, x, 340);
    }

    if (isEdu) {
      g.drawString("For educational / research use only",  x, 360);
    }

    if (isNonCommercial) {
      g.drawString("For non-commercial use only",  x, 360);
    }

    // A warning takes the place of the version line and is drawn in orange.
    if(warnMessage != null) {
    	g.setColor(Color.ORANGE);
    	g.drawString(warnMessage,  x, 390);
    } else {
    	g.drawString(ViaRevision.VERSION,  x, 390);
    }
	}

	public void close() {
	  // Sleeps only for the remaining time, e.g. with a 2000 ms minimum and close called after 500
	  // ms it sleeps 1500 ms. An interrupt cuts the wait short, but the window still closes.
	  final long delta = minEndTimeMillis - System.currentTimeMillis();
	  if (delta > 0) {
	    try {
        Thread.sleep(delta);
      } catch (final InterruptedException e) {
        System.out.println("SplashScreen got interrupted.");
      }
	  }
		setVisible(false);
		dispose();
		// After this, paint draws no image, since it checks the image for null.
		image = null;
	}
}
