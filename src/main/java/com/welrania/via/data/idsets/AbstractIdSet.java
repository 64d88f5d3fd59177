/*
 * Base for read-only id sets: the ids are copied once into a hash set at construction, and
 * membership, size and the read-only view all come from that copy; the subclasses shown add only a
 * description.
 */
package com.welrania.via.data.idsets;

import com.welrania.utils.data.Id;
import com.welrania.via.data.idSets.IdSet;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class AbstractIdSet implements IdSet {

	private final Set<Id> ids;
	private String name;
	
	public AbstractIdSet(final Set<Id> ids, final String name) {
		// Because of the copy, later changes to the caller's set do not affect this one.
		this.ids = new ObjectOpenHashSet<>(ids);
		this.name = name;
	}
	
	@Override
	public boolean containsId(Id id) {
		return this.ids.contains(id);
	}

	public int size() {
		return ids.size();
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Collection<Id> getAllIds() {
		return Collections.unmodifiableCollection(ids);
	}

	/**
	 * A new panel is built on each call and labelled with the current count, for example "3
	 * entries".
	 */
	public JPanel getSettingPanel() {
		JPanel panel = new JPanel();
		panel.add(new JLabel(ids.size() + " entries"));
		return (panel);
	}

}
