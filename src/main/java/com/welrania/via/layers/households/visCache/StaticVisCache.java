/*
 * Stores a fixed number of display points as packed binary records in a growable byte buffer and
 * indexes them by point index in a quadtree. The builder calls add once per index, which writes a
 * record, keeps its byte offset in positions and inserts the index into the quadtree. Queries ask
 * the quadtree for indices and decode their records into a reused VisPoint. The settings flags fix
 * which optional fields a record holds, so write and doLoad must handle the same fields in the
 * same order. Ids, labels and painters are stored as integer indexes and resolved through the
 * three enumerators.
 */
package com.welrania.via.layers.households.visCache;

import com.welrania.utils.collections.IntSet;
import com.welrania.utils.data.Enumerator;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.ScalableByteBuffer;
import com.welrania.utils.data.quadtree.VisualIntQuadTree;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.Iterator;
import java.util.function.Consumer;

public class StaticVisCache extends VisCache {

    private final VisCacheSettings settings;
    /**
     * Byte offset of each point's record, indexed by point index; it has exactly pointCount slots,
     * so valid indices run from 0 to pointCount - 1.
     */
    private final long[] positions;
    private final VisualIntQuadTree quadTree;
    private final ScalableByteBuffer byteData;
    public final Enumerator<Id> ids = new Enumerator<>();
    public final Enumerator<String> labels = new Enumerator<>();
    public final Enumerator<SymbolPainter> painters = new Enumerator<>();
    private final Preferences.KnownCrs targetCrs;
    private final long version;

    StaticVisCache(int pointCount, VisCacheSettings settings, AbstractLayer.Extent extent,
            Preferences.KnownCrs targetCrs,
            long version) {
        this.settings = settings;
        this.positions = new long[pointCount];
        this.targetCrs = targetCrs;
        this.version = version;

        int requiredRowSize = settings.getRequiredBytesForOneRecord();
        // initial buffer is capped at 64 MiB
        int initialCapacity = (int) Math.min((long) requiredRowSize * pointCount, 67108864L);
        this.byteData = new ScalableByteBuffer(initialCapacity);

        // The quadtree stores only int indices and gets coordinates through this adaptor, which
        // decodes the record of index i into one scratch point. It remembers the last decoded
        // index, so a getX followed by getY for the same index decodes the record only once.
        this.quadTree = new VisualIntQuadTree(extent.minX, extent.minY, extent.maxX, extent.maxY, new VisualIntQuadTree.ObjectAdaptor() {
            VisPoint pt = new VisPoint(settings);
            int currentlyLoadedPt = -1;

            @Override
            public double getX(int i) {
                loadPoint(i);
                return pt.x;
            }

            @Override
            public double getY(int i) {
                loadPoint(i);
                return pt.y;
            }

            private void loadPoint(int i) {
                if (currentlyLoadedPt != i) {
                    doLoad(positions[i], pt);
                    currentlyLoadedPt = i;
                }
            }
        });
    }

    /**
     * One VisPoint is reused for every consumer call, so a consumer must copy any values it keeps.
     * Defaults are set once, so fields the records do not store keep the settings' defaults, while
     * stored fields are overwritten for each point.
     */
    public void forEachInRegion(double x1, double y1, double x2, double y2, Consumer<VisPoint> consumer) {
        VisPoint pt = new VisPoint(settings);
        setDefaults(pt);
        quadTree.forEachInRegion(x1, y1, x2, y2, i -> {
            load(i, pt);
            consumer.accept(pt);
        });
    }

