package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * The options of the relations drawn for analyzed transit routes: circles at the stops and the
 * arrow style.
 */
public class RelationDisplayOptions extends VariantPanel {

	private static final long serialVersionUID = 1L;
	private final RelationOptionsPanel panel;

	RelationDisplayOptions(AnalyzedTransitRoutesDisplaySettingsData displaySettingsData) {
		JLabel lblRelationSettings = new JLabel("Relation settings");

		panel = new RelationOptionsPanel(displaySettingsData);
		panel.setOpaque(false);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(panel, GroupLayout.PREFERRED_SIZE, 387, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblRelationSettings))
					.addContainerGap(53, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblRelationSettings)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(67, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return "Options";
	}

	/** Writes the edited circle and arrow settings back. */
	void apply() {
		panel.apply();
	}
}
