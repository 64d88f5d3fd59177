/*
 * Records a link replacement as a tab-separated line: the REPLACE_LINK tag, the replaced link id,
 * then the replacement link ids joined by commas.
 */
package com.welrania.via.extensions.netEditor.netEdits;

import com.welrania.utils.data.Id;

import java.util.List;

public class ReplaceLink implements NetworkEdit {
    
    private final Id linkId;
    private final List<Id> replacementLinkIds;

    public ReplaceLink(Id linkId, List<Id> replacementLinkIds) {
        this.linkId = linkId;
        this.replacementLinkIds = replacementLinkIds;
    }

    @Override
    public String getDescription() {
        StringBuilder str = new StringBuilder();
        str.append("REPLACE_LINK").append("\t");
        str.append(linkId.toString()).append("\t");
        // The flag puts commas only between ids, so ids a and b give "a,b"; an empty list leaves
        // the line ending in a tab.
        boolean first = true;
        for (Id id : replacementLinkIds) {
            if (!first) {
                str.append(",");
            }
            str.append(id.toString());
            first = false;
        }
        return str.toString();
    }
}
