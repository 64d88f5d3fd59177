/*
 * Swing dialog that lets the user pick a named group from a combo box, with a card panel showing
 * that group's properties panel. The combo box ends with a separator and a Manage entry, and user
 * groups sit in front of them, which is why several loops stop at item count minus two. The inner
 * GroupsManager adds, removes and reorders groups, keeping the combo box, card panel, panel map
 * and ManageGroupsPanel in step. OK and Apply pass the user groups in combo-box order to the
 * GroupApplyHandler; OK and Cancel then dispose every properties panel.
 */
package com.welrania.via.gui.setupdialog;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.combobox.SeparatorComboBox;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.WindowPosition;

import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class GroupSetupDialog extends EscapeDialog {

    /**
     * Special last entry of the chooser; its uuid doubles as the card name of the manage panel, so
     * a real group must not use the same uuid.
     */
    private static final Group MANAGE_GROUP = new Group("@__MANAGE__@", "Manage Groups…");

    private static final long serialVersionUID = 1L;

    private CardLayout groupCards = new CardLayout();
    private final JPanel groupPanels = new JPanel(groupCards);

    private GroupPropertiesFactory propertiesFactory = null;
    private final String windowIdentifier;

    private JPanel buttonPane;
    private boolean ok = false;

    /**
     * Holds the properties panel of every group added, keyed by Group, whose equality depends on
     * uuid alone; LinkedHashMap keeps insertion order.
     */
    private Map<Group, PropertiesPanel> propertiesPanelsPerGroup = new LinkedHashMap<Group, PropertiesPanel>();
    private final JButton applyButton;
    private SeparatorComboBox<Group> groupChooser;

    private final GroupsManager groupsManager = new GroupsManager();

    private final ManageGroupsPanel managePanel;

    private GroupApplyHandler applyHandler = null;

    /**
     * Create the dialog.
     */
    public GroupSetupDialog(GroupDefinitionPanelProvider groupPanelProvider, String title, boolean hasApplyButton, String windowIdentifier) {

        this.windowIdentifier = windowIdentifier;

        setTitle(title);
        setBounds(100, 100, 650, 400);

        buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));

        applyButton = new JButton("Apply");
        applyButton.setActionCommand("Apply");
        // The button and its listener exist either way; the flag only decides whether the button
        // is placed in the button row.
        if (hasApplyButton) {
            buttonPane.add(applyButton);
        }

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("Cancel");
        buttonPane.add(cancelButton);
        setCancelButton(cancelButton);

        JButton okButton = new JButton("OK");
        okButton.setActionCommand("OK");
        buttonPane.add(okButton);
        setOkButton(okButton);


        JLabel lblGroup = new JLabel("Group:");

        // Starts as [separator, Manage]; user groups are later inserted in front of the separator.
        groupChooser = new SeparatorComboBox<>();
        groupChooser.addSeparator();
        groupChooser.addItem(MANAGE_GROUP);

        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(buttonPane, GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(lblGroup)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(groupChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(542, Short.MAX_VALUE))
                .addComponent(groupPanels, GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(lblGroup)
                        .addComponent(groupChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(groupPanels, GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(buttonPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        getContentPane().setLayout(groupLayout);

        // Built after the chooser and layout exist, and given the GroupsManager so its actions go
        // through the same add, remove and reorder paths as the dialog.
        managePanel = new ManageGroupsPanel(groupPanelProvider, groupsManager);

        setIconImages(ViaResource.getWindowIcons());

        setupComponents();

    }

    private void setupComponents() {
        // The manage panel is the first card added, so CardLayout shows it until another card is
        // chosen.
        groupPanels.add(managePanel, MANAGE_GROUP.uuid);
        groupChooser.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JComboBox<Group> chooser = groupChooser;
                int size = chooser.getItemCount();
                int index = chooser.getSelectedIndex();
                // The last item is MANAGE_GROUP, so index size - 1 maps to the manage card; any
                // other index uses the selected group's uuid as the card name.
                if (index == size - 1) {
                    // switch to manage
                    switchGroup(MANAGE_GROUP);
                } else {
                    // switch to the selected group
                    switchGroup((Group) groupChooser.getSelectedItem());
                }
            }
        });

        applyButton.addActionListener(e -> doApply());

    }

    private void switchGroup(Group group) {
        groupCards.show(groupPanels, group.uuid);
    }

    public JPanel getGroupDefinitionPanel(Group group) {
        return managePanel.getGroupDefinitionPanel(group);
    }

    public void handleCancel() {
        ok = false;
        setVisible(false);
        destroy();
    }

    /**
     * The window state is saved before hiding, and doApply runs before destroy, so the handler
     * still receives panels that have not been disposed.
     */
    public void handleOk() {
        ok = true;
        WindowPosition.saveWindowState(windowIdentifier, this);
        setVisible(false);
        doApply();
        destroy();
    }

    /**
     * Called from both handleOk and handleCancel; it only disposes the properties panels, while
     * the dialog itself is merely hidden.
     */
    private void destroy() {
        for (PropertiesPanel pp : propertiesPanelsPerGroup.values()) {
            pp.dispose();
        }
    }

    public void showDialog() {
        pack();
        // Loaded after pack so a saved position and size replace the packed bounds.
        WindowPosition.loadWindowState(windowIdentifier, this);
        setVisible(true);
    }

    public void setPropertiesFactory(GroupPropertiesFactory factory) {
        this.propertiesFactory = factory;
    }

    public void addGroup(Group group) {
        groupsManager.addGroup(group);

    }

    public void setApplyHandler(GroupApplyHandler groupApplyHandler) {
        applyHandler = groupApplyHandler;
    }

    /**
     * Does nothing without a handler, so Apply and OK only collect groups once one has been set.
     */
    private void doApply() {
        if (applyHandler == null) {
            return;
        }
        // Ends any editing in the manage panel before the groups are read from the chooser.
        managePanel.stopEditing();

        // prepare args in correct order
        Map<Group, PropertiesPanel> orderedMap = new LinkedHashMap<>();
        // With groups A and B the chooser holds [A, B, separator, Manage], so the count is 4 and
        // the loop below visits indices 0 and 1 only.
        int groupCount = groupChooser.getItemCount();

        // only take user defined groups, not the special ones
        for (int i = 0; i < groupCount - 2; i++) {
            Group group = groupChooser.getItemAt(i);
            // A group with no panel in the map is passed on with a null value.
            orderedMap.put(group, propertiesPanelsPerGroup.get(group));
        }

        applyHandler.doApply(orderedMap);
    }

    /**
     * Identity lies in uuid alone: equals and hashCode ignore name, so a renamed group still
     * matches its map key and chooser entry, while toString returns the name for display.
     */
    public static final class Group {
        public final String uuid;
        public String name;

        public Group(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Group group = (Group)o;
            return uuid.equals(group.uuid);

        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }
    }

    class GroupsManager {
        public void addGroup(Group group) {
            // Inserts just in front of the separator: with [A, separator, Manage] the count is 3,
            // so a new group lands at index 1.
            groupChooser.insertItemAt(group, groupChooser.getItemCount() - 2);
            // Throws NullPointerException if setPropertiesFactory has not been called before the
            // first group is added.
            PropertiesPanel panel = propertiesFactory.getPropertiesPanel(
                group);
            groupPanels.add(panel, group.uuid);
            propertiesPanelsPerGroup.put(group, panel);
            // A count of 3 means this is the first user group, so it is selected instead of
            // leaving the chooser on a special entry.
            if (groupChooser.getItemCount() == 3) {
                groupChooser.setSelectedIndex(0);
            }

            managePanel.addGroup(group);

        }

        /**
         * The panel leaves the card layout but its entry stays in propertiesPanelsPerGroup, so
         * destroy still disposes it.
         */
        void removeGroup(Group group) {
            groupChooser.removeItem(group);
            PropertiesPanel panel = propertiesPanelsPerGroup.get(group);
            if (panel != null) {
                groupPanels.remove(panel);
            }
            managePanel.removeGroup(group);
        }

        /**
         * Rebuilds only the user part of the chooser: removing index 0 itemCount - 2 times turns
         * [A, B, separator, Manage] into [separator, Manage], then newOrder is inserted from index
         * 0. Cards and the panel map are untouched, since they are keyed by uuid, not position.
         */
        void reorderGroups(List<Group> newOrder) {
            int itemCount = groupChooser.getItemCount();
            // remove all
            for (int i = 0; i < itemCount - 2; i++) {
                groupChooser.removeItemAt(0);
            }
            // now add all in correct order
            for (int i = 0; i < newOrder.size(); i++) {
                Group group = newOrder.get(i);
                groupChooser.insertItemAt(group, i);
            }
        }

        /**
         * Returns the user groups in chooser order, leaving out the separator and Manage entries
         * at the end.
         */
        List<Group> getGroups() {
            List<Group> groups = new ArrayList<>();
            int itemCount = groupChooser.getItemCount();
            for (int i = 0; i < itemCount - 2; i++) { // ignore special
                Group group = groupChooser.getItemAt(i);
                groups.add(group);
            }
            return groups;
        }
    }
}
