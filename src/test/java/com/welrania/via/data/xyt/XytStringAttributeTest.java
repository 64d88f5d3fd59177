package com.welrania.via.data.xyt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XytStringAttributeTest {

    /**
     * Three items, the middle one without a value, in one partly filled block made read-only by
     * writeLock: filtering for null finds only the middle item.
     */
    @Test
    void nullFilterOnLockedPartialBlockStopsAtContainerSize() {
        XytContainer container = new XytContainer();
        XytStringAttribute name = container.createStringAttribute("name");
        container.addItem().with(name, "a");
        container.addItem();
        container.addItem().with(name, "b");
        container.writeLock();

        XytItemSet result = container.filterBy(name, XytStringAttribute.exact(null, false));
        assertEquals(1, result.size());
        assertEquals(1, result.iterator().next().getItemIndex());
    }
}
