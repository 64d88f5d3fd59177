/*
 * Builds the "General" preferences page, where changes to theme, font, font size, screenshot
 * directory, favourite coordinate reference systems and the quit-confirmation flag go to the
 * shared Preferences object as soon as each control fires. The constructor wires each control's
 * listener directly to a Preferences setter and lays the sections out with nested GroupLayouts. It
 * then starts a background thread that fills the screenshot field, the CRS list and the font list,
 * queuing each change onto the Swing event thread with invokeLater. The owning dialog calls
 * update() before showing the page so the screenshot path and quit checkbox match the stored
 * values.
 */
package com.welrania.via.app.preferences;

import com.welrania.via.Via;
import com.welrania.via.app.preferences.Preferences.KnownCrs;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.utils.FontUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeneralPreferencesPanel extends JPanel implements PreferencePanel {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(GeneralPreferencesPanel.class);

    private final Preferences prefs;

    /**
     * Filled on the background thread by FontUtils.supportedFonts() and then read by a lambda
     * queued on the event thread; it stays null until that loading finishes.
     */
    private String[] fontNames = null;
    private JComboBox<String> themeChooser;
    private JComboBox<String> fontCombo;
    private JComboBox<String> fontsizeCombo;
    private JTextField screenshotDirTextField;
    /**
     * Raw model holding KnownCrs objects; the tooltip, edit and remove code cast elements back to
     * KnownCrs, so any other element type would fail there with a ClassCastException.
     */
    private DefaultListModel crsListModel;
    private JList crsList = null;
    /**
     * Its selected state is set only in update(), never in the constructor.
     */
    private final JCheckBox chckbxConfirmQuit;
    private final JButton btnResetDialogPositions;


    public GeneralPreferencesPanel(final Preferences prefs, Via via, Frame owner) {

        this.prefs = prefs;

        // Sizes offered as strings; the combo is editable, so any typed text also reaches the
        // parser in the listener below.
        String[] fontsizes = { "9", "10", "11", "12", "14", "16", "18", "21", "24", "30", "36" };

        JPanel fontPanel = new JPanel();
        fontPanel.setBorder(new TitledBorder("Font"));

        fontCombo = new JComboBox<>();
        fontCombo.setMaximumRowCount(24);
        fontCombo.setSelectedItem(this.prefs.getFontname());
        // Fires on every selection change, including the items added and the selection made after
        // the background font loading, so the stored font name follows the combo.
        fontCombo.addActionListener(e -> this.prefs.setFontname((String) fontCombo.getSelectedItem()));

        fontsizeCombo = new JComboBox<>(fontsizes);
        fontsizeCombo.setMaximumRowCount(fontsizes.length);
        fontsizeCombo.setEditable(true);
        // The stored size is shown as text; a size not in the list, such as 13, can still be shown
        // because the combo is made editable above.
        fontsizeCombo.setSelectedItem(Integer.toString(this.prefs.getFontsize()));
        fontsizeCombo.addActionListener(e -> {
            try {
                // A non-numeric entry such as "12pt" throws here; the warning is logged and the
                // previously stored size is kept.
                this.prefs.setFontsize(Integer.parseInt((String) fontsizeCombo.getSelectedItem()));
            } catch (NumberFormatException e1){
                log.warn("Cannot parse font size.", e1);
            }
        });

        JPanel themePanel = new JPanel();
        themePanel.setBorder(new TitledBorder(null, "Theme", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        themeChooser = new JComboBox<>(new String[]{
            "System",
            "Light",
            "Dark"
        });
        // If the stored theme is not one of the three names, the combo keeps its first item,
        // "System", selected, and nothing is written until the user picks one.
        themeChooser.setSelectedItem(prefs.getTheme());
        // The chosen theme is only stored here; the label added below tells the user that a
        // restart is required.
        themeChooser.addActionListener(e -> {
            String theme = (String) themeChooser.getSelectedItem();
            prefs.setTheme(theme);
        });

        //  Screenshot Directory

        JPanel screenshotPanel = new JPanel();
        screenshotPanel.setBorder(
                new TitledBorder(null, "Screenshot-Directory", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        screenshotDirTextField = new JTextField();
        screenshotDirTextField.setEditable(false);
        screenshotDirTextField.setColumns(25);

        JButton btnChoose = new JButton("Choose");
        // The directory is stored under the "screenshots" recent-path key and then read back, so
        // the field shows the value exactly as Preferences returns it; a null result from the
        // chooser changes nothing.
        btnChoose.addActionListener(e -> {
            ViaFileChooser fileChooser = new ViaFileChooser();
            File f = fileChooser.selectDirectory();
            if(f != null) {
                prefs.setRecentPath("screenshots", f.getAbsolutePath());
                screenshotDirTextField.setText(prefs.getRecentPath("screenshots"));
            }
        });

        //  Favourite CRS

        crsListModel = new DefaultListModel();

        JPanel crsPanel = new JPanel();
        crsPanel.setBorder(new TitledBorder(null, "Favorite Coordinate Reference Systems", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));

        JScrollPane crsScrollPane = new JScrollPane();

        // Shows each entry's description as its tooltip; locationToIndex gives the nearest cell,
        // or -1 for an empty list, and only -1 falls back to the default tooltip.
        crsList = new JList(crsListModel) {
            private static final long serialVersionUID = 1L;
            @Override
            public String getToolTipText(MouseEvent event) {
                int index = locationToIndex(event.getPoint());
                if (index >= 0) {
                    KnownCrs crs = (KnownCrs) getModel().getElementAt(index);
                    return crs.getDescription();
                }
                return super.getToolTipText(event);
            }
        };
        crsScrollPane.setViewportView(crsList);

        JButton btnAdd = new JButton("Add\u2026");
        btnAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the CRS selector with no starting value; a null result adds nothing,
                // otherwise the object returned by addCrsToKnown, not the selector's own object,
                // goes into the list, so the list shows what Preferences registered.
                KnownCrs crs = new SelectCrs().getCRS(null, null);
                if (crs != null) {
                    crsListModel.addElement(prefs.addCrsToKnown(crs.getName(), crs.getDescription()));
                }
            }
        });

        JButton btnEditButton = new JButton("Edit\u2026");
        btnEditButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedCrs();
            }
        });

        // A double click takes the same path as the Edit button; with nothing selected it does
        // nothing.
        crsList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editSelectedCrs();
                }
            }
        });

        JButton btnRemove = new JButton("Remove");
        btnRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] idxs = crsList.getSelectedIndices();
                // Walks the selected indices from highest to lowest so each removal leaves the
                // lower indices valid; with indices 1 and 3, removing 1 first would shift the old
                // entry 3 to index 2 and the wrong entry would go. Each element is fetched before
                // removal to get the name passed to removeCrsFromKnown.
                for (int i = idxs.length-1; i >= 0; i--) {
                    KnownCrs crs = (KnownCrs)crsListModel.get(idxs[i]);
                    crsListModel.remove(idxs[i]);
                    prefs.removeCrsFromKnown(crs.getName());
                }
            }
        });

        //  Confirm exit
        chckbxConfirmQuit = new JCheckBox("Confirm Application Exit");
        chckbxConfirmQuit.addActionListener(e -> prefs.setAskBeforeQuit(chckbxConfirmQuit.isSelected()));

        // Its action listener is attached later, inside the background thread.
        btnResetDialogPositions = new JButton("Reset Dialogs\u2026");


        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                        .addComponent(crsPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                                        .addComponent(themePanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                                        .addComponent(fontPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                                        .addComponent(screenshotPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(chckbxConfirmQuit, Alignment.LEADING)
                                        .addComponent(btnResetDialogPositions, Alignment.LEADING))
                                .addContainerGap())
        );
        // Only crsPanel can grow vertically, so extra page height goes to the CRS list while the
        // other sections keep their preferred height.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(themePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(fontPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(screenshotPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(crsPanel, GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(chckbxConfirmQuit)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(btnResetDialogPositions)
                                .addContainerGap())
        );

        JLabel restartLabel = new JLabel("Changing the theme requires a restart.");
        // Uses the tooltip font so the restart hint appears as a small note under the theme
        // chooser.
        restartLabel.setFont(UIManager.getFont("ToolTip.font"));
        GroupLayout themePanelLayout = new GroupLayout(themePanel);
        themePanelLayout.setHorizontalGroup(
                themePanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(themePanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(themePanelLayout.createParallelGroup()
                                        .addComponent(themeChooser, 0, 381, Short.MAX_VALUE)
                                        .addComponent(restartLabel, 0, 381, Short.MAX_VALUE)
                                )
                                .addContainerGap())
        );
        themePanelLayout.setVerticalGroup(
                themePanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(themePanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(themeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(restartLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );
        themePanel.setLayout(themePanelLayout);

        GroupLayout fontPanelLayout = new GroupLayout(fontPanel);
        fontPanelLayout.setHorizontalGroup(
                fontPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(fontPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(fontCombo, 0, 381, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(fontsizeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );
        fontPanelLayout.setVerticalGroup(
                fontPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(fontPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(fontPanelLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(fontCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(fontsizeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );
        fontPanel.setLayout(fontPanelLayout);

        GroupLayout crsPanelLayout = new GroupLayout(crsPanel);
        crsPanelLayout.setHorizontalGroup(
                crsPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(crsPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(crsScrollPane, GroupLayout.DEFAULT_SIZE, 315, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(crsPanelLayout.createParallelGroup(Alignment.TRAILING, false)
                                        .addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, 93, Short.MAX_VALUE)
                                        .addComponent(btnEditButton, GroupLayout.PREFERRED_SIZE, 93, Short.MAX_VALUE)
                                        .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, 93, Short.MAX_VALUE))
                                .addContainerGap())
        );
        crsPanelLayout.setVerticalGroup(
                crsPanelLayout.createParallelGroup(Alignment.TRAILING)
                        .addGroup(crsPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(crsPanelLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(crsScrollPane, GroupLayout.DEFAULT_SIZE, 99, Short.MAX_VALUE)
                                        .addGroup(crsPanelLayout.createSequentialGroup()
                                                .addComponent(btnAdd)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(btnEditButton)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(btnRemove)))
                                .addContainerGap())
        );
        crsPanel.setLayout(crsPanelLayout);

        GroupLayout screenshotPanelLayout = new GroupLayout(screenshotPanel);
        screenshotPanelLayout.setHorizontalGroup(
                screenshotPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(screenshotPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(screenshotDirTextField, GroupLayout.DEFAULT_SIZE, 317, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(btnChoose)
                                .addContainerGap())
        );
        screenshotPanelLayout.setVerticalGroup(
                screenshotPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(screenshotPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(screenshotPanelLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(screenshotDirTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnChoose))
                                .addContainerGap())
        );
        screenshotPanel.setLayout(screenshotPanelLayout);
        setLayout(groupLayout);

        // Load stored values and the font list in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                btnResetDialogPositions.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // showOptionDialog returns the index of the chosen option, so 1 means
                        // "Reset"; "Cancel" (0) or closing the dialog (-1) leaves the stored
                        // window states untouched.
                        int i = JOptionPane.showOptionDialog(null,
                                "Do you want to reset all dialogs to their default size and position?", "Reset Dialogs",
                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                                new String[] { "Cancel", "Reset" }, "Reset");
                        if (i == 1) {
                            WindowPosition.setAllWindowStates("");
                        }
                    }
                });
                // Swing models and components are changed only on the event thread, so the stored
                // path and CRS list are applied through invokeLater; clearing first means the list
                // holds exactly the stored entries.
                SwingUtilities.invokeLater(() -> {
                    screenshotDirTextField.setText(prefs.getRecentPath("screenshots"));
                    crsListModel.clear();
                    for (KnownCrs c : prefs.getAllKnownCrs()) {
                        crsListModel.addElement(c);
                    }
                });
                // The preferred name is read before any font is added, because adding the first
                // item to the empty combo selects it and fires the listener above, which would
                // store that first font name over the user's choice.
                String preferredFontname = prefs.getFontname();
                // The font scan runs here, off the event thread, so the page can appear before the
                // list is complete.
                fontNames = FontUtils.supportedFonts();
                // Items are queued before the selection below; invokeLater runs tasks in the order
                // they were queued, so the fonts already exist when the selection is made.
                SwingUtilities.invokeLater(() -> {
                    for (String fontname : fontNames) {
                        fontCombo.addItem(fontname);
                    }
                });
                // Falls back to the default font name when no match is found; if that is also
                // null, the selection step does nothing and the combo keeps the first font it
                // selected while loading.
                String fontname = FontUtils.getBestFontMatch(preferredFontname);
                if (fontname == null) {
                    fontname = FontUtils.getDefaultFontName();
                }
                final String selectedFont = fontname;
                SwingUtilities.invokeLater(() -> {
                    if (selectedFont != null) {
                        // Stores the resolved name, which may differ from the preferred one, and
                        // then selects it; the combo listener also fires and stores the same name.
                        prefs.setFontname(selectedFont);
                        fontCombo.setSelectedItem(selectedFont);
                    }
                });
            }
        }).start();
    }


    /**
     * Edits the selected entry in place: the selector starts from the current value, and on a
     * non-null result the name and description are copied into the existing KnownCrs. Because the
     * list model sees no add or remove, repaint() is needed to redraw the changed text, and
     * fireKnownCrsChanged() informs Preferences listeners. Nothing happens when no entry is
     * selected or the selector returns null.
     */
    private void editSelectedCrs() {
        int idx = crsList.getSelectedIndex();
        if (idx >= 0) {
            KnownCrs startCrs = (KnownCrs)crsListModel.getElementAt(idx);
            KnownCrs crs = new SelectCrs().getCRS(startCrs, null);
            if (crs != null) {
                startCrs.setName(crs.getName());
                startCrs.setDescription(crs.getDescription());
                crsList.repaint();
                prefs.fireKnownCrsChanged();
            }
        }
    }



    @Override
    public String getPreferenceName() {
        // This string is both the tab label and the card key in PreferencesDialog, which opens on
        // the "General" tab by this name.
        return "General";
    }

    @Override
    public Icon getPreferenceIcon() {
        // No icon; PreferencesDialog shows text-only tab buttons in any case.
        return null;
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public void update() {
        // Called by PreferencesDialog.show before the window appears, re-reading only these two
        // values; the theme, font and CRS list are not refreshed here.
        screenshotDirTextField.setText(prefs.getRecentPath("screenshots"));
        chckbxConfirmQuit.setSelected(prefs.isAskBeforeQuit());
    }
}
