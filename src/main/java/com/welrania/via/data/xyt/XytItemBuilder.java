package com.welrania.via.data.xyt;

/**
 * The XytItemBuilder can be used to write attributes in a fluent syntax
 */
public class XytItemBuilder {

    /**
     * Every with call writes to this same item index; the builder never moves to another item.
     */
    private final XytItem item;

    /**
     * Create a new XytItemBuilder for the given item index.
     *
     * @param itemIdx The item index
     */
    public XytItemBuilder(long itemIdx) {
        this.item = new XytItem(itemIdx);
    }

    /**
     * Set the given double attribute for the current item.
     *
     * @param attribute The XytDoubleAttribute to set.
     * @param value     The double value to set.
     * @return This XytItemBuilder.
     */
    public XytItemBuilder with(XytDoubleAttribute attribute, double value) {
        // Each setter writes immediately into the attribute, so any exception surfaces here rather
        // than at getItem.
        attribute.set(item, value);
        return this;
    }

    /**
     * Set the given float attribute for the current item.
     *
     * @param attribute The XytFloatAttribute to set.
     * @param value     The float value to set.
     * @return This XytItemBuilder.
     */
    public XytItemBuilder with(XytFloatAttribute attribute, float value) {
        attribute.set(item, value);
        return this;
    }

    /**
     * Set the given int attribute for the current item.
     *
     * @param attribute The XytIntAttribute to set.
     * @param value     The int value to set.
     * @return This XytItemBuilder.
     */
    public XytItemBuilder with(XytIntAttribute attribute, int value) {
        attribute.set(item, value);
        return this;
    }

    /**
     * Set the given string attribute for the current item.
     *
     * @param attribute The XytStringAttribute to set.
     * @param value     The String value to set.
     * @return This XytItemBuilder.
     */
    public XytItemBuilder with(XytStringAttribute attribute, String value) {
        attribute.set(item, value);
        return this;
    }

    /**
     * Set the given custom attribute for the current item.
     *
     * @param attribute The XytCustomAttribute to set.
     * @param value     The object value to set.
     * @return This XytItemBuilder.
     */
    public XytItemBuilder with(XytCustomAttribute attribute, Object value) {
        attribute.set(item, value);
        return this;
    }

    /**
     * Returns the configured item.
     */
    public XytItem getItem() {
        return item;
    }

}
