/*
 * Describes a clickable item purely as data: an icon, a tooltip, a selected flag, a group and
 * weight, extra menu entries, and either a Swing Action or an action command with ActionListeners.
 * Changes to the icon, tooltip and selection are reported to PropertyChangeListeners; group and
 * weight change silently. Clicking is modelled by select(), which first marks the item selected
 * and then runs the Action if there is one, otherwise sends one ActionEvent to every registered
 * ActionListener.
 */
package com.welrania.via.gui;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public class ViaToolbarItem
{
	private Icon icon;
	private final String actionCommand;
	private final Action action;
	private String tooltip = null;
	/**
	 * The separator overload stores null here, so entries can be null; getAdditionalItems hands
	 * out this same list.
	 */
	private final List<JMenuItem> additionalItems = new ArrayList<>(2);
	private String group = null;
	private int weight = 0;
	private boolean selected = false;

	/**
	 * Copy-on-write lists let a listener add or remove listeners while informChangeListeners or
	 * select is iterating, without a ConcurrentModificationException.
	 */
	private final List<PropertyChangeListener> changeListeners = new CopyOnWriteArrayList<>();
	private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();

	public ViaToolbarItem(Icon icon)
	{
		this.icon = icon;
		this.action = null;
		this.actionCommand = null;
	}

	public ViaToolbarItem(Icon icon, String actionCommand, ActionListener actionListener)
	{
		this.icon = icon;
		this.actionCommand = actionCommand;
		this.actionListeners.add(actionListener);
		this.action = null;
	}

	/**
	 * With an Action set, select invokes only the Action; listeners added through
	 * addActionListener are then never called by select.
	 */
	public ViaToolbarItem(Icon icon, Action action)
	{
		this.icon = icon;
		this.action = action;
		this.actionCommand = null;
	}

	public void addAdditionalItem(JMenuItem action)
	{
		this.additionalItems.add(action);
	}

	public void addAdditionalItem(JSeparator separator)
	{
		// The separator object itself is not kept; a null entry marks its position among the menu
		// items.
		this.additionalItems.add(null);
	}

	public void addAdditionalItem(Action action)
	{
		this.additionalItems.add(new JMenuItem(action));
	}

	public List<JMenuItem> getAdditionalItems()
	{
		return this.additionalItems;
	}

	public Icon getIcon()
	{
		return this.icon;
	}

	public void setToolTipText(String tooltip)
	{
		String oldValue = this.tooltip;
		this.tooltip = tooltip;
		// No equality check is made, so listeners get an event even when the new tooltip equals
		// the old one.
		informChangeListeners("tooltip", oldValue, tooltip);
	}

	public String getToolTipText()
	{
		return this.tooltip;
	}

	public String getActionCommand()
	{
		return this.actionCommand;
	}

	public Action getAction()
	{
		return this.action;
	}

	public String getGroup()
	{
		return this.group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	public int getWeight()
	{
		return this.weight;
	}

	public void setSelected(boolean selected)
	{
		boolean oldValue = this.selected;
		this.selected = selected;
		informChangeListeners("selected", oldValue, selected);
	}

	public boolean isSelected()
	{
		return this.selected;
	}

	public void select()
	{
		// Selection is set and announced before the action runs, so the action already sees
		// isSelected() as true.
		setSelected(true);
		if (this.action != null)
		{
			int modifiers = 0;
			// Modifiers come from the event being dispatched, so a shift-click carries SHIFT into
			// the action; off the event dispatch thread getCurrentEvent returns null and modifiers
			// stay 0.
			AWTEvent currentEvent = EventQueue.getCurrentEvent();
			if (currentEvent instanceof InputEvent)
				modifiers = ((InputEvent) currentEvent).getModifiers();
			else if (currentEvent instanceof ActionEvent)
				modifiers = ((ActionEvent) currentEvent).getModifiers();
			// The command string is the Action's ACTION_COMMAND_KEY value, not this item's
			// actionCommand, which is null for Action-based items; the event source is this item,
			// not a component.
			ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String) this.action.getValue("ActionCommandKey"), EventQueue.getMostRecentEventTime(), modifiers);
			this.action.actionPerformed(event);
		}
		else if (!this.actionListeners.isEmpty())
		{
			int modifiers = 0;
			AWTEvent currentEvent = EventQueue.getCurrentEvent();
			if (currentEvent instanceof InputEvent)
				modifiers = ((InputEvent) currentEvent).getModifiers();
			else if (currentEvent instanceof ActionEvent)
				modifiers = ((ActionEvent) currentEvent).getModifiers();
			// One event object is shared by all listeners, in registration order.
			ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand(), EventQueue.getMostRecentEventTime(), modifiers);
			for (ActionListener l : this.actionListeners)
			{
				l.actionPerformed(event);
			}
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.changeListeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.changeListeners.remove(listener);
	}

	private void informChangeListeners(String property, Object oldValue, Object newValue)
	{
		// The event source is this item, so listeners can tell which item changed.
		PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
		for (PropertyChangeListener l : this.changeListeners)
		{
			l.propertyChange(event);
		}
	}

	public void addActionListener(ActionListener listener)
	{
		this.actionListeners.add(listener);
	}

	public void removeActionListener(ActionListener listener)
	{
		this.actionListeners.remove(listener);
	}

	public Iterable<ActionListener> getActionListeners()
	{
		return this.actionListeners;
	}

	public void setIcon(Icon icon)
	{
		Icon oldValue = this.icon;
		this.icon = icon;
		informChangeListeners("icon", oldValue, icon);
	}
}
