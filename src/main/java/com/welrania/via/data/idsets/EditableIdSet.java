/*
 * An id set whose contents can be replaced after creation: setIds swaps in new ids, kept in
 * insertion order, and updates a single count label inside a settings panel that is built once in
 * the constructor.
 */
package com.welrania.via.data.idsets;

import com.welrania.utils.data.Id;
import com.welrania.via.data.idSets.IdSet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditableIdSet implements IdSet {
    private String name;
    private final LinkedHashSet<Id> ids = new LinkedHashSet<>();

    private JPanel settingsPanel;
    private JLabel countLabels;

    public EditableIdSet(final Set<Id> ids, final String name) {
        this.name = name;

        this.settingsPanel = new JPanel();
        this.countLabels = new JLabel("0 entries");
        // The panel and label must exist before setIds below, which writes the count into the
        // label.
        this.settingsPanel.add(this.countLabels);

        setIds(ids);
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean containsId(final Id id) {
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
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public Collection<Id> getAllIds() {
        // The view is backed by the live set, so a caller holding it sees later changes made by
        // setIds.
        return Collections.unmodifiableCollection(this.ids);
    }

    public JPanel getSettingPanel() {
        return this.settingsPanel;
    }

    public void setIds(final Set<Id> ids) {
        // Clearing first makes this a full replacement rather than a merge.
        this.ids.clear();
        this.ids.addAll(ids);
        this.countLabels.setText(ids.size() + " entries");
    }
}
