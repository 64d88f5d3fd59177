/*
 * Builds the "Updates" preferences page: a checkbox that writes the auto-check setting to
 * Preferences, a label showing when the last check happened, and a button that checks for updates
 * on demand. The button starts a thread named "checkUpdates" that calls Via.checkForUpdates and
 * then hands control back to the Swing event thread, which refreshes the status label and shows
 * one of three dialogs. The preference host calls update() to copy the stored values into the
 * controls; the constructor itself only fills in the status label.
 */
package com.welrania.via.app.preferences;

import com.welrania.via.Via;
import com.welrania.via.Via.CheckUpdateResult;
import com.welrania.via.ViaRevision;
import com.welrania.via.gui.NewVersionDialog;

import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class UpdatePreferencesPanel extends JPanel implements PreferencePanel
{

    private static final long serialVersionUID = 1L;

    private final Preferences prefs;

    private final JCheckBox chckbxAutomaticallyCheckFor;
    private final JLabel lblStatus;
    private final JButton btnCheckNow;

    public UpdatePreferencesPanel(final Preferences prefs, final Via via)
    {
        this.prefs = prefs;

        chckbxAutomaticallyCheckFor = new JCheckBox("Automatically check for Updates");

        lblStatus = new JLabel("Status");
        lblStatus.setFont(UIManager.getFont("ToolTip.font"));

        btnCheckNow = new JButton("Check Now");
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(chckbxAutomaticallyCheckFor)
                        .addGroup(groupLayout.createSequentialGroup().addGap(29).addComponent(lblStatus, GroupLayout.DEFAULT_SIZE,
                                409, Short.MAX_VALUE))
                        .addComponent(btnCheckNow))
                .addContainerGap()));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
                .addContainerGap().addComponent(chckbxAutomaticallyCheckFor).addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblStatus).addPreferredGap(ComponentPlacement.RELATED).addComponent(btnCheckNow).addContainerGap(10, Short.MAX_VALUE)));
        setLayout(groupLayout);

        // Listeners are attached after the layout is set, and the checkbox is not initialized
        // here; it gets its value only when update() is called.
        setupComponents(via);
    }

    private void setupComponents(final Via via)
    {
        updateStatus();

        // Each click writes to Preferences right away, so there is no separate apply step for this
        // setting.
        chckbxAutomaticallyCheckFor.addActionListener(e ->
        {
            prefs.setCheckForUpdates(chckbxAutomaticallyCheckFor.isSelected());
        });

        btnCheckNow.addActionListener(e ->
        {

            // The update check runs on its own thread so that a slow network call does not freeze
            // the UI; the status label and the dialogs below are handed back to the Swing event
            // thread.
            new Thread(() ->
            {
                final CheckUpdateResult result = via.checkForUpdates();
                SwingUtilities.invokeLater(() ->
                {
                // The status is read again from Preferences after the check, so whatever
                // last-check time is stored at that point is shown.
                updateStatus();

                // isOutdated is tested before hadError, so an outdated result opens the
                // new-version dialog even if hadError is also set; only a result with neither flag
                // counts as up to date.
                if (result.isOutdated)
                {
                    new NewVersionDialog(ViaRevision.VERSION, result.latestVersion, result.latestBuildId, result.latestDownloadUrl,
                            prefs).setVisible(true);

                }
                else if (result.hadError)
                {
                    JOptionPane.showMessageDialog(null, "An error occurred while checking for updates.", "Updates",
                            JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    JOptionPane.showMessageDialog(null, "You are using the latest version of Via!", "No Updates available",
                            JOptionPane.INFORMATION_MESSAGE);
                }
                });
            }, "checkUpdates").start();
        });
    }

    private void updateStatus()
    {
        long lastChecked = prefs.getLastCheckedForUpdates();
        // A stored value of 100 or less, for example the 0 of a setting that was never written, is
        // shown as "Never" and not as a date at the start of the epoch.
        if (lastChecked <= 100L)
        {
            lblStatus.setText("Last time checked: Never");
        }
        else
        {
            // Date treats the value as milliseconds since the epoch, and toString formats it in
            // the JVM's default time zone.
            String dateInfo = new Date(lastChecked).toString();
            lblStatus.setText("Last time checked: " + dateInfo);
        }
    }

    @Override
    public String getPreferenceName()
    {
        return "Updates";
    }

    @Override
    public Icon getPreferenceIcon()
    {
        // Returns no icon; the page is identified only by its name.
        return null;
    }

    @Override
    public JPanel getPanel()
    {
        return this;
    }

    @Override
    public void update()
    {
        // Syncs both controls from Preferences, so changes made elsewhere show up when the page is
        // shown again.
        chckbxAutomaticallyCheckFor.setSelected(prefs.isCheckForUpdates());
        updateStatus();
    }

}
