/*
 * Places an SChart, wrapped in a ViaChartComponentPanel together with the exporter and model,
 * below an optional settings panel, with both stretched to full width. A null settings panel is
 * replaced by a hidden empty placeholder so the layout stays the same. The settings panel keeps
 * its preferred height while the chart absorbs the remaining space from a preferred 250 pixels.
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.scharts.api.SChart;
import com.welrania.via.ViaModel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

class SChartOnlyPanel extends JPanel {

	private static final long serialVersionUID = 1L;

    public SChartOnlyPanel(JPanel settingsPanel, SChart component, AnimatedChartExporter chartExporter, ViaModel model) {
        final ViaChartComponentPanel chartPanel = new ViaChartComponentPanel(component, chartExporter, model);
        
		chartPanel.setOpaque(false);

		final JPanel settings = (settingsPanel == null ? new JPanel() : settingsPanel);
		if (settingsPanel == null) {
			settings.setVisible(false);
		}
		
		// The caller's settings panel is made non-opaque here as well as the placeholder.
		settings.setOpaque(false);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(chartPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addComponent(settings, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(settings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}
}
