/*
 * Registry of loaded datasets kept in a multi-map keyed by dataset class, so several datasets can
 * share one key and be fetched by it.
 */
package com.welrania.via.data;

import com.welrania.via.utils.HashMultiMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataManager {

    private final HashMultiMap<Class<? extends Dataset>, Dataset> map = new HashMultiMap<>();

    // === primary add/remove methods ===

    public void addDataSet(Class<? extends Dataset> clazz, Dataset dataset) {
        map.put(clazz, dataset);
    }

    public boolean removeDataSet(Class<? extends Dataset> clazz, Dataset dataset) {
        return map.remove(clazz, dataset);
    }

    @SuppressWarnings("unchecked")
    public <T extends Dataset> T getDataSet(Class<T> clazz) {
        return (T) map.getOne(clazz);
    }

    @SuppressWarnings("unchecked")
    public <T extends Dataset> List<T> getAllDataSetsForClass(Class<T> clazz) {
        // Returns an empty immutable list for a null class or for a class with nothing registered,
        // so callers never get null.
        if (clazz == null) {
            return Collections.emptyList();
        }
        final List<Dataset> list = map.getAll(clazz);
        if (list == null) {
            return Collections.emptyList();
        }
        // The cast is unchecked, so every dataset registered under clazz must actually be a T.
        return (List<T>) (List) list;
    }

    public Set<Dataset> getAllDataSets () {
        // Collecting into a set collapses a dataset registered under several keys into one
        // element; the set's order is unspecified.
        final Set<Dataset> sets = new HashSet<>();

        for (final Class<? extends Dataset> k : map.keySet()) {
            sets.addAll(map.getAll(k));
        }

        return sets;
    }

}
