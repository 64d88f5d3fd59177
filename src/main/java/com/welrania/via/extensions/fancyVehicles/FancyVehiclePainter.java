/*
 * Draws each vehicle as an opaque circle at its current position, plus a trail of older positions
 * drawn as circles that shrink or grow from head width to tail width and fade as they age.
 * displayVehicle stores the position in the vehicle's Trail, a ring buffer of x,y pairs held in
 * the shared vehicles map, and draws the head circle. setPainter stores the drawer, then ages
 * every trail by one step, drops trails that have become empty and paints the rest. displayVehicle
 * and paintTrail read drawer, so setPainter must run first. Each setter that changes geometry
 * redraws the preview icon.
 */
package com.welrania.via.extensions.fancyVehicles;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.layers.vehicles.VehiclePainter;

import gnu.trove.map.hash.THashMap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import processing.core.PApplet;

public class FancyVehiclePainter implements VehiclePainter {
	
	private ViaDrawer drawer;
	
	private final ImageIcon icon;
	
	/**
	 * Keyed by vehicle id. An entry is created on a vehicle's first display and removed in
	 * setPainter once its trail is empty.
	 */
	private final THashMap<Id, Trail> vehicles = new THashMap<>(1000); 
	
	private int length = 10;
	private float headWidth = 20;
	private float tailWidth = 0;
	
	private String name;
	
	/**
	 * Set by setSize as size/10, so a size of 10 gives a factor of 1.
	 */
	private float sizeFactor = 1.0f;
	
	/**
	 * Alpha values (0..255) for the newest trail circle; they fall linearly toward 0 with age.
	 */
	private int lineOpacity = 0;
	private int fillOpacity = 255;

	FancyVehiclePainter(String name) {
		icon = new ImageIcon();

		this.name = name;
		rebuildIcon();
	}
	
	@Override
	public void setPainter(ViaDrawer d) {
		this.drawer = d;
		PApplet painter = this.drawer.getPGraphics();
		
		painter.noStroke();
		
		// An explicit iterator lets empty trails be removed while the map is being traversed.
		Iterator<Trail> iter = vehicles.values().iterator();
		while(iter.hasNext()) {
			Trail t = iter.next();
			// Each frame ages the trail, so a vehicle that is no longer displayed loses points
			// until its trail is empty and dropped.
			t.removeOldest();
			
			if (t.isEmpty()) {
				iter.remove();
			} else {
				paintTrail(painter, t);
			}
		}
	}

	@Override
	public String getIdentifier() {
		return name;
	}
	
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	public void setSize(float size) {
		sizeFactor = size/10;
	}

	
	@Override
	public void displayVehicle(VehicleTrack vehicle, float x, float y, float dx, float dy, int color, float size) {
		
		Trail t = vehicles.computeIfAbsent(vehicle.getId(), k -> new Trail());
		t.color = color;
		t.size = size;
		// Passing the current length makes add resize the buffer when the style length has
		// changed.
		t.add(x, y, length);
		
		// draw current position

		float s = headWidth*sizeFactor;
		// Head diameter is headWidth * sizeFactor * size, e.g. 20 * 1.0 * 2 = 40.
		s *= size;
		// The head is drawn fully opaque, whatever fillOpacity is set to.
		drawer.getPGraphics().fill(color, 255);
		drawer.getPGraphics().ellipse(x, y, s, s);
		
	}

	@Override
	public Icon getIcon() {
		return icon;
	}
	
	// getters and setters
	
	int getLength() {
		return length;
	}

	void setLength(int length) {
		this.length = length;
		rebuildIcon();
	}

	float getHeadWidth() {
		return headWidth;
	}

	void setHeadWidth(float headWidth) {
		this.headWidth = headWidth;
		rebuildIcon();
	}

	float getTailWidth() {
		return tailWidth;
	}

	void setTailWidth(float tailWidth) {
		this.tailWidth = tailWidth;
		rebuildIcon();
	}
	
	int getFillOpacity() {
		return fillOpacity;
	}

	void setFillOpacity(int fillOpacity) {
		// Values above 255 are capped; negative values are stored as given.
		if (fillOpacity > 255) {
			this.fillOpacity = 255;
		} else {
			this.fillOpacity = fillOpacity;
		}
	}

	int getLineOpacity() {
		return lineOpacity;
	}

	void setLineOpacity(int lineOpacity) {
		if (lineOpacity > 255) {
			this.lineOpacity = 255;
		} else {
			this.lineOpacity = lineOpacity;
		}
	}
	
