/*
 * Presents one XytItem as a DataPoint. X and Y are read as doubles through the two attributes
 * given to the constructor. Any other attribute is looked up by position in the dataset's
 * xyDataProvider attribute array, and each value is read from the item at the time of the call.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.xyt.XytDoubleAttribute;
import com.welrania.via.data.xyt.XytItem;

public class XyDataPoint implements DataPoint
{
    private final XytItem item;

    private final XyDataset dataset;

    private final XytDoubleAttribute xAttribute;
    private final XytDoubleAttribute yAttribute;

    public XyDataPoint(final XytItem item, final XytDoubleAttribute xAttribute, final XytDoubleAttribute yAttribute, final XyDataset dataset)
    {
        this.item = item;
        this.xAttribute = xAttribute;
        this.yAttribute = yAttribute;
        this.dataset = dataset;
    }

    @Override
    public Object getAttribute(final int attributeIndex)
    {
        // attributeIndex must lie inside xyDataProvider.attributes, or the array access throws.
        return dataset.xyDataProvider.attributes[attributeIndex].get(item); 
    }

    @Override
    public double getX()
    {
        return xAttribute.getDouble(item);
    }

    @Override
    public double getY()
    {
        return yAttribute.getDouble(item);
    }

    public int getIndex()
    {
        // The cast narrows the item's index to int.
        return (int) item.getItemIndex();
    }
}
