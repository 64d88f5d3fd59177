/*
 * Holds one "Add filter…" button and forwards each click to the FilterPanel it was built with by
 * calling addFilter. The button keeps its preferred width at the left edge of the panel.
 */
package com.welrania.via.extensions.aggregator.layer.dataSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;

class AddFilterPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public AddFilterPanel(FilterPanel panel) {
        JButton btnAddFilter = new JButton("Add filter\u2026");

        GroupLayout groupLayout = new GroupLayout(this);
        // addContainerGap(10, Short.MAX_VALUE) gives a preferred right gap of 10 that can grow to
        // fill any extra width, so the panel can widen while the button does not stretch.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(btnAddFilter)
                    .addContainerGap(10, Short.MAX_VALUE))
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(btnAddFilter)
                )
        );
        setLayout(groupLayout);

        btnAddFilter.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                panel.addFilter();
            }
        });
    }

}
