package com.welrania.utils.swing.lists;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A list showing a check box before each item. The checked items are the list's selection: a
 * click toggles one item without touching the others.
 *
 * @param <T> the items
 */
public class CheckBoxList<T> extends JList<T> {
	private static final long serialVersionUID = 1L;

	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();

	public CheckBoxList(final ListModel<T> model) {
		super(model);
		// This model turns clicks into toggles (see ToggleSelectionModel).
		setSelectionModel(new ToggleSelectionModel());
		setCellRenderer(new CheckBoxRenderer());
		addListSelectionListener(e -> {
			// Listeners hear only settled changes, so a batch like setCheckedValues notifies them
			// once.
			if (!e.getValueIsAdjusting()) {
				ChangeEvent event = new ChangeEvent(this);
				for (ChangeListener l : this.changeListeners) {
					l.stateChanged(event);
				}
			}
		});
	}

	/** @return the checked items, in list order */
	public List<T> getCheckedValues() {
		return getSelectedValuesList();
	}

	/** Checks exactly the given items. */
	public void setCheckedValues(final List<T> values) {
		ListModel<T> model = getModel();
		// Adjusting covers the whole batch, so listeners hear one change at the end.
		getSelectionModel().setValueIsAdjusting(true);
		try {
			clearSelection();
			for (int i = 0; i < model.getSize(); i++) {
				// Matched with equals.
				if (values.contains(model.getElementAt(i))) {
					getSelectionModel().addSelectionInterval(i, i);
				}
			}
		} finally {
			getSelectionModel().setValueIsAdjusting(false);
		}
	}

	public void checkAll() {
		if (getModel().getSize() > 0) {
			// Adds to the checks, firing a single interval. An empty model is skipped, since the
			// interval would be 0..-1.
			getSelectionModel().addSelectionInterval(0, getModel().getSize() - 1);
		}
	}

	/** The listener learns of each change of the checked items. */
	public void addChangeListener(final ChangeListener listener) {
		this.changeListeners.add(listener);
	}

	/** Turns the single selection of a click into toggling the clicked item. */
	private static class ToggleSelectionModel extends DefaultListSelectionModel {
		private static final long serialVersionUID = 1L;
		private boolean gestureStarted = false;

		@Override
		public void setSelectionInterval(int index0, int index1) {
			// Ranges (e.g. a shift-click) pass through as a plain range selection. A single index
			// outside a mouse gesture toggles, so setSelectedIndex(i) on a checked item unchecks
			// it.
			if (index0 != index1 || !getValueIsAdjusting() && !this.gestureStarted) {
				if (index0 == index1) {
					toggle(index0);
				} else {
					super.setSelectionInterval(index0, index1);
				}
				return;
			}
			// one mouse gesture (press, drag, release) toggles its first item only
			if (!this.gestureStarted) {
				toggle(index0);
			}
			// Further calls in the same gesture, such as dragging over other rows, are ignored
			// until adjusting ends.
			this.gestureStarted = true;
		}

		private void toggle(int index) {
			if (isSelectedIndex(index)) {
				super.removeSelectionInterval(index, index);
			} else {
				super.addSelectionInterval(index, index);
			}
		}

		@Override
		public void setValueIsAdjusting(boolean isAdjusting) {
			if (!isAdjusting) {
				// The end of adjusting closes the gesture, so the next press toggles again.
				this.gestureStarted = false;
			}
			super.setValueIsAdjusting(isAdjusting);
		}
	}

	private class CheckBoxRenderer implements ListCellRenderer<T> {
		private final JCheckBox box = new JCheckBox();

		@Override
		public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// The box only draws the state. Clicks are handled by the selection model.
			this.box.setText(value == null ? "" : value.toString());
			this.box.setSelected(isSelected);
			this.box.setOpaque(true);
			// The list's background is used even for selected rows, so only the check mark shows
			// which items are checked.
			this.box.setBackground(list.getBackground());
			this.box.setForeground(list.getForeground());
			this.box.setEnabled(list.isEnabled());
			return this.box;
		}
	}
}
