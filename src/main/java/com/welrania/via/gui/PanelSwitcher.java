/*
 * Lays out a row of icon buttons above a horizontal separator and a card area that fills the
 * remaining space. Each addPanel call puts a button in the next grid column and registers the
 * panel as a card under the same name. A button press, or a direct switchToPanel call, shows that
 * card, selects only the matching buttons and sends each listener an ActionEvent whose source is
 * the button and whose command is the name. Listeners sit in a copy-on-write list, so one can be
 * added or removed while a notification loop runs.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.JIconButton;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class PanelSwitcher extends JPanel {
    private static final long serialVersionUID = 1L;

    private final ArrayList<JIconButton> buttons;
    private final JPanel cardsPanel = new JPanel();
    private final CardLayout panels = new CardLayout(0, 0);

    private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();

    public PanelSwitcher(int nOfPanels) {
        super();
        setLayout(new GridBagLayout());
        setMinimumSize(new Dimension(200, 200));

        buttons = new ArrayList<JIconButton>(nOfPanels);

        cardsPanel.setLayout(panels);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        // The separator and the card area span nOfPanels columns; buttons added beyond that count
        // land in columns outside this span.
        c.gridwidth = nOfPanels;
        c.weightx = 1.0;
        add(new JSeparator(JSeparator.HORIZONTAL), c);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = nOfPanels;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        add(cardsPanel, c);
    }

    public void addPanel(JPanel panel, Icon icon, String name, String tooltip) {
        // The size is read before the button is added, so the first button goes to column 0, the
        // second to column 1, and so on.
        int pos = buttons.size();
        JIconButton button = new JIconButton(icon);
        button.setUI(ToolbarButtonUI.INSTANCE);
        button.setRolloverEnabled(true);
        button.setActionCommand(name);
        if (tooltip != null)
            button.setToolTipText(tooltip);

        buttons.add(button);
        button.addActionListener(e -> switchToPanel(name));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = pos;
        c.gridy = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(button, c);

        // The card key and the button's action command are the same string; switchToPanel uses it
        // both to show the card and to find which buttons to select.
        cardsPanel.add(panel, name);
    }

    public void switchToPanel(String name) {
        // With an unknown name, CardLayout keeps the current card, every button is deselected and
        // no listener is called.
        panels.show(cardsPanel, name);
        for (JIconButton button : buttons) {
            // Two panels added under one name both get selected, and listeners are informed once
            // for each of them.
            if (name.equals(button.getActionCommand())) {
                button.setSelected(true);
                informListeners(button, name);
            } else
                button.setSelected(false);
        }

    }

    public void addActionListener(ActionListener actionListener) {
        actionListeners.add(actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        actionListeners.remove(actionListener);
    }

    private void informListeners(JIconButton button, String actionCommand) {
        // One event object is built per matching button and handed to every listener in turn.
        ActionEvent event = new ActionEvent(button, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener al : actionListeners) {
            al.actionPerformed(event);
        }
    }

}
