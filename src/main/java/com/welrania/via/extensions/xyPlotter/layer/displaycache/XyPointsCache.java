/*
 * Base for the point caches of an XyLayer. The constructor takes the layer's display settings and
 * creates empty enumerators for labels, symbol painters and chart painters. It then builds
 * XyPointSettings around those same painter enumerators, so fixed painter options and per-point
 * painters share one index space. Subclasses provide point iteration, lookup by index and time,
 * painter lookup and nearest-point queries.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.utils.data.Enumerator;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;

import java.util.Collection;

public abstract class XyPointsCache {
    /**
     * minTime starts at +∞ and maxTime at −∞, so any finite time compares smaller or larger, and
     * the getters report NaN while a bound is still infinite.
     */
    float minTime = Float.POSITIVE_INFINITY;

    float maxTime = Float.NEGATIVE_INFINITY;

    ChartRange chartRange = new ChartRange();

    final XyLayer layer;

    private final Preferences.KnownCrs sourceCrs;

    private final Preferences.KnownCrs targetCrs;

    final XyDisplaySettingsData displaySettings;

    final XyPointSettings dataSettings;

    public final Enumerator<String> labels;

    public final Enumerator<SymbolPainter> painters;

    public final Enumerator<ChartPainter> chartPainters;

    XyPointsCache(XyLayer layer, Preferences.KnownCrs sourceCrs, Preferences.KnownCrs targetCrs) {
        this.layer = layer;
        this.sourceCrs = sourceCrs;
        this.targetCrs = targetCrs;
        this.displaySettings = layer.getDisplaySettingsData();
        this.labels = new Enumerator<>();
        this.painters = new Enumerator<>();
        this.chartPainters = new Enumerator<>();

        // Built last because it needs the display settings and painter enumerators created above.
        this.dataSettings = new XyPointSettings(layer, displaySettings, painters, chartPainters);
    }

    public final float getMinTime() {
        // An infinite bound means no finite time is set, so NaN is returned instead.
        return Float.isInfinite(minTime) ? Float.NaN : minTime;
    }

    public final float getMaxTime() {
        return Float.isInfinite(maxTime) ? Float.NaN : maxTime;
    }

    public abstract Iterable<XyPoint> points();

    public abstract Iterable<XyPoint> points(float time);

    public abstract XyPoint getPoint(int index, float time);

    public abstract SymbolPainter getPainter(int index);

    public abstract ChartPainter getChartPainter(int index);

    public abstract XyPoint getNearestPoint(float x, float y, float maxDistance);

    public abstract Collection<XyPoint> getAllNearestPoints(float x, float y, float maxDistance);

    public final Preferences.KnownCrs getTargetCrs() {
        return targetCrs;
    }

    public Preferences.KnownCrs getSourceCrs() {
        return sourceCrs;
    }
}
