/*
 * Legend entry that holds an ordered list of child entries and subgroups, forming the tree the
 * legend is rendered from. Children share the group's legend; the public add methods notify that
 * legend's listeners after each add, while the package-private one adds without notifying.
 */
package com.welrania.via.legend;

import com.welrania.via.layers.Layer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;

public class ViaLegendGroup extends ViaLegendEntry {

    /** Layers add entries from their loading threads while the legend panel and overlay read them. */
    private final List<ViaLegendEntry> entries = new CopyOnWriteArrayList<>();

    ViaLegendGroup(ViaLegend legend, Layer layer, String key, Icon icon, String name) {
        super(legend, layer, key, icon, name);
    }


    /**
     * Returns the live list; its iterators work on snapshots, so a reader walking it never sees a
     * concurrent add mid-iteration.
     */
    public List<ViaLegendEntry> getEntries() {
        return entries;
    }

    void addEntry(ViaLegendEntry entry) {
        entries.add(entry);
    }

    public ViaLegendEntry addEntry(Layer layer, String key, Icon icon, String name) {

        final ViaLegendEntry entry = new ViaLegendEntry(legend, layer, key, icon, name);
        entries.add(entry);
        legend.notifyListeners();
        return entry;
    }
    public ViaLegendGroup addGroup(final Layer layer, final String key, final Icon icon, final String name) {
        final ViaLegendGroup group = new ViaLegendGroup(legend, layer, key, icon, name);
        entries.add(group);
        legend.notifyListeners();
        return group;
    }
}
