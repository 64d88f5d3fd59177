package com.welrania.via.legend;

import com.welrania.via.layers.Layer;

import javax.swing.Icon;

/**
 * Entry of the legend
 */
public class ViaLegendEntry {
    /**
     * Labels and visibility are not kept in the entry but in the legend, keyed by layer and key,
     * so they are saved and restored there.
     */
    protected final ViaLegend legend;
    private final Layer layer;
    private final String key;
    private Icon icon;
    private String name;

    /* package */ ViaLegendEntry(ViaLegend legend, Layer layer, String key,
            Icon icon, String name) {
        this.legend = legend;
        this.layer = layer;
        this.key = key;
        this.icon = icon;
        this.name = name;
    }

    /**
     * @return the layer that this entry belongs to.
     */
    public Layer layer() {
        return layer;
    }

    /**
     * @return the key of this entry, which identify the specific legend item.
     */
    public String getKey() {
        return key;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        // Any change to icon or name makes the legend notify all its listeners.
        legend.entryUpdated(this);
    }

    public void setName(String name) {
        this.name = name;
        legend.entryUpdated(this);
    }

    /**
     * @return the label that was set by the user for this entry
     */
    public String getCustomLabel() {
        // Read from the legend on every call, so a label loaded or changed there shows here at
        // once.
        return legend.getCustomLabel(layer, key);
    }

    /**
     * @param label set to null to remove a custom label
     */
    public void setCustomLabel(String label) {
        // A null label removes the stored label, so getCustomLabel then returns null.
        legend.setCustomLabel(layer, key, label);
    }

    /**
     * @return if the entry should be shown in the legend
     */
    public boolean isShown() {
        return legend.isVisible(layer, key);
    }

    public void setIsShown(boolean isShown) {
        // Hidden state lives in the legend by layer and key, so entries sharing both share
        // visibility.
        legend.setVisible(layer, key, isShown);
    }

    @Override
    public String toString() {
        return getKey();
    }
}
