/*
 * Finds the ByteBuffer block that holds an item by dividing the item's index by the container's
 * block size, returning null when that block index is beyond the stored blocks.
 */
package com.welrania.via.data.xyt;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class XytBlockManager {

    private final XytContainer container;
    
    private final ArrayList<ByteBuffer> blocks = new ArrayList<>();
    
    public XytBlockManager(final XytContainer container) {
        this.container = container;
    }
    
    public ByteBuffer getBlock(final XytItem item) {
        int idx = getBlockIndex(item);
        if (idx < blocks.size()) {
            return blocks.get(idx);
        } else {
            return null;
        }
    }
    
    private int getBlockIndex(final XytItem item) {
        // With a block size of 50000, item index 120000 gives block 2.
        return (int) (item.getItemIndex() / container.getBlockSize());
    }
    
    
}
