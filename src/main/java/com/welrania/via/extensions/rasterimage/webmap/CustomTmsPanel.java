/*
 * Editor card for one custom tile-server style, with text fields for the name, the URL template
 * and the attribution, all filled from the style. Two small hint labels sit under the URL. Each
 * field writes back into the style on every text change, so the style follows the text as it is
 * typed, with no separate save step here.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.utils.swing.textfields.TextChangeListener;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

public class CustomTmsPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * This is the same instance that CustomMapsPanel lists, so edits here change the list entry's
	 * data directly.
	 */
	private final CustomMapStyle customStyle;
	private final JTextField name;
	private final JTextField tmsUrl;
	private final JTextField attribution;
	
	public CustomTmsPanel(CustomMapStyle customStyle) {
		this.customStyle = customStyle;

		JLabel lblExample = new JLabel("Example: http://a.tile.openstreetmap.org/{z}/{x}/{y}.png");
		JLabel lblInfo = new JLabel("Use {x}, {y} and {z} as placeholders.");
		
		// The hints use the look-and-feel's tooltip font so they stand apart from the field
		// labels.
		lblExample.setFont(UIManager.getFont("ToolTip.font"));
		lblInfo.setFont(UIManager.getFont("ToolTip.font"));
		
		tmsUrl = new JTextField(this.customStyle.getUrl());
		name = new JTextField(this.customStyle.getName());
		attribution = new JTextField(this.customStyle.getAttribution());

		JLabel lblName = new JLabel("Name:");
		JLabel lblUrl = new JLabel("URL:");

		JLabel lblAttribution = new JLabel("Attribution:");

		GroupLayout groupLayout = new GroupLayout(this);
		// Labels form one column and fields another. Fields prefer 514 pixels, may shrink to 0 and
		// can grow without limit, and the hint labels sit in the field column.
		groupLayout.setHorizontalGroup(
				groupLayout.createSequentialGroup()
						.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(lblName)
								.addComponent(lblUrl)
								.addComponent(lblAttribution))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(name, 0, 514, Short.MAX_VALUE)
								.addComponent(tmsUrl, 0, 514, Short.MAX_VALUE)
								.addComponent(attribution, 0, 514, Short.MAX_VALUE)
								.addComponent(lblExample)
								.addComponent(lblInfo)));
		// Rows run name, URL, the two hints, then attribution; each label shares a baseline with
		// its field.
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblName)
						.addComponent(name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblUrl)
						.addComponent(tmsUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(lblExample)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(lblInfo)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblAttribution)
						.addComponent(attribution, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)));
		setLayout(groupLayout);

		setupComponents();
	}

	private void setupComponents() {
		// The listeners are attached after the fields were filled in the constructor, so that
		// initial text does not trigger a write-back.
		TextChangeListener.listenOn(name, this::updateStyleName);
		TextChangeListener.listenOn(tmsUrl, () -> customStyle.setUrl(tmsUrl.getText()));
		TextChangeListener.listenOn(attribution, () -> customStyle.setAttribution(attribution.getText()));
	}

	private void updateStyleName() {
		String name = this.name.getText();

		// An empty name falls back to "Custom TMS" so the style's list entry is not blank; the
		// text field itself stays empty.
		if (name.isEmpty()) {
			customStyle.setName("Custom TMS");
		}
		else {
			customStyle.setName(name);
		}
	}
}
