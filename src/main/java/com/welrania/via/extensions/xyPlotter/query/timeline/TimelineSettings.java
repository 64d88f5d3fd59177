/*
 * Holds the choices for one XY layer's timeline chart: the plotted numeric attribute, an optional
 * filter on an ID attribute value, and the point color and size. Each setter stores its value and
 * then calls every registered listener, even when the value is unchanged. The constructor defaults
 * the attribute to the layer's first numeric attribute. For grouping layers it also defaults the
 * ID attribute to the group attribute. Listeners live in a copy-on-write list, so they can be
 * added or removed while a notification is running.
 */
package com.welrania.via.extensions.xyPlotter.query.timeline;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimelineSettings {
    private final XyLayer layer;
    /**
     * Stays null when the layer has no numeric attribute.
     */
    private NumericAttribute attribute = null;
    private boolean idFiltering = false;
    /**
     * No setter for this is shown here; it stays null unless the layer is grouping.
     */
    private String idAttribute = null;
    private String idValue = "";

    private int pointColor = 0xff000000;
    private float pointSize = 1f;

    private final List<SettingsChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    TimelineSettings(final XyLayer layer) {
        this.layer = layer;

        // select first numeric attribute by default:
        for (Attribute attr : this.layer.attributes().getAttributes()) {
            if (attr instanceof NumericAttribute) {
                attribute = (NumericAttribute) attr;
                break;
            }
        }

        // if grouping, select the group attribute as default:
        if (this.layer.isGrouping()) {
            idAttribute = this.layer.getGroupAttributeName();
        }
    }

    public XyLayer getLayer() {
        return layer;
    }

    public void setAttribute(NumericAttribute attribute) {
        this.attribute = attribute;
        settingsChanged();
    }

    public NumericAttribute getAttribute() {
        return attribute;
    }

    String getIdAttribute() {
        return idAttribute;
    }

    void setIdFiltering(boolean doFiltering) {
        idFiltering = doFiltering;
        settingsChanged();
    }

    boolean isIdFiltering() {
        return idFiltering;
    }

    void setIdValue(String id) {
        idValue = id;
        settingsChanged();
    }

    String getIdValue() {
        return idValue;
    }

    void setPointColor(int pointColor) {
        this.pointColor = pointColor;
        settingsChanged();
    }

    int getPointColor() {
        return pointColor;
    }

    void setPointSize(float pointSize) {
        this.pointSize = pointSize;
        settingsChanged();
    }

    float getPointSize() {
        return pointSize;
    }

    /**
     * Listeners are called in registration order on the calling thread.
     */
    private void settingsChanged() {
        for (SettingsChangeListener listener : changeListeners) {
            listener.notifySettingsChanged();
        }
    }

    public void addChangeListener(SettingsChangeListener listener) {
        this.changeListeners.add(listener);
    }

    public void removeChangeListener(SettingsChangeListener listener) {
        this.changeListeners.remove(listener);
    }

    public interface SettingsChangeListener {
        void notifySettingsChanged();
    }
}
