/*
 * Shows the model's current time, formatted by Time.writeTime, as a title-bar label. A click opens
 * a popup text field seeded with that time. Enter parses the input and jumps the time model to it.
 */
package com.welrania.via.gui.mainWindow;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.SPopup;
import com.welrania.via.ViaModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeLabel extends DockLabel {
	private static final Logger log = LogManager.getLogger(TimeLabel.class);
	private final ViaModel model;
	private SPopup popup = null;

	public TimeLabel(ViaModel model) {
		super(Time.writeTime(model.timeModel().getCurrentTime()));
		setToolTipText("Click to enter time");
		this.model = model;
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

		// Eight columns wide; the text is read again from the model on each click rather than
		// copied from the label.
		final JTextField text = new JTextField(Time.writeTime(model.timeModel().getCurrentTime()), 8);

		final SPopup popup = new SPopup(this, text);
		popup.showPopup();
		text.selectAll();

		text.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Assume time
				try {
					String timeText = text.getText();
					// An empty field means time zero, so clearing the text and pressing Enter
					// jumps to the start; any other text goes through Time.parseTime.
					Double seconds = timeText.isEmpty() ? 0.0 : Time.parseTime(text.getText()).doubleValue();
					if (seconds != null) {
						// The popup closes only after the jump succeeds.
						model.timeModel().jumpToTime(seconds.floatValue());
						popup.hidePopup();
					}
				} catch (Exception ex) {
					// A parse or jump failure is logged and the popup stays open, so the entry can
					// be corrected and Enter pressed again.
					log.error(ex.getMessage(), ex);
				}
			}
		});
	}
}
