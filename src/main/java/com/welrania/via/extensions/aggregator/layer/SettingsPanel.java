/*
 * Builds the control strip for an aggregator layer: Data, Zones, query and color buttons in one
 * row, with a wrapping info label below them. Each button opens a separate editor on the same
 * layer. The data dialog opens only if a PointDataProvider is registered in the model, the zones
 * dialog is created lazily and then reused, and the color dialog is built anew on each click. The
 * query button gets no click handler here; it is wrapped with a zone-query mouse handler and
 * registered in the model's registry. The label text is set from outside through setInfoLabel.
 */
package com.welrania.via.extensions.aggregator.layer;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.extensions.aggregator.AggregatorUtils;
import com.welrania.via.extensions.aggregator.layer.colorSettings.ColorSettingsDialog;
import com.welrania.via.extensions.aggregator.layer.dataSettings.DataSettingsDialog;
import com.welrania.via.extensions.aggregator.layer.zonesSettings.ZonesSettingsDialog;
import com.welrania.via.extensions.aggregator.queries.zoneQuery.AggregationZoneQuery;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.queries.DefaultQueryMouseHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXLabel;

class SettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JButton btnData;
    /**
     * Stays null until the first Zones click and is then kept, so later clicks reuse the same
     * dialog instance.
     */
    private ZonesSettingsDialog zonesDlg = null;
    private final JXLabel lblInfo;

    /**
     * Create the panel.
     *
     * @param layer
     */
    public SettingsPanel(AggregatorLayer layer) {
        // Used only to build and register the query handler; the listeners below call
        // layer.getModel() again when they are clicked.
        ViaModel model = layer.getModel();

        btnData = new JButton("Data");
        btnData.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ViaModel model = layer.getModel();
                // When the registry finds no PointDataProvider, a warning is shown and no dialog
                // opens.
                if (DataSettingsDialog.hasDataSources(model)) {
                    // set the first available data source by default
                    if (layer.getDataSettings().provider == null) {
                        // This writes straight into the layer's own settings object, before the
                        // dialog makes its working copy, so the default provider stays on the
                        // layer even if the dialog is later cancelled.
                        PointDataProvider provider = model.registry().find(PointDataProvider.class);
                        layer.getDataSettings().provider = provider;
                    }

                    // A new dialog is built on each click, so it always starts from the layer's
                    // settings as they are at that moment.
                    new DataSettingsDialog(SwingUtils.getOwningFrame(SettingsPanel.this), layer, model).setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(SettingsPanel.this,
                        "There are no suitable data sources available.",
                        "No Data Sources",
                        JOptionPane.WARNING_MESSAGE);
                }
            }
        });
        JButton btnZones = new JButton("Zones");
        btnZones.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs on every click, before the dialog is created or prepared.
                AggregatorUtils.updateShapeFactories(layer.getModel());
                if (zonesDlg == null) {
                    zonesDlg = new ZonesSettingsDialog(SwingUtils.getOwningFrame(SettingsPanel.this),
                            layer, layer.getModel());
                }
                // prepare runs before every show, including for a dialog reused from an earlier
                // click.
                zonesDlg.prepare();
                zonesDlg.setVisible(true);
            }
        });
        JButton btnColor = new JIconButton(ViaResource.getIcon("images/chooseColor_24.png"));
        btnColor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new ColorSettingsDialog(SwingUtils.getOwningFrame(SettingsPanel.this), layer).setVisible(true);
            }
        });

        JButton btnQuery = new JIconButton(ViaResource.getIcon("images/query_24.png"));
        btnQuery.setToolTipText("Show values of aggregated zone");
        btnQuery.setUI(new SmallToolbarButtonUI());
        btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
        // The query handler and its mouse handler are built once per panel, and dragging is
        // disallowed on the mouse handler.
        AggregationZoneQuery queryHandler = new AggregationZoneQuery(model, layer);
        DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model, queryHandler);
        qml.setAllowDrag(false);
        // Registering the button with the model is the only wiring it gets; this class attaches no
        // action listener to btnQuery.
        model.registry().register(new QueryMouseButton(qml, btnQuery));

        // Shows a placeholder until setInfoLabel is called; line wrapping lets long text add lines
        // instead of widening the panel, and it uses the look and feel's tooltip font.
        lblInfo = new JXLabel("no data loaded");
        lblInfo.setLineWrap(true);
        lblInfo.setFont(UIManager.getFont("ToolTip.font"));

        GroupLayout groupLayout = new GroupLayout(this);
        // The info label spans the full width with a preferred width of 100. The gap between Zones
        // and the query button has a preferred size of 1 and can stretch, which pushes the query
        // and color buttons to the right edge.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(groupLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(lblInfo, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addComponent(btnData)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(btnZones)
                                        .addPreferredGap(ComponentPlacement.RELATED, 1, Short.MAX_VALUE)
                                        .addComponent(btnQuery)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            )
                            .addContainerGap())
                );
        // The color button sits in a leading-aligned group beside the baseline-aligned text
        // buttons, and the label follows below at its preferred height, which grows as wrapped
        // text adds lines.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(groupLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(btnData)
                                        .addComponent(btnZones)
                                        .addComponent(btnQuery))
                            )
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(lblInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addContainerGap())
                );
        setLayout(groupLayout);
    }

    /**
     * Replaces the info text; long text wraps onto several lines.
     */
    public void setInfoLabel(String text) {
        lblInfo.setText(text);
    }
}
