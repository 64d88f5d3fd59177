package com.welrania.via.layers.vehicles;

import com.welrania.via.layers.vehicles.styleEditor.StyleData;

import java.util.Collection;
import java.util.HashMap;

/**
 * A collection of styles categorized by attribute name.
 *
 * @see StyleData
 */
public class StylesCollection {
  /**
   * Keys are attribute names; putting a style again for the same attribute replaces the earlier
   * one.
   */
  private final HashMap<String, StyleData> stylesByAttribute = new HashMap<>(4);

  private String attributeName = null;

  /**
   * @return The attribute the styles are currently mapped to, null if none or unknown.
   */
  public String getAttributeName() {
    return attributeName;
  }

  /**
   * @param attributeName The attribute the styles are currently mapped to.
   */
  public void setAttributeName(final String attributeName) {
    this.attributeName = attributeName;
  }

  public void setStyleForAttribute(final String attribute, final StyleData style) {
    stylesByAttribute.put(attribute, style);
  }

  /**
   * @return the StyleData for the given attribute, or null if none defined.
   */
  public StyleData getStyleForAttribute(final String attribute) {
    return stylesByAttribute.get(attribute);
  }

  public Collection<String> getKnownAttributes() {
    // Live key view of the map: later additions or clear() show through it.
    return stylesByAttribute.keySet();
  }

  /**
   * Clear all styles in this collection and reset the associated attribute name.
   */
  public void clear() {
    stylesByAttribute.clear();
    attributeName = null;
  }
}
