/*
 * Shows a settings button stacked above an info text and a row holding a busy indicator and a
 * progress label. The indicator and both labels are package-visible rather than private, so other
 * code in this package can update them. Pressing the button opens an ImportDialog centered on this
 * panel's window. The dialog's result then decides whether the dataset gets new settings and is
 * reloaded.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXLabel;

class SettingsPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final JButton btnSettings = new JButton("Settings\u2026 / Reload");
    /**
     * A fixed 16x16 spinner, kept hidden until it is shown elsewhere.
     */
    final JXBusyLabel busyLabel = new JXBusyLabel(new Dimension(16, 16));
    /**
     * Line wrapping lets long info text flow onto several lines instead of widening the panel; the
     * tooltip font keeps it small.
     */
    final JXLabel lblInfo = new JXLabel("");
    JLabel lblProgress;
    
    public SettingsPanel(final XyDataset dataset, final ViaModel model)
    {
        lblInfo.setLineWrap(true);
        lblInfo.setFont(UIManager.getFont("ToolTip.font"));
        lblProgress = new JLabel("");
        
        final GroupLayout groupLayout = new GroupLayout(this);
        // Horizontally, a single leading-aligned column of button, info label and the indicator
        // row; the busy label is held at its preferred width.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(groupLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(btnSettings)
                                .addComponent(lblInfo)
                                .addGroup(groupLayout.createSequentialGroup()
                                    .addComponent(busyLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(lblProgress)
                                    )
                                ).addContainerGap()
                            )
            );
        // Vertically, the same three parts are stacked with related gaps, and the indicator and
        // progress label share one row.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(groupLayout.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(btnSettings)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(lblInfo)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(busyLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(lblProgress)
                            )
                            .addContainerGap()
                            )
           );
        setLayout(groupLayout);
        
        // initially hide busy indicator
        busyLabel.setVisible(false);
        
        btnSettings.addActionListener((e) -> {
            // show import dialog
            final ImportDialog d = new ImportDialog(model);
            // Centering uses this panel's window ancestor, so the dialog opens over the plotter
            // window rather than the screen center.
            SwingUtils.centerFrameOnParent(d, SwingUtilities.getWindowAncestor(this));
            // A null result leaves the current settings untouched and skips the reload.
            final ImportDialog.ImportSettings settings = d.show(dataset);
            if(settings != null)
            {
                // The settings are assigned before load() is called, so the reload runs with the
                // field already updated.
                dataset.settings = settings;
                dataset.load();
            }
        });
    }

}
