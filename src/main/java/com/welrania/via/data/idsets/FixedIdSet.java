/*
 * An id set whose ids are fixed at construction, with a description supplied by the caller; it
 * adds nothing else to AbstractIdSet.
 */
package com.welrania.via.data.idsets;

import com.welrania.utils.data.Id;

import java.util.Set;

public class FixedIdSet extends AbstractIdSet {
    private final String description;

    public FixedIdSet(final Set<Id> ids, final String name, final String description) {
        super(ids, name);
        this.description = description;
    }

    @Override
    public String getDescription() {
        return this.description;
    }
}
