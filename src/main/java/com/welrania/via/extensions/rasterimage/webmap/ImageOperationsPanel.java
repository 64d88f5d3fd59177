/*
 * Settings page of the web map layer's tile image operations, shown as one variant in a setup
 * dialog: a gray-scale switch and three switches that each enable a slider. The constructor copies
 * the layer's current display settings into the controls, lays them out in two columns, and ties
 * each slider's enabled state to its check box. The caller reads the outcome from the is… and get…
 * methods; the slider values come back as whole numbers widened to float.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;

/**
 * Settings page for the image operations applied to the web map tiles: gray scale, and brightness,
 * contrast (both -100 to 100 percent) and transparency (0 to 100 percent). Its values are read back
 * through the getters; the layer is never written here.
 */
public class ImageOperationsPanel extends VariantPanel {

	private static final long serialVersionUID = 1L;

	private final JCheckBox chkGrayscale = new JCheckBox("Gray scale");
	private final JCheckBox chkBrightness = new JCheckBox("Brightness");
	private final JCheckBox chkContrast = new JCheckBox("Contrast");
	private final JCheckBox chkTransparency = new JCheckBox("Transparency");
	/**
	 * All three sliders start at 0 only until the constructor loads the layer's values into them.
	 */
	private final JSlider brightness = new JSlider(-100, 100, 0);
	private final JSlider contrast = new JSlider(-100, 100, 0);
	private final JSlider transparency = new JSlider(0, 100, 0);

	@Override
	public String getTitle() {
		return "Image Operations";
	}

	public ImageOperationsPanel(WebMapLayer layer) {
		// The controls start from the layer's current values, so opening and closing the page
		// without edits reports the same settings.
		WebMapDisplaySettingsData settings = layer.getDisplaySettingsData();
		// The check boxes are set before their listeners exist, so this loading fires no
		// updateControlStates call; the single call at the end of the constructor takes care of
		// that.
		chkGrayscale.setSelected(settings.useGrayScale);
		chkBrightness.setSelected(settings.useBrightness);
		chkContrast.setSelected(settings.useContrast);
		chkTransparency.setSelected(settings.useTransparency);
		// Math.round turns the stored float into the slider's int, e.g. 12.6 becomes 13; the
		// slider model clamps values outside its range, so a stored 150 shows as 100.
		brightness.setValue(Math.round(settings.brightnessGroup.floatFixed));
		contrast.setValue(Math.round(settings.contrastGroup.floatFixed));
		transparency.setValue(Math.round(settings.transparencyGroup.floatFixed));

		GroupLayout groupLayout = new GroupLayout(this);
		// Check boxes form the first column and sliders the second; sliders have no minimum width,
		// prefer 200 and can stretch. Gray scale has no slider, so its row holds only the check
		// box.
		groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup().addContainerGap()
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(chkGrayscale)
						.addComponent(chkBrightness)
						.addComponent(chkContrast)
						.addComponent(chkTransparency))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(brightness, 0, 200, Short.MAX_VALUE)
						.addComponent(contrast, 0, 200, Short.MAX_VALUE)
						.addComponent(transparency, 0, 200, Short.MAX_VALUE))
				.addContainerGap());
		// Gray scale gets a row of its own, then each of the other check boxes is centred beside
		// its slider, with related-size gaps between rows.
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addContainerGap()
				.addComponent(chkGrayscale)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(chkBrightness)
						.addComponent(brightness, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(chkContrast)
						.addComponent(contrast, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(chkTransparency)
						.addComponent(transparency, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap());
		setLayout(groupLayout);

		// A slider is only usable while its operation is switched on.
		chkBrightness.addActionListener(e -> updateControlStates());
		chkContrast.addActionListener(e -> updateControlStates());
		chkTransparency.addActionListener(e -> updateControlStates());
		// Run once so the enabled states match the loaded flags; the listeners above only react to
		// later user clicks.
		updateControlStates();
	}

	private void updateControlStates() {
		// Disabling a slider keeps its value, and the getters return it regardless, so callers
		// must check the matching is… flag first.
		brightness.setEnabled(chkBrightness.isSelected());
		contrast.setEnabled(chkContrast.isSelected());
		transparency.setEnabled(chkTransparency.isSelected());
	}

	public boolean isGrayscale() {
		return chkGrayscale.isSelected();
	}

	public boolean isBrightness() {
		return chkBrightness.isSelected();
	}

	public float getBrightness() {
		// The int slider value widened to float: a fractional setting such as 12.6 comes back as
		// 13.0, even if the user never moved the slider.
		return brightness.getValue();
	}

	public boolean isContrast() {
		return chkContrast.isSelected();
	}

	public float getContrast() {
		return contrast.getValue();
	}

	public boolean isTransparency() {
		return chkTransparency.isSelected();
	}

	public float getTransparency() {
		// Percent from 0 to 100, rounded like the other two.
		return transparency.getValue();
	}
}
