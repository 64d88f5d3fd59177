/*
 * Draws a label's text. The constructor reads the layer's label settings once: zoom scaling,
 * position, color, transparency, size, font and background. provideData then computes the color,
 * size and position for each label. visit skips labels that cannot be seen, reprojects the label's
 * point when a transformation is present, and draws through p.label, passing the symbol size so
 * the text can be placed beside the symbol.
 */
package com.welrania.via.layers.labels.display;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PConstants;
import processing.core.PFont;

class LabelDisplayVisitor extends AbstractDisplayVisitorDataProvider<LabelPosition> {

	private final float fontSize;
	private final PFont font;
	private final boolean hasBackground;
	private final int backgroundColor;

	LabelDisplayVisitor(ViaDrawer drawer, LabelLayer layer, float time, CoordinateTransformation ct) {
		super(drawer, layer, time, ct);

		scaleWithZoom = layer.getDisplaySettingsData().isLabelScaleWithZoom();
		scaleWithZoomUseLowerLimit = layer.getDisplaySettingsData().isLabelScaleWithZoomUseLowerLimit();
		scaleWithZoomLowerLimit = layer.getDisplaySettingsData().getLabelScaleWithZoomLowerLimit();
		usedZoomLevel = scaleWithZoom ? 1 : zoomLevel;

		fetchOptionData(layer.getDisplaySettingsData().labelPositionGroup);
		fetchColorData(layer.getDisplaySettingsData().labelColorGroup);
		fetchTransparencyData(layer.getDisplaySettingsData().labelTransparencyGroup);
		fetchSizeData(layer.getDisplaySettingsData().labelSizeGroup);

		FontGroup fontGroup = layer.getDisplaySettingsData().labelFontGroup;
		String fontName = fontGroup.fontName;
		fontSize = fontGroup.fontSize;
		// When the font group names no font, the painter's preferred font is used, and the name is
		// then matched to an available font.
		if(fontName == null) {
			fontName = drawer.getPainter().getPreferences().getFontname();
		}
		fontName = FontUtils.getBestFontMatch(fontName);
		font = drawer.getPainter().createFont(fontName, fontSize);

		ColorGroup backgroundColorGroup = layer.getDisplaySettingsData().labelBackgroundColorGroup;
		// A background is drawn only when the background color group is of FIXED type; any other
		// type means no background.
		hasBackground = backgroundColorGroup.type == SelectorGroup.PropertyType.FIXED;
		backgroundColor = backgroundColorGroup.colorFixed;
	}

	@Override
	public void provideData(LabelDisplayVisitorData data) {
		data.labelColor = getColor(data.label);
		data.labelSize = getSize(data.label);
		data.position = getOption(data.label);
	}

	@Override
	public void visit(LabelDisplayVisitorData data) {
		int color = data.labelColor;
		// Returns before any drawing when the color is invisible or the size is 0. This includes
		// labels that getSize hid because of the zoom lower limit.
		if(!ColorUtils.isVisible(color)) return;

		float size = data.labelSize;
		if(size == 0) return;

		float symbolSize = data.symbolSize / zoomLevel;
		LabelPosition position = data.position;
		Label label = data.label;

		String value = label.getValue();
		float x = (float)label.getX();
		float y = (float)label.getY();
		// Without a transformation, the label's coordinates are drawn as they are.
		if(ct != null) {
			ct.reproject(x, y, coordinate);
			x = (float)coordinate.x;
			y = (float)coordinate.y;
		}

		p.stroke(color);
		p.fill(color);

		p.textAlign(PConstants.CENTER);
		p.noStroke();
		p.rectMode(PConstants.CENTER);

		p.label(value, x, y, font, size, color, position, symbolSize, hasBackground, backgroundColor);
	}
}
