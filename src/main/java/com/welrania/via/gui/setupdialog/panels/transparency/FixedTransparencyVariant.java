package com.welrania.via.gui.setupdialog.panels.transparency;

import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Panel variant holding one fixed transparency, a percentage from 0 (opaque) to 100 (invisible),
 * set with a slider. A swatch shows the given color with the chosen transparency over a
 * checkerboard.
 */
public class FixedTransparencyVariant extends VariantPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Range 0 to 100 with start value 0, so a new panel starts fully opaque.
	 */
	private final JSlider slider = new JSlider(0, 100, 0);
	private final JLabel lblValue = new JLabel();

	/**
	 * @param name  the name of what the transparency applies to, used as the slider's tooltip
	 * @param color the color the swatch shows (ARGB; its own alpha is replaced)
	 */
	public FixedTransparencyVariant(String name, int color) {
		slider.setToolTipText(name);
		final Swatch swatch = new Swatch(color);
		// The swatch reads the slider value when it paints, so a repaint is all it needs on each
		// change.
		slider.addChangeListener(e -> {
			lblValue.setText(slider.getValue() + " %");
			swatch.repaint();
		});
		// Set once directly, since the listener only runs on later changes; a new panel shows "0
		// %".
		lblValue.setText(slider.getValue() + " %");

		GroupLayout groupLayout = new GroupLayout(this);
		// The value label has a fixed 45 pixel width, so the swatch stays put as the text changes
		// between "0 %" and "100 %".
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(slider, 150, 200, 250)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblValue, 45, 45, 45)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(swatch, 25, 25, 25)
					.addContainerGap(0, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(slider)
						.addComponent(lblValue)
						.addComponent(swatch, 25, 25, 25))
					.addContainerGap(0, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return "Single Value";
	}

	/**
	 * Values outside 0 to 100 are shown as the nearer end; fractions are rounded to whole percents.
	 */
	public void setTransparency(float transparency) {
		// For example 150.4 shows as 100, -3 as 0 and 42.5 as 43; NaN passes through min and max
		// and Math.round turns it into 0.
		slider.setValue(Math.round(Math.max(0f, Math.min(100f, transparency))));
	}

	public double getTransparency() {
		// Always a whole percent, for example 37.0.
		return slider.getValue();
	}

	/**
	 * Not static, so paintComponent can read the slider's current value.
	 */
	private class Swatch extends JComponent {
		private static final long serialVersionUID = 1L;
		private final int color;

		Swatch(int color) {
			this.color = color;
			setPreferredSize(new Dimension(25, 25));
		}

		@Override
		protected void paintComponent(Graphics g) {
			final int w = getWidth();
			final int h = getHeight();
			// checkerboard, so the transparency can be seen
			for (int y = 0; y < h; y += 5) {
				for (int x = 0; x < w; x += 5) {
					// Since x and y step by 5, (x + y) / 5 is column plus row; the cell at x 5, y
					// 0 gives 1 and is light gray.
					g.setColor(((x + y) / 5) % 2 == 0 ? Color.WHITE : Color.LIGHT_GRAY);
					g.fillRect(x, y, 5, 5);
				}
			}
			g.setColor(ColorUtils.int2color(ColorUtils.applyTransparency(color, slider.getValue())));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.GRAY);
			// drawRect covers width plus one pixels, so w - 1 and h - 1 keep the border inside the
			// component.
			g.drawRect(0, 0, w - 1, h - 1);
		}
	}
}
