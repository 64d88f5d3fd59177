/*
 * Holds a set of item indices in a LongSet and hands them out as XytItem objects. Filters fill one
 * by adding indices, and intersect and union combine two sets into a new one.
 */
package com.welrania.via.data.xyt;

import com.welrania.utils.collections.LongSet;

import java.util.Iterator;

@SuppressWarnings("unused")
public class XytItemSet implements Iterable<XytItem> {

    private final LongSet resultSet = new LongSet();

    /*package*/ void addItem(XytItem item) {
        resultSet.add(item.getItemIndex());
    }

    /*package*/ void addItem(long index) {
        resultSet.add(index);
    }

    /*package*/ void addAll(XytItemSet set) {
        resultSet.addAll(set.resultSet);
    }

    @Override
    public Iterator<XytItem> iterator() {
        return new Iterator<XytItem>() {
            private final LongSet.LongIterator iter = resultSet.iterator();

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public XytItem next() {
                // Each call creates a new XytItem for the stored index, so callers never get back
                // the item objects that were added.
                return new XytItem(iter.next());
            }

            @Override
            public void remove() {
                // Removal through the iterator throws, so the set changes only through the
                // package-private add methods.
                throw new UnsupportedOperationException();
            }
        };
    }

    public long size() {
        return resultSet.size();
    }

    public static XytItemSet intersect(XytItemSet set1, XytItemSet set2) {
        XytItemSet result = new XytItemSet();
        // The result is filled from set1 and then narrowed to the indices that set2 also holds.
        result.resultSet.addAll(set1.resultSet);
        result.resultSet.retainAll(set2.resultSet);
        return result;
    }

    public static XytItemSet union(XytItemSet set1, XytItemSet set2) {
        XytItemSet result = new XytItemSet();
        result.resultSet.addAll(set1.resultSet);
        result.resultSet.addAll(set2.resultSet);
        return result;
    }

}
