package com.welrania.via.data.xyt;

/**
 * Reference to an item by its index.
 */
@SuppressWarnings("unused")
public class XytItem {

    /**
     * Mutable only from within the package so one XytItem can be reused across indices.
     */
    private long itemIndex;

    /**
     * Construct item with given index.
     *
     * @param itemIndex Item index.
     */
    public XytItem(long itemIndex) {
        this.itemIndex = itemIndex;
    }

    /**
     * Set item index.
     *
     * @param itemIndex Item index.
     */
    void setItemIndex(long itemIndex)
    {
        this.itemIndex = itemIndex;
    }
    
    /**
     * Get item index.
     *
     * @return Item index.
     */
    public long getItemIndex() {
        return itemIndex;
    }
}
