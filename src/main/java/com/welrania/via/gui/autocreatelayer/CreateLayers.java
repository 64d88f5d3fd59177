/*
 * Creates a layer for each enabled factory whose datasets can be resolved from the model's data
 * manager, but only when at least one resolved required dataset is among the newly added sources.
 * The public doAutoCreate filters the registry's factories with AutoCreateSettings.isAutoCreate
 * and passes each one to the private overload, which builds a key-to-dataset map and returns a
 * layer or null. Non-null layers are added to the model.
 */
package com.welrania.via.gui.autocreatelayer;

import com.welrania.utils.data.CollectionUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Tries to create Layers in the ViaModel for all enabled layer factories; based on the ones that are
 * part of the given auto create settings and the given new data sources.
 */
public class CreateLayers {

    private final AutoCreateSettings settings;

    private final ViaModel model;


    public CreateLayers(AutoCreateSettings settings, ViaModel model) {
        this.settings = settings;
        this.model = model;
    }


    /**
     * With autocreation disabled, isAutoCreate is false for every factory, so nothing is created.
     * With no arguments, no dataset counts as new, so no layer is created either.
     */
    public synchronized void doAutoCreate(Dataset... newDataSources) {
        Collection<? extends LayerFactory> factories = model.registry().findAll(LayerFactory.class);
        for (LayerFactory lf : factories) {
            if (settings.isAutoCreate(lf)) {
                Layer layer = doAutoCreate(lf, newDataSources);
                if (layer != null) {
                    model.addLayer(layer);
                }
            }
        }
    }


    private Layer doAutoCreate(LayerFactory factory, Dataset[] newDataSources) {
        boolean usesNewDS = false;
        Map<String, Dataset> resolved = new HashMap<>();
        Map<String, Class<? extends Dataset>> required = factory.getRequiredDataSets();
        if (required != null) {
            for (Entry<String, Class<? extends Dataset>> e : required.entrySet()) {
                List<? extends Dataset> list = model.getDataManager().getAllDataSetsForClass(
                        e.getValue());
                // If no dataset of the required class exists, this factory is skipped.
                if (list.isEmpty()) {
                    return null;
                }
                // A single candidate is used even when it is not new, and only marks the layer as
                // using new data if it is among newDataSources.
                if (list.size() == 1) {
                    Dataset ds = list.get(0);
                    if (CollectionUtils.arrayContains(newDataSources, ds)) {
                        usesNewDS = true;
                    }
                    resolved.put(e.getKey(), ds);
                } else {
                    // With several candidates, the first one found in newDataSources wins. For
                    // example, with datasets A and B of the class and new sources {B}, B is
                    // chosen; with no new sources the requirement is ambiguous and the factory is
                    // skipped.
                    for (Dataset ds : list) {
                        if (CollectionUtils.arrayContains(newDataSources, ds)) {
                            usesNewDS = true;
                            resolved.put(e.getKey(), ds);
                            break;
                        }
                    }
                    if (resolved.get(e.getKey()) == null) {
                        return null;
                    }
                }
            }
        }
        // Optional keys never make a factory fail and never count as new data. A key with no
        // candidate, or with several candidates of which none is new, is simply left out of
        // resolved.
        Map<String, Class<? extends Dataset>> optional = factory.getOptionalDataSets();
        if (optional != null) {
            for (Entry<String, Class<? extends Dataset>> e : optional.entrySet()) {
                List<? extends Dataset> list = model.getDataManager().getAllDataSetsForClass(
                        e.getValue());
                if (list.size() == 1) {
                    Dataset ds = list.get(0);
                    resolved.put(e.getKey(), ds);
                } else {
                    for (Dataset ds : list) {
                        if (CollectionUtils.arrayContains(newDataSources, ds)) {
                            resolved.put(e.getKey(), ds);
                            break;
                        }
                    }
                }
            }
        }
        // A factory whose required map is null or empty never sets usesNewDS, so it is never
        // auto-created.
        if (usesNewDS) {
            return factory.createLayer(resolved);
        }
        return null;
    }
}
