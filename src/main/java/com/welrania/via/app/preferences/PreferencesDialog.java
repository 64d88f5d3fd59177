/*
 * Hosts every registered preference page in one window, with a row of toggle buttons that switch a
 * CardLayout between them. Pages are found as PreferencePanel objects in the model's registry when
 * the dialog is built, and pages added later arrive through registryChanged; both paths go through
 * registerPanel, which keys the card, the button and the button map by the page's name. show()
 * calls update() on every page before making the window visible.
 */
package com.welrania.via.app.preferences;

import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class PreferencesDialog implements RegistryListener {
    private final JFrame dialog;
    private final ViaModel model;
    private final JToolBar tabBar;
    private final JPanel placeholderPanel;
    private final CardLayout switcher;
    /**
     * Maps each page name to its tab button so that showTab can mark exactly one button as
     * selected.
     */
    private Map<String,JToggleButton> buttons = new HashMap<>();

    public PreferencesDialog(Preferences prefs, ViaModel model, Frame owner) {
        this.model = model;
        this.dialog = new JFrame("Preferences");

        // Layout
        this.tabBar = new JToolBar(SwingConstants.HORIZONTAL);
        this.tabBar.setFloatable(false);

        this.placeholderPanel = new JPanel();
        this.switcher = new CardLayout();
        this.placeholderPanel.setLayout(switcher);

        this.dialog.add(tabBar, BorderLayout.NORTH);
        this.dialog.add(placeholderPanel, BorderLayout.CENTER);

        // Customize size and behavior on close
        dialog.setSize(500, 400);
        dialog.setLocationRelativeTo(null);
        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // Customize title icon
        dialog.setIconImages(ViaResource.getWindowIcons());
        dialog.pack();

        // Preferences menu
        int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu("File");

        JMenuItem closeMI = new JMenuItem("Close");
        fileMenu.add(closeMI);
        closeMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, MENU_MASK));
        closeMI.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides rather than disposes, so the same frame and its pages are reused by the
                // next show().
                dialog.setVisible(false);
            }
        });
        menuBar.add(fileMenu);
        dialog.setJMenuBar(menuBar);

        dialog.setMinimumSize(new Dimension(450, 350));

        // Listen for panel installation
        Collection<? extends PreferencePanel> panels = model.registry().findAll(PreferencePanel.class);
        model.registry().addRegistryListener(this, PreferencePanel.class);

        for (PreferencePanel pp : panels) {
            registerPanel(pp.getPreferenceName(), pp.getPreferenceIcon(), pp.getPanel());
        }
        // Opens on the page named "General"; CardLayout ignores a name with no card, and in that
        // case every button is deselected.
        showTab("General");
    }

    public void show(String panel) {
        Collection<? extends PreferencePanel> panels = model.registry().findAll(PreferencePanel.class);

        for (PreferencePanel pp : panels) {
            pp.update();
        }

        dialog.setVisible(true);
        // A null name keeps whichever tab was showing last.
        if (panel != null) {
            showTab(panel);
        }
    }

    private void showTab(String name) {
        switcher.show(placeholderPanel, name);
        AbstractButton button = buttons.get(name);
        for (JToggleButton btn : buttons.values()) {
            btn.setSelected(btn == button);
        }
    }

    /**
     * The name serves at once as the card key, the button label and the map key; pack() resizes
     * the window for each new page, and the icon is not used.
     */
    private void registerPanel(final String name, Icon icon, JPanel panel) {
        placeholderPanel.add(panel, name);
        JToggleButton toggleButton = new JToggleButton(name);
        buttons.put(name, toggleButton);
        tabBar.add(toggleButton);
        toggleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showTab(name);
            }
        });
        dialog.pack();
    }

    public void registryChanged(RegistryChangeEvent event) {
        // Only additions are handled; other registry events leave the dialog as it is.
        if (event.objectsAreAdded()) {
            for (Object o : event.getChangedObjects()) {
                PreferencePanel pp = (PreferencePanel)o;
                registerPanel(pp.getPreferenceName(), pp.getPreferenceIcon(), pp.getPanel());
            }
        }
    }
}
