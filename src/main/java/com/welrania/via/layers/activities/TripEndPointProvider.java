/*
 * Presents each trip relation as a point at its destination coordinates, passing through the
 * relation provider's attribute names, types, data version and count unchanged. Points are built
 * lazily during iteration, one wrapper per relation, and read their attributes and coordinates
 * from that relation when asked.
 */
package com.welrania.via.layers.activities;

import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.data.relations.RelationData;

import java.util.Iterator;

public class TripEndPointProvider implements PointDataProvider {
  private final TripsRelationProvider relationProvider;

  public TripEndPointProvider(TripsRelationProvider relationProvider) {
    this.relationProvider = relationProvider;
  }

  public String getName() {
    return "Trip End Locations";
  }

  /**
   * Points carry the relation's own attributes, so these names and types line up with the indices
   * passed to getAttribute.
   */
  public String[] getAttributeNames() {
    return relationProvider.getAttributeNames();
  }

  public Class<?>[] getAttributeTypes() {
    return relationProvider.getAttributeTypes();
  }

  public long getDataVersion() {
    return relationProvider.getDataVersion();
  }

  /**
   * One point per relation, so the count equals the relation count.
   */
  public long size() {
    return relationProvider.size();
  }

  public Iterable<? extends DataPoint> getDataPoints() {
    // new Iterable that wraps the RelationData objects with EndDataPoint objects
    return new Iterable<DataPoint>() {

      @Override
      public Iterator<DataPoint> iterator() {
        // Each pass takes a fresh iterator over the relations.
        final Iterator<? extends RelationData> iter = relationProvider.getRelations().iterator();
        // new Iterator that gets the underlying RelationData, and wraps as EndDataPoint
        return new Iterator<DataPoint>() {

          @Override
          public boolean hasNext() {
            return iter.hasNext();
          }

          @Override
          public DataPoint next() {
            // A null relation passes through as a null point rather than being wrapped.
            final RelationData rel = iter.next();
            if (rel == null) {
              return null;
            }
            return new EndDataPoint(rel);
          }

          @Override
          public void remove() {
            // The view is read-only, so points cannot be removed through it.
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  /**
   * Wraps one relation without copying its values; getX and getY return its to-coordinates, and
   * attributes come from the same relation.
   */
  private static class EndDataPoint implements DataPoint {
    private final RelationData data;

    public EndDataPoint(RelationData data) {
      this.data = data;
    }

    public Object getAttribute(int attributeIndex) {
      return data.getAttribute(attributeIndex);
    }

    @Override
    public double getX() {
      return data.getToX();
    }

    @Override
    public double getY() {
      return data.getToY();
    }
  }
}
