/*
 * Fills an XyDataset that has no file and no parser directly from code, keeping its own list of
 * attributes in declaration order so addPoint can match values to attributes by position.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.xyt.XytAttribute;
import com.welrania.via.data.xyt.XytDoubleAttribute;
import com.welrania.via.data.xyt.XytFloatAttribute;
import com.welrania.via.data.xyt.XytItemBuilder;
import com.welrania.via.data.xyt.XytStringAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder class that can be used to create XyDataset instances in code:
 * declare the attributes, add points with one value per attribute in
 * declaration order, then call {@link #finish()}, which registers the
 * dataset's data provider with the model.
 */
public class XyDatasetBuilder {
    private XyDataset dataset;
    /**
     * Same order as the dataset's attributeNames; addPoint reads its values in this order.
     */
    private List<XytAttribute> attributes = new ArrayList<XytAttribute>();

    public XyDatasetBuilder(String name, ViaModel model) {
        // pass 'null' filename to mark the Dataset as 'not for load'
        dataset = new XyDataset(null, null, model);
        dataset.setName(name);
    }

    /**
     * Each add method appends to the dataset's names, types and map and to this list together, so
     * the four stay aligned.
     */
    public void addDoubleAttribute(String name) {
        dataset.attributeNames.add(name);
        dataset.attributeTypes.add(Double.class);
        XytDoubleAttribute attribute = dataset.dataContainer.createDoubleAttribute(name);
        dataset.attributes.put(name, attribute);
        attributes.add(attribute);
    }

    public void addFloatAttribute(String name) {
        dataset.attributeNames.add(name);
        dataset.attributeTypes.add(Float.class);
        XytFloatAttribute attribute = dataset.dataContainer.createFloatAttribute(name);
        dataset.attributes.put(name, attribute);
        attributes.add(attribute);
    }

    public void addStringAttribute(String name) {
        dataset.attributeNames.add(name);
        dataset.attributeTypes.add(String.class);
        XytStringAttribute attribute = dataset.dataContainer.createStringAttribute(name);
        dataset.attributes.put(name, attribute);
        attributes.add(attribute);
    }

    /**
     * Value i goes to the i-th declared attribute; fewer values than attributes throws
     * ArrayIndexOutOfBoundsException, and extra values are never read.
     */
    public void addPoint(Object... values) {
        XytItemBuilder builder = dataset.dataContainer.addItem();

        int nOfAttributes = attributes.size();

        for(int i=0; i<nOfAttributes; i++) {
            XytAttribute attr = attributes.get(i);
            if(attr instanceof XytStringAttribute) {
                XytStringAttribute strAttr = (XytStringAttribute) attr;
                builder.with(strAttr, (String) values[i]);
            } else if(attr instanceof XytDoubleAttribute) {
                XytDoubleAttribute dAttr = (XytDoubleAttribute) attr;
                // Numeric values are converted with DoubleUtils.asDouble; float attributes narrow
                // the resulting double.
                builder.with(dAttr, DoubleUtils.asDouble(values[i]));
            } else if(attr instanceof XytFloatAttribute) {
                XytFloatAttribute fAttr = (XytFloatAttribute) attr;
                builder.with(fAttr, (float)DoubleUtils.asDouble(values[i]));
            }
        }
    }

    /**
     * Registers the data provider and raises the data version through finishedLoading, so call it
     * after the last point.
     */
    public XyDataset finish() {
        dataset.finishedLoading();
        return dataset;
    }

    public static void main(String[] args) {
        XyDatasetBuilder builder = new XyDatasetBuilder("alice", null);
        builder.addDoubleAttribute("foo");
        builder.addFloatAttribute("bar");
        builder.addStringAttribute("baz");
        builder.addPoint(13.5f, 14.2f, 0.0d, 0.0f, "");
        builder.finish();
    }
}
