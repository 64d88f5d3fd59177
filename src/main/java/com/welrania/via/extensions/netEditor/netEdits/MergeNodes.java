/*
 * Records a node merge as a tab-separated MERGE_NODE line giving the merged node's id, then the
 * target node's id.
 */
package com.welrania.via.extensions.netEditor.netEdits;

import com.welrania.utils.data.Id;

public class MergeNodes implements NetworkEdit {
    
    private final Id nodeId;
    private final Id targetNodeId;

    public MergeNodes(Id nodeId, Id targetNodeId) {
        this.nodeId = nodeId;
        this.targetNodeId = targetNodeId;
    }

    @Override
    public String getDescription() {
        return "MERGE_NODE" + "\t"
                + nodeId.toString() + "\t"
                + targetNodeId;
    }
}
