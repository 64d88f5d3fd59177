/*
 * Builds a link's label by joining, for each configured label part, its prefix, that attribute's
 * value for the link and time, and its postfix. Attribute names are resolved once in the
 * constructor into an array parallel to the parts list, so get and hasNewData only walk that
 * array.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;

import java.util.List;

/**
 * This class provides the link labels for given links with the given configuration.
 */

public class LinkLabelProvider {
    private AttributesManager<?> attributes;
    private List<LabelPart> parts;
    private LinkAttribute[] labelAttributes;
    private final NetworkCollapseData collapseData;

    @SuppressWarnings("unchecked")
    LinkLabelProvider(NetworkLayerImpl layer, LabelGroup group, AttributesManager<? extends LinkAttribute> attributes) {
        this.collapseData = layer.collapseData;
        this.attributes = attributes;
        this.parts = group.parts;
        // labelAttributes[i] belongs to parts.get(i); get relies on both having the same order and
        // length.
        this.labelAttributes = new LinkAttribute[parts.size()];
        int i = 0;
        for(LabelPart part : parts) {
            labelAttributes[i] = attributes.getAttributeByName(part.attributeName);
            i++;
        }
    }

    public String get(Link link, float time, AggregationType aggregation) {
        // Numeric values are formatted with DoubleUtils and discrete values are appended as
        // returned. An attribute of neither kind adds only its prefix and postfix. With no parts
        // the result is an empty string, never null.
        StringBuilder label = new StringBuilder(20 * labelAttributes.length);
        for(int i = 0; i < labelAttributes.length; i++) {
            Attribute attr = labelAttributes[i];
            LabelPart part = parts.get(i);
            if(part.prefix != null) {
                label.append(part.prefix);
            }
            if(attr instanceof NumericLinkAttribute) {
                label.append(DoubleUtils.format(NetworkUtils.getLinkValue(collapseData, (NumericLinkAttribute) attr, link, time, aggregation)));
            }
            if(attr instanceof DiscreteLinkAttribute) {
                label.append(NetworkUtils.getLinkValue(collapseData, (DiscreteLinkAttribute) attr, link, time, aggregation));
            }
            if(part.postfix != null) {
                label.append(part.postfix);
            }
        }
        return label.toString();
    }

    /**
     * Returns true as soon as any label attribute reports new data for the time, and false
     * otherwise.
     */
    public boolean hasNewData(float time) {
        for(LinkAttribute attr : labelAttributes) {
            if(attr.hasNewData(time)) {
                return true;
            }
        }
        return false;
    }
}
