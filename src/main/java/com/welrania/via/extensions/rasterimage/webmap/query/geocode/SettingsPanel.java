/*
 * Builds the Swing panel shown for a GeocodeQueryResult: a read-only text area with the result's
 * description and coordinates, a Zoom To button and a marker color button. The controls edit the
 * result directly, writing its color field and asking its model to redraw, while Zoom To passes
 * the stored x and y to the view's zoomTo. The constructor lays the components out with
 * GroupLayout and only then calls setupComponents to attach the listeners, so both buttons must be
 * created before that call.
 */
package com.welrania.via.extensions.rasterimage.webmap.query.geocode;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.via.ViaView;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

class SettingsPanel extends QueryResultSettingsPanel {
    private final GeocodeQueryResult result;
    private final ColorButton colorButton;
    private final JButton btnZoomTo;

    public SettingsPanel(GeocodeQueryResult result) {
        this.result = result;

        ColorChooserMenu cm = new ColorChooserMenu("Color", ColorChooserMenu.Default63ColorPalette.INSTANCE, true, false, true);

        cm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ColorChooserMenu m = (ColorChooserMenu) e.getSource();
                SettingsPanel.this.result.color = ColorUtils.color2int(m.getColor());
                SettingsPanel.this.result.model.requestRedraw();
            }
        });
        // The button starts with the result's current color, so it matches the marker.
        this.colorButton = new ColorButton("Marker color", this.result.color, true);
        setOpaque(false);
        // The size 230 by 125 fits the layout below: a text area of preferred width 218 plus
        // container gaps, and a text area 78 high plus the button row.
        setPreferredSize(new Dimension(230, 125));
        btnZoomTo = new JButton("Zoom To");
        // Shows desc, already split into lines at commas, followed by "x / y"; for x 12.5 and y
        // 41.9, the last line reads "12.5 / 41.9".
        JTextArea textArea = new JTextArea(result.desc + IOUtils.NATIVE_NEWLINE + result.x + " / " + result.y);
        textArea.setEditable(false);

        GroupLayout groupLayout = new GroupLayout(this);
        // The text area spans the full width; below it, Zoom To sits on the left and the color
        // button is fixed at 88 wide on the right, with a gap between them that prefers 30 and can
        // grow.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(textArea, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                                        .addGroup(groupLayout.createSequentialGroup()
                                                .addComponent(btnZoomTo)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 30, Short.MAX_VALUE)
                                                .addComponent(colorButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE))
                                )

                                .addContainerGap())
        );
        // The text area takes all extra height, and both buttons share one row under it.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(textArea, GroupLayout.DEFAULT_SIZE, 78, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(colorButton)
                                        .addComponent(btnZoomTo))
                                .addContainerGap())
        );
        setLayout(groupLayout);

        setupComponents();
    }

    /**
     * Both listeners capture the single result passed to the constructor and act on it at click
     * time.
     */
    private void setupComponents() {
        colorButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes the same field that saveStyle persists, then redraws so display picks up
                // the new color.
                result.color = colorButton.getColor();
                result.model.requestRedraw();
            }
        });
        btnZoomTo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ViaView view = result.model.getView();
                view.zoomTo(result.x, result.y);
            }
        });
    }

}
