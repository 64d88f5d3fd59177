/*
 * Stacks a SChartOptionsPanel above a scrollable view of the same chart, and both are stretched to
 * the panel's full width. The chart is shown in a white, opaque SChartPanel inside a borderless
 * JScrollPane. That scroll pane adds scroll bars only when the chart's panel is larger than the
 * visible area. The chart, exporter and model go straight to the options panel, so a null exporter
 * hides its GIF button.
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.scharts.api.SChart;
import com.welrania.scharts.api.SChartPanel;
import com.welrania.via.ViaModel;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;

/**
 * Contains two components: the chart options panel that has an export button
 * and other options related to charts. The rest of the panel is the
 * SChart panel
 */
class ViaChartComponentPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JScrollPane scrollPane;
    private final JPanel chartPanel;
    
    public ViaChartComponentPanel(SChart component, AnimatedChartExporter chartExporter, ViaModel model) {
        
        SChartOptionsPanel chartOptionsPanel = new SChartOptionsPanel(component, chartExporter, model);
        
        // The options panel already sets itself non-opaque in its constructor; this call repeats
        // that setting.
        chartOptionsPanel.setOpaque(false);
        
        chartPanel = new SChartPanel(component);
        chartPanel.setBackground(Color.white);
        chartPanel.setOpaque(true);
        // The chart panel is both passed here and set again below as the viewport view; both calls
        // name the same component.
        scrollPane = new JScrollPane(chartPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setViewportView(chartPanel);
        add(scrollPane);

        GroupLayout groupLayout = new GroupLayout(this);
        // Both children start at 438 pixels wide and may grow without limit, so they always share
        // the full width.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(scrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addComponent(chartOptionsPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE))
                )
        );
        // The options row keeps its preferred height, while the scroll pane starts at 250 pixels
        // and takes all remaining height.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(chartOptionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
        );
        setLayout(groupLayout);
    }
}
