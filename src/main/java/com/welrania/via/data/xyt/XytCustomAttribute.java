package com.welrania.via.data.xyt;

/**
 * An attribute that uses a CustomXytConverter to convert
 * any kind of object from its byte representation.
 * 
 */
public class XytCustomAttribute extends XytAttribute {

    private final CustomXytConverter converter;
    
    public XytCustomAttribute(final XytContainer container, final String attributeName, final CustomXytConverter converter) {
        super(container, attributeName);

        this.converter = converter;
    }

    /**
     * Stores nothing; values given here are discarded.
     */
    @Override
    public void set(final XytItem item, final Object value) {
        
    }

    @Override
    public Object get(final XytItem item) {
        // Always passes null to the converter, so what comes back depends only on how the
        // converter treats null.
        byte[] bytes = null;
        Object object = this.converter.bytesToObject(bytes);
        
        return object;
    }

    @Override
    public void writeLock() {
    }
    
    /**
     * Removes all data that is currently stored in the XytAttribute.
     */
    public void clear() {
    }


}
