/*
 * Draws a trajectory as stroked line segments at one fixed time, using the drawer's painter and
 * the display settings taken from the cache.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaPainter;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;

class TrajectoryDisplayVisitor {
	private final float time;
	private final ViaPainter p;
	private XyDisplaySettingsData displaySettings;

	
	TrajectoryDisplayVisitor(final ViaDrawer drawer, final XyLayer layer, final float time, final TrajectoryCache cache) {
		this.time = time;
		this.p = drawer.getPainter();
		this.displaySettings = cache.displaySettings;
	}
	
	
	void visit(final Trajectory t) {
		// Unless every segment is drawn, only the segment whose end points straddle time is drawn,
		// coloured by its earlier point; before the first or after the last start time nothing is
		// drawn.
		if (displaySettings.drawLineType!=XyDisplaySettingsData.DrawLineType.ALL) {
			XyPoint ptBefore = null;
			XyPoint ptAfter = null;
			for (XyPoint pt : t.points()) {
				if (pt.startTime<=time) {
					ptBefore = pt;
				} else {
					ptAfter = pt;
					break;
				}
			}
			if (ptBefore!=null && ptAfter!=null) {
				p.stroke(ptBefore.color);
				p.line(ptBefore.x, ptBefore.y, ptAfter.x, ptAfter.y);
			}
			return;
		}
		
		XyPoint prevPt = null;
		for (XyPoint pt: t.points()) {
			if (prevPt!=null) {
				// In full mode each segment takes the colour of its end point.
				p.stroke(pt.color);
				p.line(prevPt.x, prevPt.y, pt.x, pt.y);
			}
			prevPt = pt;
		}
	}
}
