/*
 * Builds a form for how OD relations are drawn: arrows with a style, circles at zone centers
 * (filled or not), and the circle radius and line width. Every control starts from the values in
 * the display settings object. Nothing is written back until apply copies each control's state
 * into that same object.
 */
package com.welrania.via.extensions.aggregator.odLayer.dataSettings;

import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.data.relations.painters.RelationPainter;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Arrow and end circle options of the relations; apply writes them to the display settings.
 */
public class RelationDisplayOptions extends VariantPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Read once in the constructor and written only by apply, so later changes made elsewhere do
	 * not show in the controls.
	 */
	private final ODAggregatorDisplaySettingsData settings;
	private final JCheckBox chckbxArrow;
	private final JComboBox<RelationPainter.ArrowStyle> arrowStyle;
	private final JCheckBox chckbxCircle;
	private final JCheckBox chckbxFillCircle;
	private final DecimalField circleRadius;
	private final DecimalField circleWidth;

	public RelationDisplayOptions(ODAggregatorDisplaySettingsData settings) {
		this.settings = settings;
		chckbxArrow = new JCheckBox("Show arrows", settings.showArrow);
		arrowStyle = new JComboBox<>(RelationPainter.ArrowStyle.values());
		arrowStyle.setSelectedItem(settings.arrowStyle);
		chckbxCircle = new JCheckBox("Draw circles at zone centers", settings.drawCircle);
		chckbxFillCircle = new JCheckBox("Fill circles", settings.fillCircle);
		circleRadius = new DecimalField(settings.circleRadius, 6);
		circleWidth = new DecimalField(settings.circleWidth, 6);

		// Four rows of a two-column grid, each with a checkbox or label at gridx 0 and its paired
		// control at gridx 1. The single constraints object is reused, so only gridx and gridy
		// change before each add.
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 0;
		c.gridy = 0;
		add(chckbxArrow, c);
		c.gridx = 1;
		add(arrowStyle, c);
		c.gridx = 0;
		c.gridy = 1;
		add(chckbxCircle, c);
		c.gridx = 1;
		add(chckbxFillCircle, c);
		c.gridx = 0;
		c.gridy = 2;
		add(new JLabel("Circle radius:"), c);
		c.gridx = 1;
		add(circleRadius, c);
		c.gridx = 0;
		c.gridy = 3;
		add(new JLabel("Circle line width:"), c);
		c.gridx = 1;
		add(circleWidth, c);
	}

	@Override
	public String getTitle() {
		return "Options";
	}

	/**
	 * The user's edits are lost unless this is called. The combo box was filled only with
	 * ArrowStyle values, so the cast matches what it holds.
	 */
	public void apply() {
		settings.showArrow = chckbxArrow.isSelected();
		settings.arrowStyle = (RelationPainter.ArrowStyle) arrowStyle.getSelectedItem();
		settings.drawCircle = chckbxCircle.isSelected();
		settings.fillCircle = chckbxFillCircle.isSelected();
		// DecimalField values are narrowed to float because the settings fields are floats.
		settings.circleRadius = (float) circleRadius.getValue();
		settings.circleWidth = (float) circleWidth.getValue();
	}
}
