/*
 * Holds the controls that write into the chart's shared Settings, each calling
 * chart.settingsChanged after a change. Three checkboxes pick the kinds of count; only Performing
 * starts checked, matching the Settings defaults. Types are picked either with inline checkboxes
 * or, when there are more than eight, with a button that opens ActTypesPopup. setup must be called
 * once after Data exists; it creates the type controls and marks every type as shown.
 */
package com.welrania.via.layers.activities.actions.actstats;

import com.welrania.utils.swing.SPopup;

import java.awt.FlowLayout;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

class ActStatisticsSettingsPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;

	private final Settings settings;

	private final ActStatisticsChart chart;
	
	private final JPanel typesPanel;
	private JButton btnActivityTypes;

	private final ActTypesPopup dialog;
	private SPopup lastPopup = null;
	

	ActStatisticsSettingsPanel(final ActStatisticsChart chart) {
		this.chart = chart;
		settings = chart.settings;
		
		JCheckBox chckbxStarts = new JCheckBox("Starts");
		
		JCheckBox chckbxEnds = new JCheckBox("Ends");
		
		JCheckBox chckbxPerforming = new JCheckBox("Performing");
		chckbxPerforming.setSelected(true);
		
		typesPanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) typesPanel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEADING);
		
		btnActivityTypes = new JButton("Activity Types…");
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxStarts)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(chckbxEnds)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(chckbxPerforming)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(btnActivityTypes)
					.addContainerGap(10, Short.MAX_VALUE))
				.addComponent(typesPanel, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(chckbxStarts)
						.addComponent(chckbxEnds)
						.addComponent(chckbxPerforming)
						.addComponent(btnActivityTypes))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(typesPanel))
		);
		this.setLayout(groupLayout);
		
		// Each kind checkbox copies its state into Settings and then redraws. The order matters
		// because fillChart reads Settings.
		chckbxStarts.addActionListener(e -> {
			settings.showStarts = chckbxStarts.isSelected();
			chart.settingsChanged();
		});
		chckbxEnds.addActionListener(e -> {
			settings.showEnds = chckbxEnds.isSelected();
			chart.settingsChanged();
		});
		chckbxPerforming.addActionListener(e -> {
			settings.showPerforming = chckbxPerforming.isSelected();
			chart.settingsChanged();
		});
		
		dialog = new ActTypesPopup(settings, this.chart);
		btnActivityTypes.addActionListener(e -> {
			// While an earlier popup is still visible, a click does nothing, so the same
			// ActTypesPopup panel is never shown in two popups at once.
			if ((lastPopup != null) && (lastPopup.isVisible())) {
				return;
			}
			SPopup popup = new SPopup(btnActivityTypes, dialog);
			popup.showPopup();
			lastPopup = popup;
		});
	}
	
	void setup(Data data) {
		int cnt = data.types.size();
		// For example, 9 types use the popup and hide the inline panel; 8 types show inline
		// checkboxes and hide the button.
		boolean usePopup = cnt > 8;
		
		if (usePopup) {
			typesPanel.setVisible(false);
		}
		else {
			btnActivityTypes.setVisible(false);
		}
		
		// Every type gets both a popup row and an inline checkbox whichever mode is chosen. Only
		// one of the two containers is visible.
		for (String type : data.types) {
			dialog.addActType(type);

			JCheckBox chckbx = new JCheckBox(type);
			typesPanel.add(chckbx);
			String actType = type;
			chckbx.setSelected(true);
			// Every type starts checked and shown, so the first chart includes all of them.
			settings.shownTypes.add(actType);
			chckbx.addActionListener(e -> {
				if (chckbx.isSelected()) {
					settings.shownTypes.add(actType);
				} else {
					settings.shownTypes.remove(actType);
				}
				chart.settingsChanged();
			});
		}
	}

}
