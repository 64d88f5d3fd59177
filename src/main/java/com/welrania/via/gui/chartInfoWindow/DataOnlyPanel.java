/*
 * Table counterpart of ChartOnlyPanel, visible only inside this package. A ViaTablePanel built
 * from the table and model sits below an optional settings panel, and both stretch to the panel
 * width. A missing settings panel is replaced by a hidden empty one, so one GroupLayout serves
 * both cases. Unlike the chart panels, this one leaves the settings panel's opacity untouched.
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.via.ViaModel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

class DataOnlyPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public DataOnlyPanel(JPanel settingsPanel, JTable table, ViaModel model) {
		final ViaTablePanel tablePanel = new ViaTablePanel(table, model);
		
		tablePanel.setOpaque(false);
		
		final JPanel settings = (settingsPanel == null ? new JPanel() : settingsPanel);
		if (settingsPanel == null) {
			settings.setVisible(false);
		}

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(tablePanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addComponent(settings, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)))
		);
		// Settings keep their preferred height; the table panel fills the rest, starting from a
		// preferred 250.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(settings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(tablePanel, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}
}
