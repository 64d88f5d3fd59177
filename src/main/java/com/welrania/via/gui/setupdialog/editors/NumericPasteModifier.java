package com.welrania.via.gui.setupdialog.editors;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.swing.tables.CopyPasteEnabler;

/**
 * Paste filter for a table whose only writable column is 0; every accepted value is converted to a
 * Double before it reaches the cell.
 */
public class NumericPasteModifier implements CopyPasteEnabler.PasteModifier
{
  /**
   * Returns a value for the given object that is ready to paste to the cell at row/col. If null is returned then pasting
   * is not allowed for that cell. May return the <code>newValue</code> parameter unchanged or a new object that's
   * prepared for the cell.
   */
  public Object modifyValue(int row, int col, Object newValue)
  {
    // only column 0 can receive data at all
    if (col != 0)
    {
      return null;
    }

    // copy only Doubles to the column
    if (DoubleUtils.isDoubleCompatible(newValue))
    {
      return DoubleUtils.asDouble(newValue);
    }
    else if (newValue instanceof String)
    {
      // try to convert strings to Double values
      try
      {
        // Double.valueOf accepts forms such as "NaN", "Infinity" and leading or trailing
        // whitespace; any parse failure rejects the paste for this cell.
        return Double.valueOf((String)newValue);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }

}
