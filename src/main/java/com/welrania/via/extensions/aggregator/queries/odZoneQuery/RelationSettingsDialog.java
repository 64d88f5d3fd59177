/*
 * Shows a dialog for editing how a relation's value maps to a line color and a line width, with
 * one editor for each. Both editors are built on the mapping objects the caller passes in. On OK,
 * the editors' mappings are written back into those same objects, so the caller sees the result
 * through its own references. The caller then reads isOk to tell an accepted edit from a cancelled
 * one. Call setValueEnumerator after construction, because the editors only exist once the
 * constructor has run.
 */
package com.welrania.via.extensions.aggregator.queries.odZoneQuery;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.gui.setupdialog.editors.color.NumericColorMappingEditor;
import com.welrania.via.gui.setupdialog.editors.floatnumber.NumericFloatMappingEditor;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorGradients;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class RelationSettingsDialog extends EscapeDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts false and becomes true only in handleOk. handleCancel resets it to false, so a
	 * reopened dialog that is then cancelled does not report an earlier OK.
	 */
	private boolean ok = false;

	private final NumericColorMappingEditor colorEditor;

	private final NumericFloatMappingEditor widthEditor;

	/**
	 * The caller's object, not a copy of it. handleOk clears it and refills it in place, so this
	 * reference must stay the one the caller keeps.
	 */
	private final NumericColorMapping colorRamp;

	private final NumericFloatMapping widthMapping;

	/**
	 * Lays out the width panel on the left and the color panel on the right, each sharing the
	 * extra space, with Cancel and OK below them. The initial size is 400 by 300.
	 */
	RelationSettingsDialog(Frame owner, String title, NumericColorMapping colorRamp, NumericFloatMapping widthMapping, ColorGradients colorGradients)
	{
		super(owner);
		this.colorRamp = colorRamp;
		this.widthMapping = widthMapping;
		setTitle(title);
		JButton btnOk = new JButton("OK");
		JButton btnCancel = new JButton("Cancel");
		JPanel widthPanel = new JPanel();
		widthPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Width", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		JPanel colorPanel = new JPanel();
		colorPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Color", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup().addComponent(btnCancel).addPreferredGap(ComponentPlacement.RELATED).addComponent(btnOk)).addGroup(groupLayout.createSequentialGroup().addComponent(widthPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addComponent(colorPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addComponent(widthPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE).addComponent(colorPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(btnOk).addComponent(btnCancel)).addContainerGap()));

		// The color editor gets the caller's ramp and the gradient choices. The width editor below
		// gets only the width mapping.
		colorEditor = new NumericColorMappingEditor(colorRamp, true, colorGradients);
		GroupLayout gl_colorPanel = new GroupLayout(colorPanel);
		gl_colorPanel.setHorizontalGroup(gl_colorPanel.createParallelGroup(Alignment.LEADING).addGroup(gl_colorPanel.createSequentialGroup().addContainerGap().addComponent(colorEditor, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE).addContainerGap()));
		gl_colorPanel.setVerticalGroup(gl_colorPanel.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, gl_colorPanel.createSequentialGroup().addContainerGap().addComponent(colorEditor, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE).addContainerGap()));
		colorPanel.setLayout(gl_colorPanel);

		widthEditor = new NumericFloatMappingEditor(widthMapping);
		GroupLayout gl_widthPanel = new GroupLayout(widthPanel);
		gl_widthPanel.setHorizontalGroup(gl_widthPanel.createParallelGroup(Alignment.LEADING).addGroup(gl_widthPanel.createSequentialGroup().addContainerGap().addComponent(widthEditor, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE).addContainerGap()));
		gl_widthPanel.setVerticalGroup(gl_widthPanel.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, gl_widthPanel.createSequentialGroup().addContainerGap().addComponent(widthEditor, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE).addContainerGap()));
		widthPanel.setLayout(gl_widthPanel);
		getContentPane().setLayout(groupLayout);
		setOkButton(btnOk);
		setCancelButton(btnCancel);
		setSize(400, 300);
	}

	@Override
	public void handleCancel()
	{
		ok = false;
		setVisible(false);
	}

	@Override
	public void handleOk()
	{
		// The flag is set before the mappings are copied, so it reads true even if the copy below
		// fails partway.
		ok = true;
		// Clearing first means that, after the copy, no entry survives unless the editor's mapping
		// supplies it. This applies to both the color ramp and the width mapping.
		colorRamp.removeAllEntries();
		NumericColorMapping.copy(colorEditor.getColorMapping(), colorRamp);
		widthMapping.removeAllMappings();
		NumericFloatMapping.copy(widthEditor.getFloatMapping(), widthMapping);
		setVisible(false);

	}

	public boolean isOk()
	{
		return ok;
	}

	/**
	 * A null enumerator is ignored, so each editor keeps whatever enumerator it had before.
	 * Otherwise both editors receive the same enumerator, which keeps their value lists in step.
	 */
	void setValueEnumerator(NumericValueEnumerator valueEnumerator)
	{
		if (valueEnumerator != null)
		{
			colorEditor.setValueEnumerator(valueEnumerator);
			widthEditor.setValueEnumerator(valueEnumerator);
		}
	}
}