    /**
     * The quadtree query runs at once, but decoding is lazy. Every iterator() call wraps the same
     * IntIterator, so the indices can be walked only once in total, and each next() refills and
     * returns the same VisPoint.
     */
    public Iterable<VisPoint> getAllNearest(double x, double y) {
        IntSet indices = quadTree.getAllNearest(x, y);
        IntSet.IntIterator iter = indices.iterator();
        VisPoint pt = new VisPoint(settings);
        setDefaults(pt);
        return () -> new Iterator<VisPoint>() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public VisPoint next() {
                load(iter.next(), pt);
                return pt;
            }
        };
    }

    /**
     * positions[index] is set before quadTree.put, because put may call the adaptor, which reads
     * the record through positions[index].
     */
    void add(int index, VisPoint pt) {
        long position = write(pt);
        positions[index] = position;
        quadTree.put(index);
    }

    /**
     * Painter index 0 is the first painter registered in painters, and the builder registers its
     * default painter right after it creates the cache. A labelIndex of -1 is used when labels are
     * not stored. The default color is the default symbol color with the default transparency
     * applied.
     */
    private void setDefaults(VisPoint pt) {
        pt.painterIndex = 0;
        pt.painter = painters.get(pt.painterIndex);
        pt.size = settings.defaultSymbolSize;
        pt.color = ColorUtils.applyTransparency(settings.defaultSymbolColor, settings.defaultSymbolTransparency);
        pt.rotation = settings.defaultRotation;
        pt.labelSize = settings.defaultLabelSize;
        pt.labelColor = settings.defaultLabelColor;
        pt.labelBackgroundColor = settings.defaultLabelBackgroundColor;
        pt.labelPosition = settings.defaultLabelPosition;
        pt.labelIndex = -1;
    }

    /**
     * The buffer lock is held from positioning to the last put, because every put advances the
     * buffer's shared position. A record starts with 16 fixed bytes (id index, x, y, original
     * index), followed by one 4-byte field per enabled flag. For example, with only the painter
     * and color flags set, 24 bytes are written.
     */
    private long write(VisPoint pt) {
        byteData.lock();
        long position = byteData.getPositionForCapacity(settings.getRequiredBytesForOneRecord());
        byteData.position(position);
        byteData.putInt(pt.idIndex);
        byteData.putFloat(pt.x);
        byteData.putFloat(pt.y);
        byteData.putInt(pt.origIndex);
        if (settings.hasPainter) {
            byteData.putInt(pt.painterIndex);
        }
        if (settings.hasSize) {
            byteData.putFloat(pt.size);
        }
        if (settings.hasRotation) {
            byteData.putFloat(pt.rotation);
        }
        if (settings.hasColor) {
            byteData.putInt(pt.color);
        }
        if (settings.hasStartTime) {
            byteData.putFloat(pt.startTime);
        }
        if (settings.hasEndTime) {
            byteData.putFloat(pt.endTime);
        }
        if (settings.hasLabel) {
            byteData.putInt(pt.labelIndex);
        }
        if (settings.hasLabelColor) {
            byteData.putInt(pt.labelColor);
        }
        if (settings.hasLabelSize) {
            byteData.putFloat(pt.labelSize);
        }
        if (settings.hasLabelPosition) {
            // The label position is stored as its enum ordinal, and doLoad maps it back through
            // LabelPosition.values().
            byteData.putInt(pt.labelPosition.ordinal());
        }
        byteData.unlock();
        return position;
    }

    /**
     * Sets the point's index and then decodes the record at the offset that add stored for that
     * index.
     */
    public void load(int index, VisPoint pt) {
        pt.setIndex(index);
        long position = positions[index];
        doLoad(position, pt);
    }

    /**
     * Reads the fields under the same flags and in the same order as write. Fields whose flag is
     * off are left untouched, so they keep whatever the point held before, such as the values from
     * setDefaults. The id, painter and label objects are resolved from their stored indexes
     * through the enumerators.
     */
    private void doLoad(long position, VisPoint pt) {
        byteData.lock();
        byteData.position(position);
        pt.idIndex = byteData.getInt();
        pt.id = ids.get(pt.idIndex);
        pt.x = byteData.getFloat();
        pt.y = byteData.getFloat();
        pt.origIndex = byteData.getInt();
        if (settings.hasPainter) {
            pt.painterIndex = byteData.getInt();
            pt.painter = painters.get(pt.painterIndex);
        }
        if (settings.hasSize) {
            pt.size = byteData.getFloat();
        }
        if (settings.hasRotation) {
            pt.rotation = byteData.getFloat();
        }
        if (settings.hasColor) {
            pt.color = byteData.getInt();
        }
        if (settings.hasStartTime) {
            pt.startTime = byteData.getFloat();
        }
        if (settings.hasEndTime) {
            pt.endTime = byteData.getFloat();
        }
        if (settings.hasLabel) {
            pt.labelIndex = byteData.getInt();
            pt.label = labels.get(pt.labelIndex);
        }
        if (settings.hasLabelColor) {
            pt.labelColor = byteData.getInt();
        }
        if (settings.hasLabelSize) {
            pt.labelSize = byteData.getFloat();
        }
        if (settings.hasLabelPosition) {
            pt.labelPosition = LabelPosition.values()[byteData.getInt()];
        }
        byteData.unlock();
    }

    @Override
    public Preferences.KnownCrs getTargetCrs() {
        return targetCrs;
    }

    @Override
    public long getVersion() {
        return version;
    }
}
