package com.welrania.via.gui.autocreatelayer;

import com.welrania.utils.data.CollectionUtils;
import com.welrania.via.layers.LayerFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings class to describe which LayerFactories should be automatically instantiated.
 */
public class AutoCreateSettings {

    /**
     * Autocreation is on unless a "false;" prefix was parsed.
     */
    private boolean isEnabled = true;

    /** Set that holds the full class name of the enabled layer factories. */
    private final Set<String> enabledClassNames = new HashSet<>();


    /**
     * Creates a settings object based on a String that describes the set of enabled classes.
     * The String is expected to contain full class names, optionally prefixed with "true;" or
     * "false;", as created with {@link #getAsString()}.
     * @param autocreateLayers The settings string that describes the set of enabled layers.
     */
    public AutoCreateSettings(String autocreateLayers) {
        // A missing setting means enabled with no layers, so isAutoCreate and hasSomeEnabled both
        // return false.
        if (autocreateLayers == null) {
            isEnabled = true;
            return;
        }

        // Strips the prefix, "true;" being 5 characters. A string without any prefix is treated as
        // enabled.
        if (autocreateLayers.startsWith("true;")) {
            isEnabled = true;
            enabledClassNames.addAll(
                    CollectionUtils.stringToSet(autocreateLayers.substring(5)));
        } else if (autocreateLayers.startsWith("false;")) {
            // "false;" is 6 characters; the stored names are kept, so re-enabling restores the
            // earlier selection.
            isEnabled = false;
            enabledClassNames.addAll(
                    CollectionUtils.stringToSet(autocreateLayers.substring(6)));
        } else {
            isEnabled = true;
            enabledClassNames.addAll(CollectionUtils.stringToSet(autocreateLayers));
        }
    }


    /**
     * Returns a String that represents the state of this object.
     * The String can be used as argument for the constructor or restored with
     * {@link #clear()}, {@link #setEnabled(boolean)} and {@link #add(LayerFactory)}.
     * @return A String that represents the set of enabled LayerFactories.
     */
    public String getAsString() {
        // Always writes the prefix, e.g. a disabled setting gives "false;" followed by the names,
        // which the constructor reads back as disabled.
        return isEnabled + ";" + CollectionUtils.setToString(enabledClassNames);
    }


    /**
     * Clear the set of enabled layers.
     */
    public void clear() {
        enabledClassNames.clear();
    }


    /**
     * Sets the autocreation to be enabled or disabled.
     * @param isEnabled TRUE enables the autocreation, FALSE disables it.
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }


    /**
     * Checks if the autocreation is enabled.
     * @return TRUE if enabled, FALSE otherwise.
     */
    public boolean isEnabled() {
        return isEnabled;
    }


    /**
     * Adds a LayerFactory to the set of enabled LayerFactories.
     * @param factory The LayerFactory to add.
     */
    public void add(LayerFactory factory) {
        // Stored by class name, so all instances of one factory class share a single entry.
        enabledClassNames.add(factory.getClass().getCanonicalName());
    }


    /**
     * Checks if the given factory is enabled for autocreate.
     * @param factory The LayerFactory to check.
     * @return TRUE if the given factory is enabled for autocreate, FALSE otherwise.
     */
    public boolean isAutoCreate(LayerFactory factory) {
        // The enabled flag masks the stored names, so this returns false for every factory while
        // disabled.
        return isEnabled && enabledClassNames.contains(factory.getClass().getCanonicalName());
    }


    /**
     * @return TRUE if autocreation is enabled and some LayerFactories are enabled as well.
     */
    public boolean hasSomeEnabled() {
        return isEnabled && !enabledClassNames.isEmpty();
    }
}
