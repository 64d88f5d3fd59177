/*
 * A Swing panel for editing the background layer. It shows one card per mode with its controls,
 * plus a gear button that opens a setup dialog for color mappings. The constructor lays out the
 * cards and reads the layer's current colors, and setupComponents wires each control to a layer
 * setter. The layer calls setBackgroundType, setBackgroundColor and setGradient back after its own
 * state changes, so every edit makes a round trip through the layer before the controls settle.
 */
package com.welrania.via.layers.background;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.JIconToggleButton;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.ViaResource;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DefaultAttributesManager;
import com.welrania.via.data.attributes.TimeAttribute;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.panels.gradient.FixedGradientVariant.GradientType;
import com.welrania.via.gui.setupdialog.providers.ColorMappingProvider;
import com.welrania.via.mapping.color.ColorMapping;

import java.awt.CardLayout;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

class BackgroundSettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final BackgroundLayer layer;
	/**
	 * Holds the "color" and "gradient" cards; MAPPING has no card of its own.
	 */
	private final JPanel subPanel;
	private final JPanel gradientPanel;
	private final JPanel colorPanel;
	private final CardLayout cardLayout;
	private final ColorButton btnBackgroundColor;
	private final ColorButton btnColor1;
	private final ColorButton btnColor2;
	private final JToggleButton btnUp;
	private final JToggleButton btnRadial;
	private final JToggleButton btnRight;
	private JButton btnSetup;

	/**
	 * Control values are read from the layer only here; later changes arrive through the setter
	 * methods at the end of this class.
	 */
	BackgroundSettingsPanel(BackgroundLayer layer) {
		this.layer = layer;

		subPanel = new JPanel();
		subPanel.setOpaque(false);
		
		btnSetup = new JIconButton(DefaultViaIcons.GEAR_24);
		GroupLayout groupLayout = new GroupLayout(this);
		// The card area stretches from 75 pixels to fill the row, which keeps the gear button at
		// the trailing edge.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(subPanel, GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(btnSetup)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(subPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnSetup))
					.addContainerGap())
		);

		// CardLayout shows the first card added, "color", until setBackgroundType switches it.
		cardLayout = new CardLayout(0, 0);
		subPanel.setLayout(cardLayout);
		colorPanel = new JPanel();
		colorPanel.setOpaque(false);
		subPanel.add(colorPanel, "color");
		btnBackgroundColor = new ColorButton("Background", layer.getBackgroundColor(), false);
		GroupLayout gl_colorPanel = new GroupLayout(colorPanel);
		gl_colorPanel.setHorizontalGroup(
				gl_colorPanel.createParallelGroup(Alignment.LEADING)
					.addGroup(gl_colorPanel.createSequentialGroup()
						.addComponent(btnBackgroundColor, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
			);
		gl_colorPanel.setVerticalGroup(
				gl_colorPanel.createParallelGroup(Alignment.LEADING)
					.addGroup(gl_colorPanel.createSequentialGroup()
						.addComponent(btnBackgroundColor, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
			);
		colorPanel.setLayout(gl_colorPanel);

		gradientPanel = new JPanel();
		gradientPanel.setOpaque(false);
		subPanel.add(gradientPanel, "gradient");
		btnColor1 = new ColorButton("Color 1", layer.getGradientColors()[0], false);
		btnColor2 = new ColorButton("Color 2", layer.getGradientColors()[1], false);
		btnUp = new JIconToggleButton(ViaResource.getIcon(SetupDialog.class, "images/gradientUp_24.png"));
		btnRight = new JIconToggleButton(ViaResource.getIcon(SetupDialog.class, "images/gradientRight_24.png"));
		btnRadial = new JIconToggleButton(ViaResource.getIcon(SetupDialog.class, "images/gradientRadial_24.png"));
		btnUp.setUI(new SmallToolbarButtonUI());
		btnRight.setUI(new SmallToolbarButtonUI());
		btnRadial.setUI(new SmallToolbarButtonUI());
		btnUp.setBorder(new EmptyBorder(2, 2, 2, 2));
		btnRight.setBorder(new EmptyBorder(2, 2, 2, 2));
		btnRadial.setBorder(new EmptyBorder(2, 2, 2, 2));
		GroupLayout gl_gradientPanel = new GroupLayout(gradientPanel);
		// Color 1 and the three toggles share the first row, with a stretchable gap pushing the
		// toggles right; Color 2 sits alone on the second row.
		gl_gradientPanel.setHorizontalGroup(
			gl_gradientPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_gradientPanel.createSequentialGroup()
					.addGroup(gl_gradientPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_gradientPanel.createSequentialGroup()
							.addComponent(btnColor1, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 1, Short.MAX_VALUE)
							.addComponent(btnUp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(btnRight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(btnRadial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(btnColor2, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		gl_gradientPanel.setVerticalGroup(
			gl_gradientPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_gradientPanel.createSequentialGroup()
					.addGroup(gl_gradientPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(btnColor1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnRadial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnRight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnUp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addComponent(btnColor2, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
		gradientPanel.setLayout(gl_gradientPanel);
		setLayout(groupLayout);

		// Runs last because its listeners and initial selections use the final button fields
		// assigned above.
		setupComponents();
	}

	private void setupComponents() {
		// The setup dialog is offered an attribute manager that holds only the time attribute.
		AttributesManager attributes = new DefaultAttributesManager();
		final TimeAttribute timeAttribute = new TimeAttribute(layer.getModel(), new BuiltinAttributesFactory());
		attributes.addAttribute(timeAttribute);
		// Returns the layer's stored mapping for a name, or otherwise the time attribute's default
		// ramp; the fallback is not stored in the layer.
		ColorMappingProvider colors = (name) -> {
			ColorMapping m = layer.getColorMappings().get(name);
			if (m == null) {
				m = timeAttribute.getDefaultColorRamp();
			}
			return m;
		};

		btnSetup.addActionListener((e) -> {
			// A new dialog is built on every click.
			new Setup(layer, attributes, colors).setVisible(true);
		});

		// The picked color goes straight to the layer, which redraws and echoes it back through
		// setBackgroundColor.
		btnBackgroundColor.addActionListener((e) -> layer.setBackgroundColor(btnBackgroundColor.getColor()));

		// Builds a fresh two-element array from both buttons on every change, so the layer never
		// holds an array that the panel reuses.
		ActionListener colorSetter = (e) -> {
			int[] newColors = new int[2];
			newColors[0] = btnColor1.getColor();
			newColors[1] = btnColor2.getColor();
			layer.setGradientColors(newColors);
		};
		btnColor1.addActionListener(colorSetter);
		btnColor2.addActionListener(colorSetter);

		// The toggles are not grouped, so each handler clears the other two by hand;
		// setGradientType on the layer also calls setGradient, which applies the same selection
		// again.
		btnUp.addActionListener((e) -> { 
			layer.setGradientType(GradientType.LINEAR_UP); 
			btnUp.setSelected(true); 
			btnRight.setSelected(false);
			btnRadial.setSelected(false);
		});
		btnRight.addActionListener((e) -> { 
			layer.setGradientType(GradientType.LINEAR_RIGHT); 
			btnUp.setSelected(false); 
			btnRight.setSelected(true);
			btnRadial.setSelected(false);
		});
		btnRadial.addActionListener((e) -> { 
			layer.setGradientType(GradientType.RADIAL); 
			btnUp.setSelected(false); 
			btnRight.setSelected(false);
			btnRadial.setSelected(true);
		});

		// The initial selection mirrors the layer's gradient type, so at most one toggle starts
		// out selected.
		btnUp.setSelected(layer.getGradientType() == GradientType.LINEAR_UP);
		btnRight.setSelected(layer.getGradientType() == GradientType.LINEAR_RIGHT);
		btnRadial.setSelected(layer.getGradientType() == GradientType.RADIAL);
	}

	/**
	 * For MAPPING, or any type without a card, the current card stays visible.
	 */
	void setBackgroundType(BackgroundLayer.BackgroundType type) {
		switch (type) {
		case COLOR:
			this.cardLayout.show(subPanel, "color");
			break;
		case GRADIENT:
			this.cardLayout.show(subPanel, "gradient");
			break;
		default:
			break;
		}
	}

	void setBackgroundColor(int argb) {
		btnBackgroundColor.setColor(argb);
	}

	/**
	 * Reads colors[0] and colors[1], so the array needs at least two entries; the three toggles
	 * are set together, and only the one matching type is left selected.
	 */
	void setGradient(int[] colors, GradientType type) {
		btnColor1.setColor(colors[0]);
		btnColor2.setColor(colors[1]);
		btnUp.setSelected(type == GradientType.LINEAR_UP);
		btnRight.setSelected(type == GradientType.LINEAR_RIGHT);
		btnRadial.setSelected(type == GradientType.RADIAL);
	}
}