	private void paintTrail(PApplet p, Trail trail) {
		// Index of the newest point's x, which is end + len - 2 wrapped once, e.g. capacity 20
		// floats, end 16, len 8 gives 22, wrapped to 2.
		int pos = trail.end + trail.len - 2;
		if (pos >= trail.data.length) pos -= trail.data.length;
		int maxNOfFrames = trail.data.length / 2;
		
		int max = trail.len / 2;
		for (int i = 0; i < max; i++) {
			// part is the age as a fraction of capacity, with i = 0 the newest point. For a
			// capacity of 10, startFrameCount 0 and i = 5, part is 0.5, so the size lies midway
			// between head and tail and the alpha is halved.
			float part = (float)(trail.startFrameCount + i) / maxNOfFrames;
			float size = headWidth + (tailWidth - headWidth) * part;
			
			size *= sizeFactor;
			size *= trail.size;
			
			p.fill(trail.color, (int)(fillOpacity - fillOpacity * part));

			// Stroke weight is divided by the zoom level reported by the drawer's painter.
			p.strokeWeight((float)0.75 / drawer.getPainter().getZoomLevel());
			p.stroke(trail.color, (int)(lineOpacity - lineOpacity * part));
			
			p.ellipse(trail.data[pos], trail.data[pos+1], size, size);
			// Steps back to the next older point, wrapping to the array end below index 0.
			pos -= 2;
			if (pos < 0) {
				pos += trail.data.length;
			}
		}
	}

	private void rebuildIcon() {
		int headHalfWidth = (int)(headWidth/2.0f);
		int tailHalfWidth = (int)(tailWidth/2.0f);
		
		// The icon is length plus both half-widths wide and 12 pixels high.
		int n = length + headHalfWidth + tailHalfWidth;
		
		BufferedImage image = new BufferedImage(n, 12, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = ((Graphics2D)image.getGraphics());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0, 128, 0));
		
		for (int i = 0; i < length; i++) {
			// Diameter runs from tailHalfWidth at i = 0 toward headHalfWidth, e.g. head 20, tail
			// 0, length 10 gives d = i. Each oval is centred on row 6.
			int d = (int)(tailHalfWidth + (double)(headHalfWidth-tailHalfWidth)*i/length);
			g.fillOval(i, 6 - d/2, d, d);
		}
		g.dispose();
		
		icon.setImage(image);
	}
	
	
	/**
	 * Ring buffer of x,y floats. end is the index of the oldest x, len counts floats (two per
	 * point), and startFrameCount counts removeOldest calls since the last add.
	 */
	static class Trail {
		private float[] data = new float[10];
		private short end = 0;
		private short len = 0;
		private int color = 0;
		private short startFrameCount = 0;
		private float size = 1f;
		
		void add(float x, float y, int maxlength) {
			// Capacity in points is data.length/2. The initial 10 floats hold 5 points, so the
			// default length of 10 resizes the buffer on the first add.
			if (maxlength*2 != data.length) {
				resizeData(maxlength);
			}

			int pos = end + len;
			if (pos >= data.length - 1) pos -= data.length;

			// A fresh point restarts the ageing count.
			startFrameCount = 0;
			
			len += 2;
			data[pos] = x;
			data[pos+1] = y;
		}
		
		
		void removeOldest() {
			if (len <= 0) return;
			
			startFrameCount++;
			
			// trail has been displayed long enough: discard the oldest point
			if (startFrameCount + len/2 > data.length/2) {
				len -= 2;
				end += 2;
				if (end >= data.length) end -= data.length;
			} 
		}
		
		
		boolean isEmpty() {
			return len == 0;
		}

		private void resizeData(int newlength) {
			int oldlength = data.length / 2;

			float[] tmp = new float[2 * newlength];

			// Growing, or shrinking while all points still fit: the points are copied as they are.
			if (newlength > oldlength) {
				copyData(data, tmp);
			} else if (newlength < oldlength) {
				if (len / 2 < newlength) {
					copyData(data, tmp);
				} else {
					// discard oldest entries
					this.len = (short) (2 * newlength - 2);
					this.end += 2 * (oldlength - newlength);
					if (end >= data.length)
						end -= data.length;
					copyData(data, tmp);
				}
			}

			data = tmp;
		}

		private void copyData(float[] source, float[] target) {
			int oldlength = source.length;
			int newlength = target.length;

			int copylength = Math.min(oldlength, newlength);

			int newend = end;

			// backlength is the number of floats from end to the array's end. When they all fit,
			// they go to the tail of target and end moves there. E.g. source 10, target 20, end 6:
			// indices 6..9 go to 16..19 and end becomes 16.
			int backlength = oldlength - end;
			if (backlength <= copylength) {
				newend = newlength - backlength;
				System.arraycopy(source, end, target, newend, backlength);
			}

			// frontlength is how many floats wrap past the source end. If it is negative, the copy
			// does not wrap and lands at index 0 with end 0. Otherwise the wrapped part keeps its
			// place from index 0, e.g. 6 floats at 0..5 in the example above.
			int frontlength = end + copylength - oldlength;
			if (frontlength < 0) {
				newend = 0;
				System.arraycopy(source, end, target, newend, copylength);
			} else {
				System.arraycopy(source, 0, target, 0, frontlength);
			}

			end = (short) (newend);
		}
	}
}
