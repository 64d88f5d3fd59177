/*
 * Builds the settings panel of the geo-reference layer: three sliders and a check box that drive
 * the layer's image display, plus a query button for picking image points to assign coordinates.
 * The constructor creates one CoordinateAssignment for the layer, hands it to a
 * DefaultQueryMouseHandler, wraps that with the icon button in a QueryMouseButton and registers it
 * with the model's registry. The controls start from the layer's current values; their listeners,
 * attached last, write changes back to the layer. updateForm copies loaded layer values into the
 * controls, and getCoordinateAssignment shares the one assignment with the rest of the package.
 */
package com.welrania.via.extensions.rasterimage.georeference;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.queries.DefaultQueryMouseHandler;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

/**
 * Controls of the geo-reference layer: opacity, brightness, contrast and gray scale of the image,
 * and the query button that picks points for the coordinate assignment.
 */
class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final GeoReferenceLayer layer;
	/**
	 * Created once per panel in the constructor and never replaced, so every
	 * getCoordinateAssignment call returns the same object the query handler was built with.
	 */
	private final CoordinateAssignment coordinateAssignment;
	private final QueryMouseButton queryButton;

	private final JSlider alphaSlider;
	private final JSlider brightnessSlider;
	private final JSlider contrastSlider;
	private final JCheckBox chckbxGrayScale;

	SettingsPanel(GeoReferenceLayer layer) {
		this.layer = layer;
		// The layer must already know its model here: the assignment, the query handler and the
		// registry call below all use it.
		final ViaModel model = layer.getModel();
		setOpaque(false);

		// Created before the query handler, which takes it as its second argument.
		this.coordinateAssignment = new CoordinateAssignment(model, layer);
		JIconButton btnQuery = new JIconButton(ViaResource.getIcon("images/query_24.png"));
		btnQuery.setToolTipText("Assign coordinates to points of the image");
		btnQuery.setUI(new SmallToolbarButtonUI());
		btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model, coordinateAssignment);
		queryButton = new QueryMouseButton(qml, btnQuery);
		model.registry().register(queryButton);

		JLabel lblAlpha = new JLabel("Opacity:");
		// JSlider throws IllegalArgumentException when the starting value lies outside its range,
		// so the layer's alpha must already be within 0 to 255 when the panel is built.
		alphaSlider = new JSlider(0, 255, layer.getAlpha());
		alphaSlider.setOpaque(false);

		JLabel lblBrightness = new JLabel("Brightness:");
		// The same rule holds here: a brightness delta outside -255 to 255 makes this constructor
		// throw.
		brightnessSlider = new JSlider(-255, 255, layer.getBrightnessDelta());
		brightnessSlider.setOpaque(false);

		// The contrast factor grows without bound towards 259, so the range stops at 255.
		JLabel lblContrast = new JLabel("Contrast:");
		contrastSlider = new JSlider(-255, 255, layer.getContrastDelta());
		contrastSlider.setOpaque(false);

		chckbxGrayScale = new JCheckBox("Gray scale", layer.convertToGrayScale());
		chckbxGrayScale.setOpaque(false);

		GroupLayout groupLayout = new GroupLayout(this);
		// Labels form one column and the controls a second; sliders have 80 as preferred width and
		// can stretch to Short.MAX_VALUE. The check box and the query button share the last row,
		// and the stretchable gap between them pushes the button to the right edge.
		groupLayout.setHorizontalGroup(
			groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
					.addComponent(lblAlpha)
					.addComponent(lblBrightness)
					.addComponent(lblContrast))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
					.addComponent(alphaSlider, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
					.addComponent(brightnessSlider, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
					.addComponent(contrastSlider, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
					.addGroup(groupLayout.createSequentialGroup()
						.addComponent(chckbxGrayScale)
						.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(btnQuery)))
				.addContainerGap()
		);
		// One centred row per label and slider, each slider held at its preferred height; the last
		// row pairs the check box with the query button.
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
				.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
					.addComponent(chckbxGrayScale)
					.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap()
		);
		setLayout(groupLayout);

		// The listeners are attached only after the controls hold the layer's values, so building
		// the panel writes nothing back to the layer.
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
		// Action events come from user clicks, not from setSelected, so the check box only writes
		// to the layer when the user toggles it.
		chckbxGrayScale.addActionListener(e -> layer.convertToGrayScale(chckbxGrayScale.isSelected()));
	}

	CoordinateAssignment getCoordinateAssignment() {
		return coordinateAssignment;
	}

	/**
	 * Brings the controls in line with the layer, after its settings were loaded. The listeners
	 * fire with the layer's own values, which the layer's setters ignore.
	 */
	void updateForm() {
		alphaSlider.setValue(layer.getAlpha());
		brightnessSlider.setValue(layer.getBrightnessDelta());
		contrastSlider.setValue(layer.getContrastDelta());
		// Unlike the sliders, setSelected fires no action event, so this line updates the check
		// box without calling back into the layer.
		chckbxGrayScale.setSelected(layer.convertToGrayScale());
	}
}
