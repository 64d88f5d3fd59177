/*
 * Shows the model's time increment as a title-bar label. Clicking it opens a popup with a decimal
 * field, and pressing Enter there stores the value as the new increment and closes the popup.
 */
package com.welrania.via.gui.mainWindow;

import com.welrania.utils.swing.SPopup;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.ViaModel;

public class SpeedLabel extends DockLabel {
	private final ViaModel model;
	private SPopup popup = null;

	public SpeedLabel(ViaModel model) {
		// The label text is read once here; nothing in this class changes it when the increment
		// changes later.
		super(Float.toString(model.timeModel().getTimeIncrement()));
		this.model = model;
		setToolTipText("Click to enter speed");
	}

	private void hidePopup() {
		if (popup != null) {
			popup.hidePopup();
			popup = null;
		}
	}

	@Override
	public void handleClick() {
		if (popup != null) {
			hidePopup();
			return;
		}

		// Five columns wide and seeded with the current increment; selectAll after showing lets
		// typing replace the old value.
		final DecimalField text = new DecimalField(model.timeModel().getTimeIncrement(), 5);

		final SPopup popup = new SPopup(this, text);
		popup.showPopup();
		text.selectAll();

		text.addActionListener(e -> {
			// The field value is narrowed to float for the model, so typing 2.5 stores 2.5f.
			model.timeModel().setTimeIncrement((float)text.getValue());
			popup.hidePopup();
		});
	}
}
