/*
 * An id set loaded from a file, whose description is a value given at construction, such as the
 * file path that FileBasedIdSetFactory passes in.
 */
package com.welrania.via.data.idsets;

import com.welrania.utils.data.Id;

import java.util.Set;

public class FileBasedIdSet extends AbstractIdSet {
    private final String description;

    public FileBasedIdSet(final Set<Id> ids, final String name, final String description) {
        super(ids, name);
        this.description = description;
    }

    @Override
    public String getDescription() {
        return this.description;
    }
}
