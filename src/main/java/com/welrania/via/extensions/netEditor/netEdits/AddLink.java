/*
 * Records the creation of a link as one tab-separated line: the NEW_LINK tag, then the link id and
 * its from and to node ids.
 */
package com.welrania.via.extensions.netEditor.netEdits;

import com.welrania.utils.data.Id;

public class AddLink implements NetworkEdit {

    private final Id linkId;
    private final Id fromNodeId;
    private final Id toNodeId;

    public AddLink(Id linkId, Id fromNodeId, Id toNodeId) {
        this.linkId = linkId;
        this.fromNodeId = fromNodeId;
        this.toNodeId = toNodeId;
    }

    @Override
    public String getDescription() {
        return "NEW_LINK" + "\t"
                + linkId.toString() + "\t"
                + fromNodeId.toString() + "\t"
                + toNodeId.toString();
    }
}
