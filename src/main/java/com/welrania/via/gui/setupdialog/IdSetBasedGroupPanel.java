package com.welrania.via.gui.setupdialog;

import com.welrania.via.data.idSets.IdSet;

import java.awt.Component;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * Defines a group by an id set: the objects whose ids the chosen set contains. The first choice,
 * "All", stands for no id set, that is every object.
 */
public class IdSetBasedGroupPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Plain string item; because it is not an IdSet, getIdSet returns null for it.
	 */
	private static final String ALL = "All";

	/**
	 * Typed as Object because it holds the "All" string alongside IdSet items.
	 */
	private final JComboBox<Object> idSetChooser = new JComboBox<>();

	/**
	 * @param idSets the id sets to choose from, in the order given
	 */
	public IdSetBasedGroupPanel(Collection<IdSet> idSets) {
		setOpaque(false);
		idSetChooser.addItem(ALL);
		for (IdSet idSet : idSets) {
			idSetChooser.addItem(idSet);
		}
		idSetChooser.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// IdSets are shown by name; the "All" string is shown as it is.
				Object text = value instanceof IdSet ? ((IdSet) value).getName() : value;
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});

		JLabel lblIdSet = new JLabel("Id Set:");
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblIdSet)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(idSetChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblIdSet)
						.addComponent(idSetChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	/**
	 * Null selects "All"; so does an id set that is not among the choices.
	 */
	public void setIdSet(IdSet idSet) {
		// Index 0 is selected first because setSelectedItem on a non-editable combo box ignores an
		// item that is not in its list, which leaves "All" selected.
		idSetChooser.setSelectedIndex(0);
		if (idSet != null) {
			idSetChooser.setSelectedItem(idSet);
		}
	}

	/** The chosen id set, or null for "All". */
	public IdSet getIdSet() {
		Object selected = idSetChooser.getSelectedItem();
		return selected instanceof IdSet ? (IdSet) selected : null;
	}
}
