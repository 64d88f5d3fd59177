/*
 * Holds a named, insertion-ordered set of Ids plus a small panel whose label shows the entry
 * count; setIds replaces the content and refreshes that label, and getAllIds hands out a read-only
 * view that follows later changes.
 */
package com.welrania.via.data.idsets.agentregex;

import com.welrania.utils.data.Id;
import com.welrania.via.data.idSets.IdSet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegexIdSet implements IdSet {
	private String name;
	private final LinkedHashSet<Id> ids = new LinkedHashSet<Id>();
	private JPanel settingsPanel;
	private JLabel countLabels;
	
	public RegexIdSet(Set<Id> ids, String name) {
		this.name = name;
		this.settingsPanel = new JPanel();
		this.countLabels = new JLabel("0 entries");
		this.settingsPanel.add(countLabels);
		setIds(ids);
	}
	
	@Override
	public String getDescription() {
		return null;
	}
	
	@Override
	public boolean containsId(Id id) {
		return this.ids.contains(id);
	}
	
	public int size() {
		return this.ids.size();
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
		return Collections.unmodifiableCollection(this.ids);
	}
	
	public JPanel getSettingPanel() {
		return this.settingsPanel;
	}
	
	/**
	 * The argument is copied into this set, so later changes to it do not reach here; old entries
	 * are cleared first.
	 */
	public void setIds(Set<Id> ids) {
		this.ids.clear();
		this.ids.addAll(ids);
		this.countLabels.setText(ids.size() + " entries");
	}
	
}
