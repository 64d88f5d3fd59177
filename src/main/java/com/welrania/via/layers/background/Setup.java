/*
 * Lets the user choose how a BackgroundLayer fills its background: one fixed color, a color mapped
 * from an attribute, or a two-color gradient. The constructor seeds one variant panel per mode
 * from the layer's current settings, preselects the one matching the layer's background type, lays
 * the panels out above Cancel and OK, and then restores any saved window state. On OK only the
 * chosen variant's values are written back to the layer, together with the matching background
 * type, and the window state is saved. Cancel just hides the dialog and leaves the layer as it
 * was.
 */
package com.welrania.via.layers.background;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.panels.color.FixedColorVariant;
import com.welrania.via.gui.setupdialog.panels.color.MappingColorVariant;
import com.welrania.via.gui.setupdialog.panels.gradient.FixedGradientVariant;
import com.welrania.via.gui.setupdialog.providers.ColorMappingProvider;
import com.welrania.via.layers.background.BackgroundLayer.BackgroundType;
import com.welrania.via.utils.colors.ColorGradients;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.LayoutStyle.ComponentPlacement;

class Setup extends EscapeDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Key under which WindowPosition loads and saves this dialog's window state; the constructor
	 * and handleOk must use the same key.
	 */
	private static final String WINDOW_ID = "background:setup";

	/**
	 * The layer is edited in place: it is read while the dialog is built and written only in
	 * handleOk.
	 */
	private final BackgroundLayer layer;

	private VariantsPanel panel;

	private javax.swing.JButton btnOk;
	private javax.swing.JButton btnCancel;

	public Setup(BackgroundLayer layer, AttributesManager<?> attributes, ColorMappingProvider colors) {
		super();
		setTitle("Background");

		this.layer = layer;

		btnOk = new javax.swing.JButton("OK");
		btnCancel = new javax.swing.JButton("Cancel");

		FixedColorVariant fixedColor = new FixedColorVariant("Background", layer.getBackgroundColor(), false);
		MappingColorVariant mappingColor = new MappingColorVariant(attributes, colors, false, layer.getModel().registry().find(ColorGradients.class));
		// Assumes getGradientColors() has at least two entries; the first two become the variant's
		// color1 and color2.
		FixedGradientVariant gradient = new FixedGradientVariant(layer.getGradientColors()[0], layer.getGradientColors()[1], layer.getGradientType());
		panel = new VariantsPanel("Background", new VariantPanel[] { fixedColor, mappingColor, gradient });

		// Preselects the variant that matches the layer's current mode, so reopening the dialog
		// shows the last applied choice.
		switch(layer.getBackgroundType()) {
		case COLOR:
			panel.setChosenVariant(fixedColor);
			break;
		case MAPPING:
			panel.setChosenVariant(mappingColor);
			break;
		case GRADIENT:
			panel.setChosenVariant(gradient);
			break;
		}

		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// The panel grows in both directions from a preferred size of 438 by 231 up to
		// Short.MAX_VALUE, and the buttons sit right-aligned below it, Cancel before OK, on a
		// shared text baseline.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(panel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnOk)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(panel, GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
		setupComponents();
		pack();
		// Centering runs before the saved window state is loaded, so the loaded state is applied
		// last.
		SwingUtils.centerFrameOnScreen(this);
		WindowPosition.loadWindowState(WINDOW_ID, this);
	}

	private void setupComponents() {
		setOkButton(btnOk);
		setCancelButton(btnCancel);
	}

	@Override
	public void handleOk() {
		super.handleOk();

		// Only the variant selected when OK is pressed is read; edits made in the other two
		// variants are not applied.
		VariantPanel chosen = panel.getChosenVariant();

		if(chosen instanceof FixedColorVariant) {
			FixedColorVariant variant = (FixedColorVariant) chosen;
			layer.setBackgroundColor(variant.getColor());
			layer.setBackgroundType(BackgroundType.COLOR);
		}
		if(chosen instanceof MappingColorVariant) {
			MappingColorVariant variant = (MappingColorVariant) chosen;
			layer.setColorMapping(variant.getAttributeName(), variant.getColorMapping());
			layer.setBackgroundType(BackgroundType.MAPPING);
		}
		if(chosen instanceof FixedGradientVariant) {
			FixedGradientVariant variant = (FixedGradientVariant) chosen;
			// A fresh two-element array is passed, so the layer does not hold the same array
			// object as the dialog.
			layer.setGradientColors(new int[] { variant.getColor1(), variant.getColor2() });
			layer.setGradientType(variant.getGradientType());
			layer.setBackgroundType(BackgroundType.GRADIENT);
		}

		// Window state is saved only on OK; handleCancel hides the dialog without saving it.
		setVisible(false);
		WindowPosition.saveWindowState(WINDOW_ID, this);
	}

	@Override
	public void handleCancel() {
		super.handleCancel();
		setVisible(false);
	}
}
