/*
 * Represents one label as a query hit: it draws an orange ring around the label's position and can
 * build a read-only table of the label's attribute values. The layer supplies the current
 * attribute list, and the label supplies the values shown and the name returned.
 */
package com.welrania.via.layers.labels.common;

import com.welrania.via.ViaDrawer;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedHashMap;

import processing.core.PApplet;

public class LabelQueryResult implements QueryResult {

	private final LabelLayer labelLayer;
	final Label label;

	public LabelQueryResult(final LabelLayer labelLayer, final Label label) {
		this.labelLayer = labelLayer;
		this.label = label;
	}

	@Override
	public void remove() {

	}

	@Override
	public void display(final ViaDrawer drawer, final float time) {
		final PApplet g = drawer.getPGraphics();

		// Dividing by the zoom level scales the ring inversely to zoom: at zoom 2 the diameter is
		// 7.5 and the stroke 1.5 drawing units.
		final float size = 15f / drawer.getPainter().getZoomLevel();

		g.strokeWeight(3f / drawer.getPainter().getZoomLevel());
		g.noFill();
		g.stroke(255f, 128f, 0);
		
		g.ellipse((float) label.getX(), (float) label.getY(), size, size);
	}

	public QueryResultSettingsPanel createSettingsPanel() {
		final LabelTablePanel labelPanel = new LabelTablePanel();
		// Rows are filled from the label's own values and then locked, so the result can only be
		// viewed.
		labelPanel.updateAttributes(labelLayer.getAttributesManager().getAttributes(), label);
		labelPanel.setEditable(false);

		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		final QueryResultSettingsPanel panel = new QueryResultSettingsPanel();
		panel.setLayout(new GridBagLayout());
		panel.add(labelPanel, gbc);
		
		panel.setOpaque(false);

		return panel;
	}

	@Override
	public String getName() {
		return label.getValue();
	}

	@Override
	public QueryObject getQueryObject() {
		return null;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}
}
