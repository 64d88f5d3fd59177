package com.welrania.via.queries.followers;

import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Settings of a query result that moves the view along with a moving object: how the view follows
 * the object, and whether and in which color the object is marked. The choices are handed to the
 * given setters at once.
 */
public class PathFollowerSettingsPanel extends QueryResultSettingsPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param objectName what the followed object is called in the labels, e.g. "agent"
	 * @param pathFollowerSetter receives the chosen {@link AgentPathFollower}; the first choice,
	 *        {@link KeepWithinAreaPathFollower}, is the followers' default
	 * @param highlight whether the object is marked now
	 * @param highlightSetter receives whether the object is to be marked
	 * @param color the current marker color, 0xAARRGGBB
	 * @param colorSetter receives the chosen marker color, 0xAARRGGBB
	 */
	public PathFollowerSettingsPanel(final String objectName, final Consumer<AgentPathFollower> pathFollowerSetter,
			final boolean highlight, final Consumer<Boolean> highlightSetter, final int color,
			final IntConsumer colorSetter) {
		// The listener maps index 1 to the centered follower and any other index to
		// keep-within-area, so reordering these items needs the listener changed too.
		final JComboBox<String> followerChooser = new JComboBox<>(new String[] {
				"Keep " + objectName + " within area", "Keep " + objectName + " centered" });
		final JCheckBox chckbxHighlight = new JCheckBox("Highlight " + objectName, highlight);
		final ColorButton btnColor = new ColorButton("Marker color", color, true);

		GroupLayout groupLayout = new GroupLayout(this);
		// The flexible gap pushes the color button to the right edge, while the chooser grows from
		// 150 pixels with the panel.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(followerChooser, 0, 150, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(chckbxHighlight)
							.addPreferredGap(ComponentPlacement.UNRELATED, 10, Short.MAX_VALUE)
							.addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(followerChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(chckbxHighlight)
						.addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		setLayout(groupLayout);

		// Nothing is sent until the user picks an item; each pick hands over a new follower
		// instance.
		followerChooser.addActionListener(e -> {
			if (followerChooser.getSelectedIndex() == 1) {
				pathFollowerSetter.accept(new StrictlyCenteredPathFollower());
			} else {
				pathFollowerSetter.accept(new KeepWithinAreaPathFollower());
			}
		});
		// The setters only see user changes; the initial highlight and color are not sent back.
		chckbxHighlight.addActionListener(e -> highlightSetter.accept(chckbxHighlight.isSelected()));
		btnColor.addActionListener(e -> colorSetter.accept(btnColor.getColor()));
	}

}
