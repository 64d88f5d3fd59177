/*
 * Arranges toolbar buttons into bordered group panels, one per group name, ordered by
 * String.compareTo. Inside each group, buttons are ordered by item weight. ViaToolbar feeds items
 * in through addToolbarItem. Each button follows later changes to its item's tooltip, selected
 * state and icon through a property change listener.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.JSplitIconButton;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * This panel contains the toolbar buttons, arranged in group panels, and works in conjunction with
 * the {@link ViaToolbar}.
 * 
 */
class ViaToolbarPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Group used for items with a null group. It sorts after names that compare lower, such as
	 * ones starting with an uppercase letter before Z; lowercase names sort after it.
	 */
	private static final String DEFAULT_GROUP = "ZZZZZZ";
	
	/**
	 * Used only to look up a group's panel; the on-screen order comes from sortedGroupNames.
	 */
	private final TreeMap<String, JPanel> groupPanels = new TreeMap<>();
	/**
	 * A name's position here equals its group panel's component index in this panel, so both are
	 * inserted at the same index.
	 */
	private final List<String> sortedGroupNames = new ArrayList<>();
	/**
	 * Each list parallels the button order in its group panel.
	 */
	private final Map<String, List<ViaToolbarItem>> sortedItemsPerGroup = new HashMap<>();
	
	public ViaToolbarPanel() {
		setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
	}
	
	public void addToolbarItem(ViaToolbarItem item) {
		String newGroup = item.getGroup();
		if (newGroup == null) {
			newGroup = DEFAULT_GROUP;
		}
		
		JPanel groupPanel = this.groupPanels.get(newGroup);
		List<ViaToolbarItem> sortedItems = this.sortedItemsPerGroup.get(newGroup);
		if (groupPanel == null) {
			groupPanel = addPanel(newGroup);
			
			sortedItems = new ArrayList<>(2);
			this.sortedItemsPerGroup.put(newGroup, sortedItems);
		}
		
		// Inserts before the first item with a strictly greater weight, so equal weights keep
		// arrival order. For example, with weights [10,20,20], a new 20 goes to index 3 and a new
		// 15 to index 1.
		int index = sortedItems.size();
		int newWeight = item.getWeight();
		for (int i = 0; i < sortedItems.size(); i++) {
			if (newWeight < sortedItems.get(i).getWeight()) {
				index = i;
				break;
			}
		}
		
		sortedItems.add(index, item);
		
		AbstractButton button = createButton(item);
		
		// Using the same index keeps the buttons in the same order as sortedItems.
		groupPanel.add(button, index);

		// Lays the toolbar out again after the insertion.
		revalidate();
	}

	private JPanel addPanel(String groupName) {
		// configure group panel with default border and layout manager
		final JPanel groupPanel = new JPanel();
		// Two pixels of space, a two-pixel gray line, then two more pixels, which draws a
		// separator to the left of each group.
		groupPanel.setBorder(new CompoundBorder(
				new EmptyBorder(0, 2, 0, 0),
				new CompoundBorder(
						new MatteBorder(0, 2, 0, 0, Color.GRAY),
						new EmptyBorder(0, 2, 0, 0) // spacing after the separator line
				)));
		groupPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 1, 1));
		
		// add the group panel
		this.groupPanels.put(groupName, groupPanel);
		// Same insertion scan as for items. For example, with ["edit","view"], a new group "file"
		// goes to index 1.
		int index = this.sortedGroupNames.size();
		for (int i = 0; i < this.sortedGroupNames.size(); i++) {
			if (groupName.compareTo(this.sortedGroupNames.get(i)) < 0) {
				index = i;
				break;
			}
		}
		this.sortedGroupNames.add(index, groupName);
		add(groupPanel, index);
		
		return groupPanel;
	}

	private AbstractButton createButton(final ViaToolbarItem item) {
		final AbstractButton button;
		// Items without additional menu items get a plain rollover icon button; the others get a
		// split button with a dropdown menu.
		if (item.getAdditionalItems().isEmpty()) {
			JIconButton btn = new JIconButton(item.getIcon());
			btn.setRolloverEnabled(true);
			btn.setUI(ToolbarButtonUI.INSTANCE);
			btn.setBorder(new EmptyBorder(3, 3, 3, 3));
			button = btn;
		} else {
			JMenu menu = new JMenu();
			for (JMenuItem menuItem : item.getAdditionalItems()) {
				// A null entry in the additional items becomes a menu separator.
				if (menuItem == null) {
					menu.addSeparator();
				} else {
					menu.add(menuItem);
				}
			}
			JSplitIconButton splitButton = new JSplitIconButton(item.getIcon(), menu);
			splitButton.setBorder(new EmptyBorder(3, 3, 3, 3));
			
			button = splitButton;
		}
		
		if (item.getToolTipText() != null) {
			button.setToolTipText(item.getToolTipText());
		}
		
		// A set Action takes precedence. Otherwise clicks are forwarded to whatever listeners the
		// item holds at click time.
		if (item.getAction() != null) {
			button.setAction(item.getAction());
		} else {
			button.setActionCommand(item.getActionCommand());
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					for (ActionListener l : item.getActionListeners()) {
						l.actionPerformed(e);
					}
				}
			});
		}
		item.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				// Only the "tooltip", "selected" and "icon" properties are mirrored; any other
				// property change is ignored.
				if (e.getPropertyName().equals("tooltip")) {
					button.setToolTipText((String) e.getNewValue());
				} else if (e.getPropertyName().equals("selected")) {
					button.setSelected((Boolean) e.getNewValue());
				} else if (e.getPropertyName().equals("icon")) {
					button.setIcon((Icon) e.getNewValue());
				}
			}
		});
		return button;
	}
	
}
