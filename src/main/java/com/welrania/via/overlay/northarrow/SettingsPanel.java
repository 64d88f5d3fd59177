/*
 * Builds the Swing controls for the north arrow: two colour buttons and sliders for size and
 * rotation, laid out with GroupLayout. Each control's listener forwards its value to the overlay's
 * setters, and updateControls copies the overlay's values back into the controls after any change,
 * so panel and overlay are wired in both directions. Rotation is shown in whole degrees while the
 * overlay keeps radians.
 */
package com.welrania.via.overlay.northarrow;

import com.welrania.utils.swing.colors.ColorButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ColorButton cmFg;
	private final ColorButton cmBg;
	private final JSlider sizeSlider;
	private final JSlider angleSlider;

	public SettingsPanel(final NorthArrowOverlay overlay) {

		// Initial values come from the overlay, so its fields must already hold their values when
		// this constructor runs.
		this.cmFg = new ColorButton("Foreground", overlay.getFgColor(), true);
		this.cmFg.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				overlay.setFgColor(cmFg.getColor());
			}
		});

		this.cmBg = new ColorButton("Background", overlay.getBgColor(), true);
		this.cmBg.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				overlay.setBgColor(cmBg.getColor());
			}
		});

		JLabel lblFg = new JLabel("Arrow:");
		JLabel lblBg = new JLabel("Background:");

		setOpaque(false);

		// The range is 1 to 101; the slider starts at the overlay's size.
		sizeSlider = new JSlider(1, 101, (int) overlay.getSize());
		sizeSlider.setMajorTickSpacing(10);
		sizeSlider.setPaintTicks(true);
		sizeSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// This fires on every value change, including ones caused by updateControls, and
				// passes whole pixels to the overlay.
				overlay.setSize(sizeSlider.getValue());
			}
		});

		// The slider shows the radian angle as truncated degrees, e.g. π/2 gives 90.
		angleSlider = new JSlider(0, 360, (int) (overlay.getAngle() * 180 / Math.PI));
		angleSlider.setMajorTickSpacing(30);
		angleSlider.setPaintTicks(true);
		angleSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Dividing by 180f keeps the division in float, so 90 maps back to π/2 ≈ 1.5708
				// instead of the integer result 0.
				float angle = (float) Math.PI * (angleSlider.getValue() / 180f);
				overlay.setAngle(angle);
			}
		});

		JLabel lblSize = new JLabel("Size:");
		JLabel lblAngle = new JLabel("Rotation:");

		// Horizontally the colour row holds its labels and buttons, with a stretchable gap between
		// the two pairs, and each slider row lets its slider grow from a preferred width of 80.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblSize)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(sizeSlider, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblAngle)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(angleSlider, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblFg)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(cmFg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 10, Short.MAX_VALUE)
							.addComponent(lblBg)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(cmBg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		// Vertically the colour row comes first with its parts centre-aligned, followed by the
		// size row and then the rotation row, separated by related gaps.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(cmBg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(cmFg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblFg)
						.addComponent(lblBg))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
						.addComponent(lblSize, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(sizeSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
						.addComponent(lblAngle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(angleSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))

					.addContainerGap())
		);
		setLayout(groupLayout);
	}

	/**
	 * Values are truncated to int, and JSlider clamps them into its range, e.g. a size of 150
	 * shows as 101; a changed slider value fires its listener and calls the overlay's setter
	 * again.
	 */
	void updateControls(NorthArrowOverlay overlay) {
		cmBg.setColor(overlay.getBgColor());
		cmFg.setColor(overlay.getFgColor());
		sizeSlider.setValue((int)overlay.getSize());
		angleSlider.setValue((int)(overlay.getAngle() * 180 / Math.PI));
	}
}
