/*
 * Keeps a list of groups in step with a card panel that holds one definition panel per group, each
 * card named by the group's uuid, and with a name field that edits the selected group. Each
 * selection change runs showSelectedGroup, which first saves any pending name through stopEditing
 * and then points editedGroup, the field and the visible card at the new selection. The add and
 * remove buttons do not touch the list model themselves; the model and the cards change in
 * addGroup and removeGroup. Up and Down reorder the list here and then pass the whole new order to
 * the manager.
 */
package com.welrania.via.gui.setupdialog;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The "Manage Groups" card of a {@link GroupSetupDialog}: lists the groups, lets the user add,
 * remove, rename and reorder them, and shows the definition panel of the selected group (from the
 * {@link GroupDefinitionPanelProvider}). Adding and removing go through the dialog's
 * GroupsManager, which calls {@link #addGroup} and {@link #removeGroup} back.
 */
public class ManageGroupsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Group cards are named by uuid in the same CardLayout, so this name must differ from every
	 * group's uuid.
	 */
	private static final String NO_GROUP_CARD = "@__NONE__@";

	private final GroupDefinitionPanelProvider panelProvider;
	private final GroupSetupDialog.GroupsManager groupsManager;

	private final DefaultListModel<GroupSetupDialog.Group> groups = new DefaultListModel<>();
	private final JList<GroupSetupDialog.Group> groupList = new JList<>(groups);
	/**
	 * Lets removeGroup find the card to take out; its keys are Group objects, so lookups depend on
	 * Group's equals and hashCode.
	 */
	private final Map<GroupSetupDialog.Group, JPanel> definitionPanels = new HashMap<>();
	private final CardLayout cards = new CardLayout();
	private final JPanel definitionCards = new JPanel(cards);
	private final JTextField txtName = new JTextField(15);
	/** The group whose name the text field shows, to which an edit is written back. */
	private GroupSetupDialog.Group editedGroup = null;

	ManageGroupsPanel(GroupDefinitionPanelProvider panelProvider, GroupSetupDialog.GroupsManager groupsManager) {
		super(new BorderLayout(5, 5));
		this.panelProvider = panelProvider;
		this.groupsManager = groupsManager;
		setOpaque(false);

		groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Only the final event of a selection change is handled, so dragging through the list does
		// not save and reload the name field at each step.
		groupList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				showSelectedGroup();
			}
		});

		JButton btnAdd = new JIconButton(DefaultViaIcons.PLUS_16);
		btnAdd.setToolTipText("Adds a new group");
		btnAdd.addActionListener(e -> {
			// Saves a name still being typed for the current group before the selection moves to
			// the new one.
			stopEditing();
			// Example: with 3 groups listed, the new one is named "Group 4"; after removals a name
			// can repeat, and the uuid tells the groups apart.
			GroupSetupDialog.Group group = new GroupSetupDialog.Group(UUID.randomUUID().toString(), "Group " + (groups.size() + 1));
			this.groupsManager.addGroup(group);
			groupList.setSelectedValue(group, true);
		});
		JButton btnRemove = new JIconButton(DefaultViaIcons.MINUS_16);
		btnRemove.setToolTipText("Removes the selected group");
		btnRemove.addActionListener(e -> {
			GroupSetupDialog.Group group = groupList.getSelectedValue();
			if (group != null) {
				// Cleared before the manager is called, so no selection event raised during
				// removal writes the name field into the removed group.
				editedGroup = null;
				this.groupsManager.removeGroup(group);
			}
		});
		JButton btnUp = new JButton("Up");
		btnUp.addActionListener(e -> move(-1));
		JButton btnDown = new JButton("Down");
		btnDown.addActionListener(e -> move(1));

		// Enter commits the name at once; otherwise it is saved on the next selection change, add
		// or move.
		txtName.addActionListener(e -> stopEditing());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		buttons.setOpaque(false);
		buttons.add(btnAdd);
		buttons.add(btnRemove);
		buttons.add(btnUp);
		buttons.add(btnDown);

		JPanel listPanel = new JPanel(new BorderLayout(0, 3));
		listPanel.setOpaque(false);
		listPanel.add(new JScrollPane(groupList), BorderLayout.CENTER);
		listPanel.add(buttons, BorderLayout.SOUTH);

		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		namePanel.setOpaque(false);
		namePanel.add(new JLabel("Name:"));
		namePanel.add(txtName);

		JPanel noGroup = new JPanel();
		noGroup.setOpaque(false);
		definitionCards.setOpaque(false);
		definitionCards.add(noGroup, NO_GROUP_CARD);

		JPanel groupPanel = new JPanel(new BorderLayout());
		groupPanel.setOpaque(false);
		groupPanel.setBorder(BorderFactory.createEtchedBorder());
		groupPanel.add(namePanel, BorderLayout.NORTH);
		groupPanel.add(definitionCards, BorderLayout.CENTER);

		add(listPanel, BorderLayout.WEST);
		add(groupPanel, BorderLayout.CENTER);
		// The list is still empty here, so this shows the empty card and disables the name field.
		showSelectedGroup();
	}

	/** Lists the group and makes its definition panel. */
	void addGroup(GroupSetupDialog.Group group) {
		groups.addElement(group);
		JPanel panel = panelProvider.getGroupPanel(group);
		definitionPanels.put(group, panel);
		// Registered under group.uuid, the card name that showSelectedGroup passes to cards.show.
		definitionCards.add(panel, group.uuid);
	}

	/** Takes the group out of the list; its definition panel is dropped. */
	void removeGroup(GroupSetupDialog.Group group) {
		// Checked before removeElement, so the selection event it may fire finds no edited group
		// and leaves the removed group's name alone.
		if (group.equals(editedGroup)) {
			editedGroup = null;
		}
		groups.removeElement(group);
		JPanel panel = definitionPanels.remove(group);
		if (panel != null) {
			definitionCards.remove(panel);
		}
		// Re-syncs the field and the card with whatever is selected now, whether or not
		// removeElement fired a selection event.
		showSelectedGroup();
	}

	/** The definition panel of the group, or null for a group not (or no longer) listed. */
	public JPanel getGroupDefinitionPanel(GroupSetupDialog.Group group) {
		return definitionPanels.get(group);
	}

	/** Writes a name still being typed into its group. */
	void stopEditing() {
		if (editedGroup != null) {
			String name = txtName.getText().trim();
			// A blank or unchanged name is ignored, so clearing the field never leaves a group
			// without a name.
			if (!name.isEmpty() && !name.equals(editedGroup.name)) {
				editedGroup.name = name;
				// Repainted so that the list draws the renamed group again.
				groupList.repaint();
			}
		}
	}

	private void showSelectedGroup() {
		// The name typed for the previous group is saved before editedGroup switches to the new
		// selection; swapping these steps would write it into the wrong group.
		stopEditing();
		GroupSetupDialog.Group group = groupList.getSelectedValue();
		editedGroup = group;
		txtName.setEnabled(group != null);
		txtName.setText(group == null ? "" : group.name);
		cards.show(definitionCards, group == null ? NO_GROUP_CARD : group.uuid);
	}

	private void move(int offset) {
		int index = groupList.getSelectedIndex();
		int target = index + offset;
		// Does nothing without a selection or past either end; for example, Up on index 0 gives
		// target -1, and Down on the last of 4 groups gives 4.
		if (index < 0 || target < 0 || target >= groups.size()) {
			return;
		}
		stopEditing();
		GroupSetupDialog.Group group = groups.remove(index);
		groups.add(target, group);
		// Removing the element drops its selection, so the group is selected again at its new
		// index.
		groupList.setSelectedIndex(target);
		List<GroupSetupDialog.Group> order = new ArrayList<>(groups.size());
		for (int i = 0; i < groups.size(); i++) {
			order.add(groups.get(i));
		}
		// The manager receives the complete new order, not the offset.
		groupsManager.reorderGroups(order);
	}
}
