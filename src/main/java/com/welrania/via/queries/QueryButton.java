/*
 * A small icon button that, when clicked while enabled, builds a fresh popup menu listing the
 * actions each held query object supports. With several objects, each object's actions are grouped
 * under a disabled label with its name, and groups are split by separators. Picking an item runs
 * the action on its object and hands any non-null result to the manager.
 */
package com.welrania.via.queries;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Query button, showing a menu with the actions available for its query objects
 * 
 */
public class QueryButton extends JIconButton {
	private static final long serialVersionUID = 1L;
	private static final Icon ICON = DefaultViaIcons.TRIANGLE_CIRCLE_DOWN_13;

	private QueryObject[] objects;

	public QueryButton(final QueryObjectActionManager manager,
			QueryObject... object) {
		super(ICON);

		this.objects = object;

		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isEnabled()) {
					JMenu menu = new JMenu();
					for (QueryObject object : objects) {
						if (objects.length > 1) {
							// Identity check: the first group gets no separator before it.
							if (object != objects[0]) {
								menu.addSeparator();
							}
							JMenuItem label = new JMenuItem(object.getName());
							label.setEnabled(false);
							menu.add(label);
						}
						Collection<QueryObjectAction> actions = manager
								.getActionsForObject(object);
						for (QueryObjectAction action : actions) {
							menu.add(new ActionWrapper(action, object, manager));
						}
					}

					// Places the popup at offset (-1, 12) from the button's top-left corner.
					menu.getPopupMenu().show(QueryButton.this, -1, 12);
				}
			}
		});
	}

	/**
	 * Replaces the objects; the click listener reads the field at click time, so the next menu
	 * uses them.
	 */
	public void setQueryObject(QueryObject... object) {
		this.objects = object;
	}

	private static class ActionWrapper extends AbstractAction {
		private static final long serialVersionUID = 1L;

		final QueryObjectAction action;
		private final QueryObject object;
		private final QueryObjectActionManager manager;

		ActionWrapper(QueryObjectAction action, QueryObject object,
				QueryObjectActionManager manager) {
			super(action.getActionName());
			this.action = action;
			this.object = object;
			this.manager = manager;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			QueryResult result = action.doAction(object);
			// A null result from the action adds nothing.
			if (result != null) {
				manager.addResult(result);
			}
		}

		@Override
		public String toString() {
			return action.getActionName();
		}
	}
}
