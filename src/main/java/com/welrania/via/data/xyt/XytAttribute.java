package com.welrania.via.data.xyt;

/**
 * Base class for one named column of values, addressed by the item index in the container.
 */
public abstract class XytAttribute {

    protected final XytContainer container;

    protected final String attributeName;

    public XytAttribute(final XytContainer container,
            final String attributeName) {
        this.container = container;
        this.attributeName = attributeName;
    }

    public final String getAttributeName() {
        return attributeName;
    }
    
    /**
     * Returns the attribute value of item.
     */
    public abstract Object get(XytItem item);
    
    /**
     * Sets the attribute value of item.
     */
    public abstract void set(XytItem item, Object value);
    
    /**
     * Marks the end of the write phase. The internal structure
     * of the container attribute will be optimized.
     * 
     */
    public abstract void writeLock();
    
    /**
     * Removes all data that is currently stored in the XytAttribute.
     * 
     * This method has no effect on the container
     * attributes.
     */
    public abstract void clear();
    
    
}
