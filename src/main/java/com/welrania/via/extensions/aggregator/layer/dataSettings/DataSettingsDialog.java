/*
 * Runs a three-step wizard on a card layout: data source, then filters, then value. All three
 * panels edit one shared DataSettings working copy. The layer receives that copy only when OK is
 * pressed on the last step, after the filter and value panels have saved into it; Cancel just
 * hides the dialog and makes no call on the layer. Leaving the first step reloads the attribute
 * lists of the later panels whenever the chosen provider differs from the one last seen.
 */
package com.welrania.via.extensions.aggregator.layer.dataSettings;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.extensions.aggregator.layer.AggregatorLayer;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class DataSettingsDialog extends EscapeDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Card names in step order; panelIdx indexes into this array, and its length decides when Next
     * turns into OK.
     */
    private static final String[] PANELS = {"datasource", "filter", "value"};
    private static final String NEXT = "Next";
    private static final String OK = "OK";

    private final AggregatorLayer layer;

    private final JButton btnNext;
    private final JButton btnBack;
    private final JButton btnCancel;
    private final CardLayout cl_panel;
    /**
     * Index of the step on screen, from 0 to PANELS.length - 1; only showPanel and the Back
     * handler change it.
     */
    private int panelIdx = 0;
    private final JPanel wizardPanel;

    private final FilterPanel filterPanel;
    private final ValuePanel valuePanel;
    /**
     * Provider last seen on the datasource step; showPanel compares against it by reference to
     * decide whether the later panels need new attributes.
     */
    private PointDataProvider originalProvider;

    /**
     * Working copy shared by all wizard panels; it stays a fresh DataSettings when the layer has
     * none.
     */
    DataSettings dataSettings = new DataSettings();

    /**
     * Create the dialog.
     */
    public DataSettingsDialog(Frame owner,
            AggregatorLayer layer, ViaModel model) {
        super(owner);
        setTitle("Data source");
        this.layer = layer;
        if (layer.getDataSettings() != null) {
            // Built through the DataSettings(DataSettings) constructor from the layer's settings;
            // the panels edit this result, not the layer's own object.
            dataSettings = new DataSettings(layer.getDataSettings());
        }
        // Recorded before the first showPanel call, so showing step 0 in the constructor finds no
        // change and does not reload attributes.
        originalProvider = dataSettings.provider;

        btnNext = new JButton(NEXT);
        btnBack = new JButton("Back");
        btnCancel = new JButton("Cancel");

        wizardPanel = new JPanel();
        GroupLayout gl_contentPane = new GroupLayout(getContentPane());
        gl_contentPane.setHorizontalGroup(
                gl_contentPane.createParallelGroup(Alignment.TRAILING)
                    .addGroup(Alignment.LEADING, gl_contentPane.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
                                    .addComponent(wizardPanel, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                                    .addGroup(gl_contentPane.createSequentialGroup()
                                            .addComponent(btnCancel)
                                            .addPreferredGap(ComponentPlacement.RELATED, 196, Short.MAX_VALUE)
                                            .addComponent(btnBack)
                                            .addPreferredGap(ComponentPlacement.RELATED)
                                            .addComponent(btnNext))
                            )
                            .addContainerGap())
                );
        gl_contentPane.setVerticalGroup(
                gl_contentPane.createParallelGroup(Alignment.TRAILING)
                    .addGroup(gl_contentPane.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(wizardPanel, 100, 231, Short.MAX_VALUE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(btnNext)
                                    .addComponent(btnBack)
                                    .addComponent(btnCancel))
                            .addContainerGap())
                );
        // The cards are added below under the PANELS names in the same order, so PANELS[i] names
        // step i.
        cl_panel = new CardLayout(0, 0);
        wizardPanel.setLayout(cl_panel);

        JPanel datasourcePanel = new DatasourcePanel(dataSettings, model);
        wizardPanel.add(datasourcePanel, PANELS[0]);

        filterPanel = new FilterPanel(dataSettings, model);
        wizardPanel.add(filterPanel, PANELS[1]);

        valuePanel = new ValuePanel(dataSettings);
        wizardPanel.add(valuePanel, PANELS[2]);

        getContentPane().setLayout(gl_contentPane);
        setupComponents();
        // This runs after the pack in setupComponents and overrides it, fixing the dialog at 600
        // by 350 before it is centered.
        setSize(new Dimension(600, 350));
        if (owner != null) {
            SwingUtils.centerFrameOnParent(this, owner);
        }
    }

    /**
     * True when the registry's find returns a PointDataProvider; the layer's settings panel checks
     * this before it opens the dialog.
     */
    public static boolean hasDataSources(ViaModel model) {
        return model.registry().find(PointDataProvider.class) != null;
    }

    private void setupComponents() {
        // btnNext is registered with the EscapeDialog base as its OK button, so its presses are
        // routed to handleOk below, which advances the wizard instead of closing it.
        setOkButton(btnNext);
        setCancelButton(btnCancel);
        btnBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // showPanel already disables Back on step 0, and this guard also keeps panelIdx
                // from going below 0.
                if (panelIdx > 0) {
                    panelIdx--;
                    showPanel(panelIdx);
                }
            }
        });
        // Shows step 0 with Back disabled and the Next label.
        showPanel(panelIdx);
        pack();
    }

    @Override
    public void handleOk() {
        // Example: on the value step panelIdx is 2, so idx is 3, which equals PANELS.length, and
        // the wizard finishes; from steps 0 and 1 it moves on to 1 or 2.
        int idx = panelIdx + 1;
        if (idx == PANELS.length) {
            // end of wizard
            setVisible(false);
            // Filters and value settings are saved into dataSettings before it is handed to the
            // layer, so the layer gets the completed settings.
            filterPanel.saveFilters();
            valuePanel.saveSettings();
            layer.setDataProvider(dataSettings);
        } else {
            // continue wizard
            showPanel(idx);
        }
    }

    @Override
    public void handleCancel() {
        // Only hides the dialog; the layer is not called, so the edits stay in the discarded
        // working copy.
        setVisible(false);
    }

    /**
     * panelIdx still holds the previous step here, so the check fires only when leaving step 0,
     * and the later panels are reloaded before they are shown.
     */
    private void showPanel(int idx) {
        // if provider was changed, we need to reload attributes
        if (panelIdx == 0 && dataSettings.provider != originalProvider) {
            originalProvider = dataSettings.provider;
            filterPanel.reloadAttributes();
            valuePanel.loadAttributes();
        }
        // Updating panelIdx only after the check is what lets the check see the previous step.
        panelIdx = idx;
        cl_panel.show(wizardPanel, PANELS[idx]);
        btnBack.setEnabled(idx > 0);
        // Example: idx 2 gives 2 + 1 == 3, so the last step shows OK, while steps 0 and 1 show
        // Next.
        btnNext.setText(idx+1 == PANELS.length ? OK : NEXT);
    }
}
