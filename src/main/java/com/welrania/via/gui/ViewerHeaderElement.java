package com.welrania.via.gui;

/**
 * A marker interface for elements that should be displayed within a viewer's header.
 */
public interface ViewerHeaderElement
{
}
