package com.welrania.via.data.xyt;

import java.util.HashMap;
import java.util.Map;

/**
*
* This class is used to store a large number of Items which have
* various attributes.
* 
*/
public class XytContainer {
    
    /**
     * Current number of stored items in this container.
     */
    private long itemCount = 0;
    
    /**
     * Number of items per block.
     */
    private final static int BLOCK_SIZE = 50000;
    
    /**
     * Keyed by name, so creating an attribute with a name already used replaces the earlier one in
     * this map.
     */
    private final Map<String, XytAttribute> attributes = new HashMap<>();
    
    /** Creates a new Double-Attribute for this container. */
    public XytDoubleAttribute createDoubleAttribute(final String attributeName) {
        XytDoubleAttribute attribute = new XytDoubleAttribute(this, attributeName);
        this.attributes.put(attributeName, attribute);
        
        return attribute;
    }

    /** Creates a new Float-Attribute for this container. */
    public XytFloatAttribute createFloatAttribute(final String attributeName) {
        XytFloatAttribute attribute = new XytFloatAttribute(this, attributeName);
        this.attributes.put(attributeName, attribute);
        
        return attribute;
    }
    
    /** Creates a new Integer-Attribute for this container. */
    public XytIntAttribute createIntAttribute(final String attributeName) {
        XytIntAttribute attribute = new XytIntAttribute(this, attributeName);
        this.attributes.put(attributeName, attribute);
        
        return attribute;
    }
    
    /** Creates a new Integer-Attribute for this container. */
    public XytIntAttribute createIntAttribute(final String attributeName, final int missingValue) {
        XytIntAttribute attribute = new XytIntAttribute(this, attributeName, missingValue);
        this.attributes.put(attributeName, attribute);
        
        return attribute;
    }
    
    /** Creates a new String-Attribute for this container. */
    public XytStringAttribute createStringAttribute(final String attributeName) {
        XytStringAttribute attribute = new XytStringAttribute(this, attributeName);
        this.attributes.put(attributeName, attribute);
        
        return attribute;
    }
    
    /** Adds a new item to this container and returns a builder for it. */
    public XytItemBuilder addItem() {
        // Indexes are handed out in order from 0, and the count grows before the builder is
        // returned.
        long itemIdx = itemCount;
        itemCount++;
        
        return new XytItemBuilder(itemIdx);
    }
    
    /** Creates a custom attribute that can handle your own classes. */
    public XytAttribute createCustomAttribute(final String attributeName, final CustomXytConverter converter) {
        // Unlike the other create methods, this attribute isn't added to the map, so writeLock,
        // clear and clearAttributes don't reach it.
        return new XytCustomAttribute(this, attributeName, converter);
    }
    
    /** Returns the number of items stored in this container. */
    public long size() {
        return itemCount;
    }

    /** Creates a new item instance for index. */
    public XytItem getItem(final long index) {
        // Creates a fresh handle without checking that index is below size().
        return new XytItem(index);
    }

    /** Updates the index of item to index. */
    public void updateItem(final XytItem item, final long index) {
        // Moves an existing handle to another index, so one object can be reused while iterating.
        item.setItemIndex(index);
    }

    /**
     * Marks the write phase as complete. The internal structure
     * of the container attributes will be optimized.
     */
    public void writeLock() {
        // After this, the compressed blocks of double and float attributes throw on put.
        for (XytAttribute attr : attributes.values()) {
            attr.writeLock();
        }
    }

    /**
     * Returns the XytItemSet that is contained in this container
     * and that has matched the filterMethod.
     */
    public XytItemSet filterBy(final XytFilterMethod filterMethod) {
        // Tests every index from 0 to size() - 1 in order, so the result is sorted by index.
        XytItemSet result = new XytItemSet();
        
        long max = size();
        for (long idx = 0; idx < max; idx++) {
            XytItem item = new XytItem(idx);
            if (filterMethod.matches(item)) {
                result.addItem(item);
            }
        }
        
        return result;
    }

    /**
     * Returns the XytItemSet containing all items in this container
     * whose value of att matches filterMethod.
     */
    public XytItemSet filterBy(final XytDoubleAttribute att, final XytDoubleAttribute.XytDoubleFilterMethod filterMethod) {
        // Reads only the blocks that att has allocated, so items beyond its last block are never
        // matched.
        return att.filterBy(filterMethod);
    }

    
    /**
     * Returns the XytItemSet containing all items in this container
     * whose value of att matches filterMethod.
     */
    public XytItemSet filterBy(final XytStringAttribute att, final XytStringAttribute.XytStringFilterMethod filterMethod) {
        return att.filterBy(filterMethod);
    }

    /**
     * Returns the number of items per block.
     */
    int getBlockSize() {
        return BLOCK_SIZE;
    }
    
    /** Clears the container */
    public void clear() {
        // Attributes remain registered but lose their data; new items start again at index 0.
        itemCount = 0;

        for (XytAttribute attr : attributes.values()) {
            attr.clear();
        }
    }
    
    /** Clears all attributes. */
    public void clearAttributes() {
        for (XytAttribute attr : attributes.values()) {
            attr.clear();
        }
        attributes.clear();
    }
}
