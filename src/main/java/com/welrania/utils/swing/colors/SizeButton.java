package com.welrania.utils.swing.colors;

import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A button showing a size (a point size or line width); a click opens a popup to change it, and
 * each change fires an action event from the button (a click alone fires none).
 */
public class SizeButton extends JButton {
	private static final long serialVersionUID = 1L;

	private final JPopupMenu popup = new JPopupMenu();
	private final JSpinner spinner;
	private float size;

	/**
	 * @param title shown above the size in the popup
	 * @param size the size at the start
	 * @param limited whether sizes are limited to <code>maxSize</code>
	 * @param maxSize the largest size if <code>limited</code>
	 */
	public SizeButton(final String title, final float size, final boolean limited, final float maxSize) {
		super();
		this.size = size;
		updateText();
		// The maximum is raised to at least the starting size so the model's value starts in
		// range; e.g. maxSize 10 with size 12 gives 12. Null means no upper bound.
		Comparable<Float> maximum = limited ? Float.valueOf(Math.max(maxSize, size)) : null;
		this.spinner = new JSpinner(new SpinnerNumberModel(Float.valueOf(size), Float.valueOf(0f), maximum, Float.valueOf(1f)));
		this.spinner.addChangeListener(e -> {
			this.size = ((Number) this.spinner.getValue()).floatValue();
			updateText();
			// Only SizeChosenEvent reaches the listeners (see fireActionPerformed).
			fireActionPerformed(new SizeChosenEvent(this, getActionCommand()));
		});
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
		panel.add(new JLabel(title + ":"));
		panel.add(this.spinner);
		this.popup.add(panel);
	}

	private void updateText() {
		// Whole sizes are shown without ".0": 3.0 shows "3", 2.5 shows "2.5".
		setText(this.size == Math.rint(this.size) ? Integer.toString((int) this.size) : Float.toString(this.size));
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		if (event instanceof SizeChosenEvent) {
			super.fireActionPerformed(event);
		} else if (this.spinner != null) {
			this.spinner.setValue(Float.valueOf(this.size));
			this.popup.show(this, 0, getHeight());
		}
	}

	/** @return the size chosen last */
	public float getChosenSize() {
		return this.size;
	}

	private static class SizeChosenEvent extends ActionEvent {
		private static final long serialVersionUID = 1L;

		SizeChosenEvent(Object source, String command) {
			super(source, ACTION_PERFORMED, command);
		}
	}
}
