/*
 * Binds each control to one setting of an ImageLayer. The constructor fills the controls from the
 * layer, builds the layout and only then attaches the listeners, so the initial values are not
 * written back. Sliders write only when released; the check box and the combo boxes write on each
 * action. updateForm later pushes the layer's values back into the controls after settings are
 * loaded.
 */
package com.welrania.via.layers.image;

import com.welrania.via.layers.image.ImageLayer.FitType;
import com.welrania.via.layers.image.ImageLayer.LocationType;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Controls of the image layer: transparency, brightness, contrast, gray scale, placement and
 * scaling. Every change is written straight into the layer, which rebuilds its image.
 */
class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared with every listener: each control reads its start value from this layer and writes
	 * its changes into it.
	 */
	private final ImageLayer layer;

	private final JSlider alphaSlider;
	private final JSlider brightnessSlider;
	private final JSlider contrastSlider;
	private final JCheckBox chckbxGrayScale;
	private final JComboBox<LocationType> locationChooser;
	private final JComboBox<FitType> fitChooser;

	public SettingsPanel(ImageLayer layer) {
		this.layer = layer;
		setOpaque(false);

		JLabel lblAlpha = new JLabel("Opacity:");
		// The range 0 to 255 is that of an 8-bit alpha value. A start value outside the range
		// makes the JSlider constructor throw IllegalArgumentException, and the same holds for the
		// brightness and contrast sliders with their ranges.
		alphaSlider = new JSlider(0, 255, layer.getAlpha());
		alphaSlider.setOpaque(false);

		JLabel lblBrightness = new JLabel("Brightness:");
		// A delta symmetric around 0, from -255 to 255.
		brightnessSlider = new JSlider(-255, 255, layer.getBrightnessDelta());
		brightnessSlider.setOpaque(false);

		// The contrast factor grows without bound towards 259, so the range stops at 255.
		JLabel lblContrast = new JLabel("Contrast:");
		contrastSlider = new JSlider(-255, 255, layer.getContrastDelta());
		contrastSlider.setOpaque(false);

		chckbxGrayScale = new JCheckBox("Gray scale", layer.convertToGrayScale());
		chckbxGrayScale.setOpaque(false);

		JLabel lblLocation = new JLabel("Location:");
		// The combo boxes list all enum constants in declaration order. They are preselected here,
		// before any listener exists, so this selection calls no layer setter.
		locationChooser = new JComboBox<>(LocationType.values());
		locationChooser.setSelectedItem(layer.getLocation());

		JLabel lblFit = new JLabel("Size:");
		fitChooser = new JComboBox<>(FitType.values());
		fitChooser.setSelectedItem(layer.getFit());

		GroupLayout groupLayout = new GroupLayout(this);
		// Two columns: labels on the left, controls on the right. Sliders prefer 80 pixels and may
		// grow to fill the width; combo boxes stay at their preferred size. The gray-scale check
		// box sits in the control column without a label.
		groupLayout.setHorizontalGroup(
			groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
					.addComponent(lblAlpha)
					.addComponent(lblBrightness)
					.addComponent(lblContrast)
					.addComponent(lblLocation)
					.addComponent(lblFit))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
					.addComponent(alphaSlider, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
					.addComponent(brightnessSlider, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
					.addComponent(contrastSlider, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
					.addComponent(chckbxGrayScale)
					.addComponent(locationChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(fitChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap()
		);
		// Slider rows centre their label on the taller slider, while the combo-box rows align
		// label and box on the text baseline.
		groupLayout.setVerticalGroup(
			groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
					.addComponent(lblAlpha)
					.addComponent(alphaSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
					.addComponent(lblBrightness)
					.addComponent(brightnessSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
					.addComponent(lblContrast)
					.addComponent(contrastSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addComponent(chckbxGrayScale)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
					.addComponent(lblLocation)
					.addComponent(locationChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
					.addComponent(lblFit)
					.addComponent(fitChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap()
		);
		setLayout(groupLayout);

		// Must come after all controls have their initial values; listeners attached earlier would
		// write those values straight back into the layer.
		setupComponents();
	}

	private void setupComponents() {
		// The layer drops a rebuild request while one is running, so the sliders only write their
		// value once the user lets go.
		alphaSlider.addChangeListener(e -> {
			if (!alphaSlider.getValueIsAdjusting()) {
				layer.setAlpha(alphaSlider.getValue());
			}
		});
		brightnessSlider.addChangeListener(e -> {
			if (!brightnessSlider.getValueIsAdjusting()) {
				layer.setBrightnessDelta(brightnessSlider.getValue());
			}
		});
		contrastSlider.addChangeListener(e -> {
			if (!contrastSlider.getValueIsAdjusting()) {
				layer.setContrastDelta(contrastSlider.getValue());
			}
		});
		chckbxGrayScale.addActionListener(e -> layer.convertToGrayScale(chckbxGrayScale.isSelected()));
		// getSelectedItem returns Object, so the value is cast back to the enum type.
		locationChooser.addActionListener(e -> layer.setLocation((LocationType) locationChooser.getSelectedItem()));
		fitChooser.addActionListener(e -> layer.setFit((FitType) fitChooser.getSelectedItem()));
	}

	/**
	 * Brings the controls in line with the layer, after its settings were loaded. The listeners
	 * fire with the layer's own values, which the layer's setters ignore.
	 */
	void updateForm() {
		alphaSlider.setValue(layer.getAlpha());
		brightnessSlider.setValue(layer.getBrightnessDelta());
		contrastSlider.setValue(layer.getContrastDelta());
		// setSelected fires no action event, so unlike the other controls the gray-scale setting
		// is not written back to the layer here.
		chckbxGrayScale.setSelected(layer.convertToGrayScale());
		locationChooser.setSelectedItem(layer.getLocation());
		fitChooser.setSelectedItem(layer.getFit());
	}
}
