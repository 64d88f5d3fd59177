package com.welrania.via.data.idSets;

import com.welrania.utils.data.Id;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The id set that contains every id, offered as "all" next to the real id sets. It lists no ids
 * of its own, so {@link #getAllIds()} is empty and {@link #size()} is 0; users that need the ids
 * take them from their data (see instanceof checks on this class).
 */
public class MatchAllIdSet implements IdSet {

	/**
	 * Mutable through setName; not part of any membership test.
	 */
	private String name;

	public MatchAllIdSet(String name) {
		this.name = name;
	}

	@Override
	public boolean containsId(Id id) {
		// Answers true for every id, null included, without looking at it.
		return true;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return "Contains every id";
	}

	@Override
	public Collection<Id> getAllIds() {
		return Collections.emptyList();
	}

	/**
	 * Builds a new panel on each call; with nothing to configure, it only shows the description.
	 */
	@Override
	public JPanel getSettingPanel() {
		JPanel panel = new JPanel();
		panel.add(new JLabel(getDescription()));
		return panel;
	}
}
