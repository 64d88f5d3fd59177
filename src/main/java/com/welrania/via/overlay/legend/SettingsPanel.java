/*
 * Builds the Swing settings panel for a LegendOverlay and keeps it in step with the overlay. The
 * constructor seeds each control from the overlay's getters, lays the controls out, and only then
 * registers listeners. Each listener pushes its control's value straight into the matching overlay
 * setter, and each of those setters requests a redraw. updateControls goes the other way,
 * re-reading every value from the overlay so the panel can be refreshed after the overlay's state
 * is replaced from outside.
 */
package com.welrania.via.overlay.legend;

import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.utils.FontUtils;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel for settings of the legend overlay.
 */
class SettingsPanel extends JPanel {
	/**
	 * Used only to report font-size text that cannot be parsed as a number.
	 */
	private static final Logger LOG = LogManager.getLogger(SettingsPanel.class);

	private static final long serialVersionUID = 1L;
	private final LegendOverlay overlay;
	private final ColorButton btnBgColor;
	private final ColorButton btnBorderColor;
	private final ColorButton btnTextColor;
	/**
	 * Works in tenths of the overlay's border width, so integer slider steps give 0.1 resolution.
	 */
	private final JSlider borderSlider;
	/**
	 * Holds the overlay width directly, in the same units that getWidth returns.
	 */
	private final JSlider widthSlider;
	private final JComboBox<String> fontCombo;
	private final JComboBox<String> fontsizeCombo;

	/**
	 * Constructor.
	 * 
	 * @param overlay The overlay to configure.
	 */
	public SettingsPanel(final LegendOverlay overlay) {
		this.overlay = overlay;

		JLabel lblBackground = new JLabel("Background");
		JLabel lblBorder = new JLabel("Border");
		JLabel lblText = new JLabel("Text");
		JLabel lblWidth = new JLabel("Width");
		btnBgColor = new ColorButton("Background", overlay.getBackgroundColor(), true);
		btnBorderColor = new ColorButton("Border", overlay.getBorderColor(), true);
		btnTextColor = new ColorButton("Text", overlay.getForegroundColor(), false);
		// Border width is scaled by 10, so a width of 1.5 starts the slider at 15. The range
		// 0..100 covers widths 0.0 to 10.0. The slider model rejects a starting value outside its
		// range, so the overlay's border width must lie in 0..10 when the panel is built.
		borderSlider = new JSlider(0, 100, (int) (overlay.getBorderWidth() * 10));
		// The same range rule applies here: the overlay's width must lie within 50..550 when this
		// slider is created.
		widthSlider = new JSlider(50, 550, overlay.getWidth());
		String[] fontsizes = {"9", "10", "11", "12", "14", "16", "18", "21", "24", "30", "36"};
		fontCombo = new JComboBox<>();
		// Entries appear in the order FontUtils.supportedFonts returns them.
		for ( String fontname : FontUtils.supportedFonts() ) {
			fontCombo.addItem(fontname);
		}
		fontCombo.setMaximumRowCount(24);
		// The combo is sized from this 20-character sample rather than from its longest font name,
		// which keeps the row at a fixed width.
		fontCombo.setPrototypeDisplayValue("12345678901234567890");
		fontCombo.setSelectedItem(overlay.getFont());
		fontCombo.addActionListener((e) -> overlay.setFont((String) fontCombo.getSelectedItem()));
		fontsizeCombo = new JComboBox<>(fontsizes);
		fontsizeCombo.setMaximumRowCount(fontsizes.length);
		fontsizeCombo.setSelectedItem(Float.toString(overlay.getFontSize()));
		// Parses the chosen or typed text as the new size, so "12.5" sets 12.5f. Text such as
		// "abc" is logged and ignored, leaving the previous size in place.
		fontsizeCombo.addActionListener((e) -> {
			try {
				overlay.setFontSize(Float.parseFloat((String) fontsizeCombo.getSelectedItem()));
			} catch (NumberFormatException e1) {
				LOG.warn("Cannot parse font size.", e1);
			}
		});
		fontsizeCombo.setEditable(true); // allow users to specify any size that they want
		// Horizontally, the background, width and font rows each place their control at the far
		// end. The border and text rows share a column for their labels and a second column for
		// their color buttons.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
								.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
										.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
												.addGroup(groupLayout.createSequentialGroup()
														.addComponent(lblBorder)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(borderSlider, GroupLayout.DEFAULT_SIZE, 10, Short.MAX_VALUE))
												.addGroup(groupLayout.createSequentialGroup()
														.addComponent(lblText)
														.addPreferredGap(ComponentPlacement.RELATED)))
										.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
												.addGroup(groupLayout.createSequentialGroup()
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(btnTextColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
														.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(btnBorderColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
										)
								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(lblBackground)
										.addPreferredGap(ComponentPlacement.RELATED, 10, Short.MAX_VALUE)
										.addComponent(btnBgColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(lblWidth)
										.addPreferredGap(ComponentPlacement.RELATED, 10, Short.MAX_VALUE)
										.addComponent(widthSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(fontCombo)
										.addPreferredGap(ComponentPlacement.RELATED, 6, Short.MAX_VALUE)
										.addComponent(fontsizeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addContainerGap())
				);
		// Vertically, the controls stack as five rows in this order: background, border (label,
		// slider, button), text, width, font. Each row's components are placed in one parallel
		// group.
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(btnBgColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblBackground))
						.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
								.addComponent(lblBorder)
								.addComponent(borderSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnBorderColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(btnTextColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblText))
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(widthSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblWidth))
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(fontsizeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(fontCombo))
						.addContainerGap())
				);
		setLayout(groupLayout);
		
		// Listeners are attached only after all controls hold their starting values. Registering
		// them earlier would let the initial setup call the overlay's setters.
		setupComponents(overlay);
	}

	/**
	 * Update the controls from the overlay.
	 */
	public void updateControls() {
		// setValue and setSelectedItem can notify the listeners registered in setupComponents, so
		// a refresh may write the same values back into the overlay. Unlike the constructor,
		// slider setValue clamps an out-of-range value instead of rejecting it.
		btnBgColor.setColor(overlay.getBackgroundColor());
		btnBorderColor.setColor(overlay.getBorderColor());
		borderSlider.setValue((int) (overlay.getBorderWidth() * 10));
		widthSlider.setValue(overlay.getWidth());
		btnTextColor.setColor(overlay.getForegroundColor());
		fontCombo.setSelectedItem(overlay.getFont());
		fontsizeCombo.setSelectedItem(Float.toString(overlay.getFontSize()));
	}
	
	/**
	 * Setup the components and their listeners.
	 * 
	 * @param overlay the overlay to configure
	 */
	private void setupComponents(final LegendOverlay overlay) {
		btnBgColor.addActionListener((e) -> overlay.setBackgroundColor(btnBgColor.getColor()));
		btnBorderColor.addActionListener((e) -> overlay.setBorderColor(btnBorderColor.getColor()));
		btnTextColor.addActionListener((e) -> overlay.setForegroundColor(btnTextColor.getColor()));
		// Reverses the scaling applied to the slider, so slider value 15 becomes border width
		// 1.5f.
		borderSlider.addChangeListener((e) -> overlay.setBorderWidth(borderSlider.getValue() / 10.0f));
		widthSlider.addChangeListener((e) -> overlay.setWidth(widthSlider.getValue()));
	}
}
