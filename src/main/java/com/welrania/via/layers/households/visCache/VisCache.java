/*
 * Base type for the point caches of a visual layer. Subclasses answer region and nearest-point
 * queries and report the coordinate system and version they were built for; createStatic returns
 * the builder for the static implementation.
 */
package com.welrania.via.layers.households.visCache;

import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.layers.AbstractLayer;

import java.util.function.Consumer;

/**
 * A cache with all information on all points at all times for a visual layer.
 */
public abstract class VisCache {

    /**
     * The time bounds start at positive and negative infinity, so the first real time replaces
     * them; the getters return NaN while a bound is still infinite.
     */
    float minTime;
    float maxTime;

    VisCache() {
        this.minTime = Float.POSITIVE_INFINITY;
        this.maxTime = Float.NEGATIVE_INFINITY;
    }

    public static StaticVisCacheBuilder createStatic(int size, AbstractLayer.Extent extent, AttributesManager<?> attributes,
            Preferences.KnownCrs targetCrs,
            long version) {
        return new StaticVisCacheBuilder(size, extent, attributes, targetCrs, version);
    }

    public final float getMinTime() {
        return Float.isInfinite(minTime) ? Float.NaN : minTime;
    }

    public final float getMaxTime() {
        return Float.isInfinite(maxTime) ? Float.NaN : maxTime;
    }

    public abstract void forEachInRegion(double x1, double y1, double x2, double y2, Consumer<VisPoint> consumer);

    public abstract Iterable<VisPoint> getAllNearest(double x, double y);

    public abstract Preferences.KnownCrs getTargetCrs();
    
    public abstract long getVersion();

}
