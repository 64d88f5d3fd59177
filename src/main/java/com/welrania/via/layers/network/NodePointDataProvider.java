/*
 * Presents a network layer's nodes as a table of point data. Column 0 is X, column 1 is Y, and
 * each node attribute from the layer's attribute manager follows in manager order. Names, types
 * and per-point values all rely on that order, so column i ≥ 2 refers to attribute i - 2. Data
 * points are created lazily, one per node as iteration advances, and read attribute values at time
 * 0.
 */
package com.welrania.via.layers.network;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.network.Node;
import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class NodePointDataProvider implements PointDataProvider {

	private final NetworkLayer network;
	
	NodePointDataProvider(NetworkLayer network) {
		this.network = network;
	}
	
	@Override
	public String getName() {
		return "Nodes (" + network.getName() + ")";
	}

	@Override
	public String[] getAttributeNames() {
        List<? extends Attribute> attributes = network.getNodeAttributesManager().getAttributes();

        int count = attributes.size();
        // Two leading slots hold the coordinate columns, so an empty attribute list yields just X
        // and Y.
        String[] names = new String[2 + count];
		names[0] = "X";
		names[1] = "Y";
		int i = 2;
        for (Attribute vp : attributes) {
			String name = vp.getName();
			names[i] = name;
			++i;
        }
        return names;
	}

	@Override
	public Class<?>[] getAttributeTypes() {
        List<? extends Attribute> attributes = network.getNodeAttributesManager().getAttributes();

        int count = attributes.size();
        Class<?>[] types = new Class[2 + count];
		types[0] = Double.class;
		types[1] = Double.class;
		int i = 2;
        for (Attribute vp : attributes) {
			// Discrete attributes and attributes of any other kind are declared as String; only
			// numeric ones are Double.
			if (vp instanceof DiscreteAttribute) {
				types[i] = String.class;
			} else if (vp instanceof NumericAttribute) {
				types[i] = Double.class;
			} else {
				types[i] = String.class;
			}
			++i;
        }
        return types;
	}

	@Override
	public long getDataVersion() {
		// A fixed version number that does not change when node data changes.
		return 1;
	}

	@Override
	public long size() {
		return network.getNodes().length;
	}

	@Override
	public Iterable<? extends DataPoint> getDataPoints() {
        // The attribute list is copied once per getDataPoints call, so every data point from that
        // call shares one snapshot, while each iterator() call rereads the current node array.
        final List<Attribute> attributes = new ArrayList<>(network.getNodeAttributesManager().getAttributes());

        return new Iterable<DataPoint>() {

            @Override
            public Iterator<DataPoint> iterator() {
                List<Node> nodes = Arrays.asList(network.getNodes());

                return new WrappingIterator<Node, DataPoint>(nodes.iterator()) {

                    @Override
                    public DataPoint wrap(Node s) {
                        return new NodeDataPoint(s, attributes);
                    }
                };
            }
        };
	}

	/**
	 * Adapts an iterator of S to one of T by calling wrap on each element as next is requested.
	 * remove is not overridden, so the Iterator default applies, which throws
	 * UnsupportedOperationException.
	 */
	private static abstract class WrappingIterator<S, T> implements Iterator<T> {
		
		private final Iterator<S> sourceIterator;

		WrappingIterator(Iterator<S> sourceIterator) {
			this.sourceIterator = sourceIterator;
		}
		
		@Override
		public boolean hasNext() {
			return sourceIterator.hasNext();
		}

		@Override
		public T next() {
			return wrap(sourceIterator.next());
		}

		public abstract T wrap(S source);
	}
	
	private static class NodeDataPoint implements DataPoint {
		
		private final Node node;

        private final List<Attribute> attributes;
		
		NodeDataPoint(Node n, List<Attribute> attributes) {
			this.node = n;
            this.attributes = attributes;
		}

		@Override
		public Object getAttribute(int attributeIndex) {
			if (attributeIndex == 0) {
				return node.getX();
			}
			
			if (attributeIndex == 1) {
				return node.getY();
			}
			
            // Columns 2 and up map back to attributes by subtracting the two coordinate columns,
            // e.g. index 4 reads attribute 2.
            Attribute provider = this.attributes.get(attributeIndex - 2);

			Object o = null;

			// Values are read by node id at time 0; an attribute that is neither discrete nor
			// numeric yields null.
			if (provider instanceof DiscreteAttribute) {
				o = ((DiscreteAttribute) provider).getValue(node.getId(), 0);
			}

			if (provider instanceof NumericAttribute) {
				o = ((NumericAttribute) provider).getValue(node.getId(), 0);
			}

			return o;
		}

		@Override
		public double getX() {
			return node.getX();
		}

		@Override
		public double getY() {
			return node.getY();
		}
		
	}
	
}
