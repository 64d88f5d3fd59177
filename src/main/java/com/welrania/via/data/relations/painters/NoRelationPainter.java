/*
 * Relation painter that draws nothing: both display methods return at once and its icons are blank
 * images, so choosing it hides relations and their labels.
 */
package com.welrania.via.data.relations.painters;

import com.welrania.via.ViaDrawer;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This painter draws no relations.
 * 
 */
public class NoRelationPainter implements RelationPainter {

	public String getName() {
		return "No Relation";
	}

	/** Returns "none". */
	public String getIdentifier() {
		return "none";
	}

	public void displayRelation(ViaDrawer drawer, float fromX, float fromY, float toX,
			float toY, int color, float relationWidth, boolean showArrows,
			float baseArrowSize, boolean shouldTruncate, float baseTruncateDistance,
			ArrowStyle arrowStyle) {
		// Draw nothing!
	}

	public void displayLabel(ViaDrawer drawer, float fromX, float fromY, float toX,
			float toY, int color, float textSize, boolean hasBackground,
			int labelBackgroundColor, String label, float fontHeight, float relationWidth) {
		// Draw nothing!
	}

	/**
	 * Not cached, so each call returns a fresh 16x16 icon.
	 */
	public Icon getIcon() {
		return getIcon(16, 16, -1, -1, 0, 0);
	}

	public Icon getIcon(int width, int height, int color1, int color2,
			float stroke1, float stroke2) {
		// Builds a new ARGB image on each call; its pixels start at zero, which is fully
		// transparent. A width or height below 1 makes BufferedImage throw
		// IllegalArgumentException.
		ImageIcon icon = new ImageIcon();
		// An empty Image!
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		icon.setImage(image);
		return icon;
	}

}
