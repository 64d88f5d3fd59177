/*
 * Holds the legend's entries grouped per layer, together with per-layer custom labels and hidden
 * keys, and tells registered listeners after each change. Layers add entries or nested groups
 * through addEntry and addGroup, which create one top-level group per layer on first use. Entries
 * read and write their label and visibility through getCustomLabel, setCustomLabel, isVisible and
 * setVisible, keyed by layer and entry key. Labels and hidden keys live apart from the groups, so
 * they outlast removeAll; save writes them and load restores them, matched to layers by UUID. All
 * state sits in concurrent collections, with putIfAbsent used wherever a per-layer container is
 * created.
 */
package com.welrania.via.legend;

import com.welrania.via.ViaModel;
import com.welrania.via.data.LayerChangeEvent;
import com.welrania.via.data.LayerChangeListener;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.layers.Layer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;

/**
 * This class manages the data for the view's legend. Layers can get themselves
 * added to the legend by calling addEntry.
 * <p/>
 * Each entry needs at least a `key` that identifies the specific legend item.
 * The key is used to find the right custom label and visibility.
 */
public class ViaLegend implements LayerChangeListener {
    /**
     * Used by the constructor for registration and by load to resolve saved layer UUIDs back to
     * layers.
     */
    private final ViaModel model;

    /* The actual legend entries are grouped by their corresponding layer. */
    private final ConcurrentHashMap<Layer, ViaLegendGroup> layerGroups =
    		new ConcurrentHashMap<>();

    /* Listeners for change notification */
    private final CopyOnWriteArrayList<ViaLegendListener> legendListeners =
    		new CopyOnWriteArrayList<>();

    /* Custom labels for each entry in the legend. */
    private final ConcurrentHashMap<Layer, Map<String, String>> customLabels =
    		new ConcurrentHashMap<>();

    /* Hidden labels for each entry in the legend. */
    private final ConcurrentHashMap<Layer, Set<String>> hiddenLabels =
    		new ConcurrentHashMap<>();


    /**
     * Registers itself with the model's registry under LayerChangeListener so that it can receive
     * layerChanged calls.
     */
    public ViaLegend(ViaModel model) {
        this.model = model;
        model.registry().register(this, LayerChangeListener.class);
    }

    /**
     * Add an entry to the legend.
     */
    public ViaLegendEntry addEntry(Layer layer, String key, Icon icon, String name) {
        // Get-or-create: if two threads race to create the layer's group, putIfAbsent keeps the
        // first one stored and the other adopts it, so each layer has a single top-level group
        // named after the layer, without icon.
        ViaLegendGroup group = layerGroups.get(layer);
        if (group == null) {
            group = new ViaLegendGroup(this, layer, layer.getName(), null,
                    layer.getName());
            ViaLegendGroup group2 = layerGroups.putIfAbsent(layer, group);
            if( group2 != null ) {
            	group = group2;
            }
        }
        // The new entry goes into the layer's top-level group; listeners are told after every
        // addition.
        ViaLegendEntry entry = group.addEntry(layer, key, icon, name);
        notifyListeners();
        return entry;
    }

    /**
     * Builds a nested group from the given key, icon and name and places it inside the layer's
     * top-level group, which is created as in addEntry when absent; the nested group, not the
     * top-level one, is returned.
     */
    public ViaLegendGroup addGroup(Layer layer, String key, Icon icon, String name) {
        ViaLegendGroup group = new ViaLegendGroup(this, layer, key, icon, name);
        ViaLegendGroup l = layerGroups.get(layer);
        if (l == null) {
            l = new ViaLegendGroup(this, layer, layer.getName(), null,
                    layer.getName());
            ViaLegendGroup l2 = layerGroups.putIfAbsent(layer, l);
            if( l2 != null ) {
            	l = l2;
            }
        }
        l.addEntry(group);
        notifyListeners();
        return group;
    }

    /**
     * @return all legend entries, grouped by their layers
     */
    public Collection<ViaLegendGroup> getGroups() {
        // A live view of the map values: groups added or removed later show up in it without a new
        // call.
        return layerGroups.values();
    }

    /**
     * Add a listener that will be notified if the legend is changed in any way.
     */
    public void addListener(ViaLegendListener listener) {
        legendListeners.add(listener);
    }

    /**
     * Set a custom label for the entry specifed by `key`
     */
    public void setCustomLabel(Layer layer, String key, String label) {
        // A label map for the layer is created only when a non-null label is set; clearing a label
        // of a layer with no map changes nothing but still notifies listeners.
        Map<String, String> labels = customLabels.get(layer);
        if (labels == null && label != null) {
            labels = new ConcurrentHashMap<>();
            Map<String, String> labelsOld = customLabels.putIfAbsent(layer, labels);
            if( labelsOld != null )
            	labels = labelsOld;
        }
        if( labels != null ) {
	        // Null means remove, so setCustomLabel(layer, "car", null) drops the "car" label and
	        // getCustomLabel then returns null for it.
	        if (label == null)
	            labels.remove(key);
	        else
	            labels.put(key, label);
        }
        notifyListeners();
    }

    /**
     * @return the custom label for the entry specified by `key`
     */
    public String getCustomLabel(Layer layer, String key) {
        // Returns null both when the layer has no labels at all and when only this key has none.
        Map<String, String> labels = customLabels.get(layer);
        if (labels == null)
            return null;
        else
            return labels.get(key);
    }

