package com.welrania.via;

/**
 * Side Element so a legend or a table. With dynamic with elements... etc...
 * 
 */
public interface SideElement {

	/**
	 * The width the Element on the side needs (the existing of the element
	 * might be based on "isVisible")
	 * 
	 * @return width
	 */
	public int getWidth();

	/**
	 * If it is currently visible (it might be that the legend is not needed, it
	 * is realized as a SideElement - but it should not be displayed if not
	 * needed -> however it can be clicked when it can be forced).
	 * 
	 * @return visible
	 */
	public boolean isVisible();
}
