/*
 * Stacks a ChartOptionsPanel above a JFreeChart ChartPanel, using the same layout as the
 * scrollable chart panel but without a scroll pane. setChart hands a new chart only to the
 * ChartPanel. The options panel is kept only as a local in the constructor, so setChart does not
 * reach it.
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.via.ViaModel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Contains two components: the chart options panel that has an export button
 * and other options related to charts. The rest of the panel is the
 * JFreeChart panel
 *
 */
class ViaChartPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as a field so setChart can reach it later.
     */
    private final ChartPanel chartPanel;

    public ViaChartPanel(final JFreeChart chart, final ViaModel model) {
        
        ChartOptionsPanel chartOptionsPanel = new ChartOptionsPanel(chart, model);
        
        chartOptionsPanel.setOpaque(false);
        
        chartPanel = new ChartPanel(chart);
        // The ChartPanel draws the chart at no more than 1500 by 1000 pixels and scales the result
        // to fill any larger panel.
        chartPanel.setMaximumDrawHeight(1000);
        chartPanel.setMaximumDrawWidth(1500);
        // Transparent, so this panel's own background shows through around the chart.
        chartPanel.setOpaque(false);

        GroupLayout groupLayout = new GroupLayout(this);
        // Both children start at 438 pixels wide and may grow without limit, so they share the
        // full width.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(chartPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addComponent(chartOptionsPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE))
                )
        );
        // The options row keeps its preferred height, while the chart starts at 250 pixels and
        // takes the remaining height.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(chartOptionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
        );
        setLayout(groupLayout);
    }
    
    /**
     * Replaces the displayed chart.
     * @param chart The new chart
     */
    public void setChart(JFreeChart chart) {
        // Only the ChartPanel receives the new chart; the options panel created in the constructor
        // is not updated.
        chartPanel.setChart(chart);
    }
    
}
