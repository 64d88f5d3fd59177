package com.welrania.via.data.symbols.painters;

import com.welrania.via.ViaDrawer;

import javax.swing.Icon;

/**
 * Class for drawing a symbol at a specific location.
 */
public interface SymbolPainter
{
	/**
	 * Name of the SymbolPainter as shown in the UI.
	 * 
	 * @return name of this SymbolPainter
	 */
	public String getName();

	/**
	 * A unique identifier of this SymbolPainter.
	 * 
	 * @return identifier
	 */
	public String getIdentifier();

	/**
	 * Displays the symbol at the specified location.
	 * 
	 * @param drawer drawer used for drawing
	 * @param x x coordinate of the symbol
	 * @param y y coordinate of the symbol
	 * @param size the size of the symbol
	 * @param color color of the symbol
	 * @param outline true to draw only the outline of the symbol
	 * @param angle angle how the symbol is orientated
	 */
	public void displaySymbol(ViaDrawer drawer, float x, float y, float size, int color, boolean outline, float angle);

	/**
	 * Icon containing this symbol, in default size and color.
	 * 
	 * @return default icon
	 */
	public Icon getIcon();

	/**
	 * Icon containing this symbol as specified, in default rotation.
	 * 
	 * @param width icon width
	 * @param height icon height
	 * @param color icon color
	 * @param fill true for filling the icon
	 * @return icon
	 */
	public Icon getIcon(int width, int height, int color, float size, boolean fill);

	/**
	 * Icon containing this symbol as specified.
	 * 
	 * @param width icon width
	 * @param height icon height
	 * @param color icon color
	 * @param angle angle how the symbol is orientated
	 * @param fill true for filling the icon
	 * @return icon
	 */
	public Icon getIcon(int width, int height, int color, float size, boolean fill, float angle);

}
