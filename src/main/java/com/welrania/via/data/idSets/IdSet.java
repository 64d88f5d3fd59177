/*
 * A named set of ids that can be tested for membership, counted, listed, described and configured
 * through a Swing panel.
 */
package com.welrania.via.data.idSets;

import com.welrania.utils.data.Id;

import java.util.Collection;

import javax.swing.JPanel;

public interface IdSet {

	public abstract boolean containsId(Id id);

	public abstract int size();

	public abstract String getName();

	public abstract void setName(String name);

	public abstract String getDescription();

	public abstract Collection<Id> getAllIds();

	public abstract JPanel getSettingPanel();

}