    /**
     * Only hidden keys are stored and keys default to visible, so the set is created on the first
     * hide and showing a key just removes it.
     */
    public void setVisible(Layer layer, String key, boolean visible) {
        Set<String> set = hiddenLabels.get(layer);
        if (set == null && ! visible) {
            set = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            Set<String> s2 = hiddenLabels.putIfAbsent(layer, set);
            if( s2 != null )
            	set = s2;
        }
        if( set != null ) {
	        if (visible)
	            set.remove(key);
	        else
	            set.add(key);
        }
        notifyListeners();
    }

    /**
     * A layer that was never hidden has no set, so every key of it counts as visible.
     */
    public boolean isVisible(Layer layer, String key) {
        Set<String> set = hiddenLabels.get(layer);
        if (set == null)
            return true;
        else
            return !set.contains(key);
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener added during notification is
     * first called on the next change; listeners run on the caller's thread.
     */
    void notifyListeners() {
        for (ViaLegendListener l : legendListeners)
            l.notifyLegendChanged();
    }

    /**
     * The entry argument is not used; any entry change triggers the same full notification.
     */
    void entryUpdated(ViaLegendEntry entry) {
        notifyListeners();
    }

    /**
     * Remove all entries that have been added by this layer from the legend.
     */
    public void removeAll(Layer layer) {
        // Only the layer's groups go; its custom labels and hidden keys stay stored, so save still
        // writes them and they apply again if entries with the same keys are added.
        layerGroups.remove(layer);
        notifyListeners();
    }

    @Override
    public void layerChanged(LayerChangeEvent event) {
        // Each add event attaches a new property listener to the layer, turning name and
        // visibility changes into legend changes.
        if (event.layerAdded) {
            Layer layer = event.layer;
            layer.addPropertyChangeListener(new PropertyChangeListener(){
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("name".equals(evt.getPropertyName()))
                        notifyListeners();
                    if ("visible".equals(evt.getPropertyName()))
                        notifyListeners();
                }
            });
        }

        if (event.layerRemoved) {
            removeAll(event.layer);
        }

        // Events that neither add nor remove a layer still count as a legend change.
        if (!event.layerRemoved && !event.layerAdded)
            notifyListeners();

    }

    /**
     * Writes the marker "LABELS", the number of layers with labels, then per layer its UUID, entry
     * count and each key/value pair; then "HIDDEN" in the same layout with keys only. For one
     * layer with labels a→A and b→B the first part is "LABELS", 1, UUID, 2, a, A, b, B. Layers go
     * out as UUIDs because load resolves them through the model.
     */
    public void save(SaveHelper helper) throws IOException {
        OutputStream stream = helper.getOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeUTF("LABELS");

        out.writeInt(customLabels.size());
        for (Map.Entry<Layer, Map<String, String>> e : customLabels.entrySet()) {
            Layer l = e.getKey();
            Map<String, String> list = e.getValue();
            out.writeUTF(l.getUUID());
            out.writeInt(list.size());
            for (Map.Entry<String, String> e2 : list.entrySet()) {
                out.writeUTF(e2.getKey());
                out.writeUTF(e2.getValue());
            }
        }

        out.writeUTF("HIDDEN");
        out.writeInt(hiddenLabels.size());
        for (Map.Entry<Layer, Set<String>> e : hiddenLabels.entrySet()) {
            Layer l = e.getKey();
            Set<String> set = e.getValue();
            out.writeUTF(l.getUUID());
            out.writeInt(set.size());
            for (String key : set)
                out.writeUTF(key);
        }
    }

    public void load(LoadHelper helper) throws IOException {
        InputStream stream = helper.getInputStream();
        DataInputStream in = new DataInputStream(stream);

        // Custom labels are cleared before reading, so a stream without the "LABELS" marker leaves
        // none; hidden keys are not cleared and are only replaced for layers found in the stream.
        customLabels.clear();
        String part = in.readUTF();
        if (!"LABELS".equals(part))
            return;

        int layersCount = in.readInt();
        for (int l = 0; l < layersCount; ++l) {
            String layerUUID = in.readUTF();
            int entriesCount = in.readInt();
            Map<String, String> labels = new ConcurrentHashMap<>();
            // All entries are read even when the layer turns out to be unknown, which keeps the
            // stream positioned at the next record.
            for (int e = 0; e < entriesCount; ++e) {
                String key = in.readUTF();
                String value = in.readUTF();
                labels.put(key, value);
            }

            // Labels saved for a UUID the model no longer resolves are dropped.
            Layer layer = model.getLayerByUUID(layerUUID);
            if (layer != null)
                customLabels.put(layer, labels);
        }

        // A missing "HIDDEN" marker ends loading with only the labels restored.
        part = in.readUTF();
        if (!"HIDDEN".equals(part))
            return;

        layersCount = in.readInt();
        for (int l = 0; l < layersCount; ++l) {
            String layerUUID = in.readUTF();
            int entriesCount = in.readInt();
            Set<String> hiddenKeys = Collections.newSetFromMap(
            		new ConcurrentHashMap<String, Boolean>());
            for (int e = 0; e < entriesCount; ++e) {
                String key = in.readUTF();
                hiddenKeys.add(key);
            }

            // As with labels, hidden keys of an unknown layer were read but are discarded.
            Layer layer = model.getLayerByUUID(layerUUID);
            if (layer != null)
                hiddenLabels.put(layer, hiddenKeys);
        }
    }
}
