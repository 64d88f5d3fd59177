/*
 * Mutable data for one label, shared by the visitors: the label itself, its text color, size and
 * position, and the symbol's color, angle, size and painter.
 */
package com.welrania.via.layers.labels.display;

import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.layers.labels.data.Label;

public class LabelDisplayVisitorData {
	Label label;

	int labelColor;
	float labelSize;
	LabelPosition position;

	int symbolColor;
	float symbolAngle;
	float symbolSize;
	SymbolPainter symbolPainter;
}
