/*
 * Dialog that edits the color ramp and width mapping of a link analysis display with two editors
 * shown side by side. The constructor builds a color editor and a width editor from the given
 * mappings and lays them out in titled panels above Cancel and OK. On OK the editors' mappings are
 * copied into the same mapping objects the caller passed, and ok becomes true; on cancel those
 * objects are left untouched and ok is false. Callers read isOk after the dialog is hidden to tell
 * which button closed it.
 */
package com.welrania.via.queries.spider;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.ViaModel;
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

/**
 * This dialog is used for setting the width and color mappings of the link analysis display.
 */
public class ResultSettingsDialog extends EscapeDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays false until OK is used, so closing by cancel leaves it false.
	 */
	private boolean ok = false;
	private final NumericColorMappingEditor colorEditor;
	private final NumericFloatMappingEditor widthEditor;
	/**
	 * Caller-owned mappings; handleOk writes the result into these objects rather than returning
	 * new ones.
	 */
	private final NumericColorMapping colorRamp;
	private final NumericFloatMapping widthMapping;

	public ResultSettingsDialog(Frame owner, final ViaModel model, NumericColorMapping colorRamp, NumericFloatMapping widthMapping) {
		super(owner);
		this.colorRamp = colorRamp;
		this.widthMapping = widthMapping;
		setTitle("Select Link Analysis: Display Style");

		JButton btnOk = new JButton("OK");
		JButton btnCancel = new JButton("Cancel");

		JPanel widthPanel = new JPanel();
		widthPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Width", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		JPanel colorPanel = new JPanel();
		colorPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Color", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// Two panels side by side, each preferring 200 pixels and growing with the dialog, with
		// Cancel and OK right-aligned below.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnOk))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(widthPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(colorPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)))
					.addContainerGap())
		);
		// Both panels prefer 225 pixels in height and share extra space; the buttons sit on one
		// baseline underneath.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(widthPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE)
						.addComponent(colorPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel))
					.addContainerGap())
		);

		// The color gradients offered by the editor are looked up from the model's registry.
		colorEditor = new NumericColorMappingEditor(colorRamp, true, model.registry().find(ColorGradients.class));
		GroupLayout gl_colorPanel = new GroupLayout(colorPanel);
		gl_colorPanel.setHorizontalGroup(
			gl_colorPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_colorPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(colorEditor, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
					.addContainerGap())
		);
		gl_colorPanel.setVerticalGroup(
			gl_colorPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_colorPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(colorEditor, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE)
					.addContainerGap())
		);
		colorPanel.setLayout(gl_colorPanel);

		widthEditor = new NumericFloatMappingEditor(widthMapping);
		GroupLayout gl_widthPanel = new GroupLayout(widthPanel);
		gl_widthPanel.setHorizontalGroup(
			gl_widthPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_widthPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(widthEditor, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
					.addContainerGap())
		);
		gl_widthPanel.setVerticalGroup(
			gl_widthPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_widthPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(widthEditor, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE)
					.addContainerGap())
		);
		widthPanel.setLayout(gl_widthPanel);
		getContentPane().setLayout(groupLayout);

		setOkButton(btnOk);
		setCancelButton(btnCancel);
		// A fixed size of 400 by 300 is set after layout instead of packing to preferred sizes.
		setSize(400, 300);
	}


	@Override
	public void handleCancel() {
		this.ok = false;
		setVisible(false);
	}
	@Override
	public void handleOk() {
		this.ok = true;
		// Entries are removed before copying, so the ramp ends up holding exactly the editor's
		// entries and no old ones.
		colorRamp.removeAllEntries();
		NumericColorMapping.copy(colorEditor.getColorMapping(), colorRamp);
		// Same clear-then-copy for the widths.
		widthMapping.removeAllMappings();
		NumericFloatMapping.copy(widthEditor.getFloatMapping(), widthMapping);
		setVisible(false);
	}
	/**
	 * True only if the last close went through handleOk.
	 */
	public boolean isOk() {
		return ok;
	}
}
