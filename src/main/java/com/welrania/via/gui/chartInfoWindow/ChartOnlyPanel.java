/*
 * Wraps a JFreeChart in a ViaChartPanel below an optional settings panel, both stretched to the
 * panel width. When no settings panel is given, an empty hidden placeholder takes its slot, so the
 * same layout serves both cases. The chart takes the remaining height, starting from a preferred
 * 250 pixels.
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.via.ViaModel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.jfree.chart.JFreeChart;

public class ChartOnlyPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ChartOnlyPanel(JPanel settingsPanel, JFreeChart chart, ViaModel model) {
		final ViaChartPanel chartPanel = new ViaChartPanel(chart, model);
		
		chartPanel.setOpaque(false);
		
		// A hidden placeholder stays in the layout but takes no visible space.
		final JPanel settings = (settingsPanel == null ? new JPanel() : settingsPanel);
		if (settingsPanel == null) {
			settings.setVisible(false);
		}
		
		// This sets the caller's own settings panel non-opaque too, not just the placeholder.
		settings.setOpaque(false);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(chartPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addComponent(settings, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)))
		);
		// The settings panel is held at its preferred height and never stretches; the chart
		// absorbs any extra vertical space.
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
