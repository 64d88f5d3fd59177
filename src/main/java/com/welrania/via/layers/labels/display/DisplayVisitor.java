/*
 * Draws every Label the quad tree visits by combining a text visitor and a symbol visitor. For
 * each label it fills one reused LabelDisplayVisitorData, lets both visitors write their computed
 * values into it, and then draws the symbol and then the text, each only if the layer's settings
 * enable it.
 */
package com.welrania.via.layers.labels.display;

import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.layers.labels.LabelDisplaySettingsData;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.data.Label;

public class DisplayVisitor implements VisualQuadTree.Visitor<Label> {


	/**
	 * The same object is reused for every label, so any field that no provider overwrites keeps
	 * the previous label's value.
	 */
	private final LabelDisplayVisitorData visitorData = new LabelDisplayVisitorData();

	private final LabelDisplaySettingsData displaySettingsData;
	private final LabelDisplayVisitor labelDisplayVisitor;
	private final SymbolDisplayVisitor symbolDisplayVisitor;

	public DisplayVisitor(ViaDrawer drawer, LabelLayer layer, float time, CoordinateTransformation ct) {
		displaySettingsData = layer.getDisplaySettingsData();

		labelDisplayVisitor = new LabelDisplayVisitor(drawer, layer, time, ct);
		symbolDisplayVisitor = new SymbolDisplayVisitor(drawer, layer, time, ct);
	}

	@Override
	public void visit(Label label) {
		visitorData.label = label;

		// Both providers run even when one part is hidden. LabelDisplayVisitor does not compute
		// symbolSize itself but reads it while drawing.
		labelDisplayVisitor.provideData(visitorData);
		symbolDisplayVisitor.provideData(visitorData);

		// The symbol is drawn first so the label text is painted over it.
		if(displaySettingsData.isShowSymbol()) {
			symbolDisplayVisitor.visit(visitorData);
		}

		if(displaySettingsData.isShowLabel()) {
			labelDisplayVisitor.visit(visitorData);
		}

	}

}
