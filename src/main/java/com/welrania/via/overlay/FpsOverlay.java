/*
 * Shows a frames-per-second figure in the top-left corner, computed from a queue of timestamps
 * recorded once per display call. The font is cached and recreated only when the painter
 * preferences change. The overlay starts inactive and stores no style parameters.
 */
package com.welrania.via.overlay;

import com.welrania.utils.data.StringUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.Group;
import com.welrania.via.overlays.Overlay;

import java.util.LinkedList;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;

public class FpsOverlay extends Overlay {
	/**
	 * Frame times in milliseconds, oldest first.
	 */
	private final LinkedList<Long> timestamps;
	private PFont smallFont;
	private String fontName;
	private float fontSize;

	public FpsOverlay(final ViaModel model) {
		super(model, "FPS");
		smallFont = null;
		timestamps = new LinkedList<Long>();
		fontName = null;
		fontSize = 14f;
		
		setActive(false);
	}
	
	@Override
	public void display(final ViaDrawer drawer) {
		// 
		// UPDATE FONT
		// ====================
		if (smallFont == null
				|| !StringUtils.equal(fontName, drawer.getPainter()
						.getPreferences().getFontname() )
				|| fontSize != drawer.getPainter().getPreferences().getFontsize()) 
		{
			fontName = drawer.getPainter().getPreferences().getFontname();
			fontSize = drawer.getPainter().getPreferences().getFontsize();
			smallFont = drawer.getPainter().createFont(fontName, fontSize);
		}

		// update number of frames rendered in last 2 seconds:
		final long currentTime = System.currentTimeMillis();
		timestamps.add(Long.valueOf(currentTime));
		final long firstTime = timestamps.getFirst()
				.longValue();
		// cnt is the number of frame intervals between the oldest and current timestamp; nothing
		// is drawn until it exceeds 3. For 40 intervals over 2000 ms fps = 40 / 2.0 = 20.0, then
		// rounded to one decimal.
		final int cnt = timestamps.size() - 1;
		double fps = 0d;
		final PApplet graphics = drawer.getPGraphics();

		if (cnt > 3) {
			fps = cnt / ((currentTime - firstTime) / 1000.0);
			graphics.fill(255);
			graphics.textFont(smallFont);
			fps = Math.round(fps * 10d) / 10d;
			graphics.textAlign(PConstants.LEFT);
			graphics.text("fps: " + fps, 10, 15);
		}

		// Drops entries older than 2 s but keeps at least 10, so at low frame rates the average
		// spans the last 10 frames instead.
		while (currentTime - timestamps.getFirst().longValue() > 2000L && timestamps.size() > 10) {
			timestamps.removeFirst();
		}
	}

	@Override
	public void saveStyle(Group style) {
	}

	@Override
	public void loadStyle(Group style) {
	}

}
