/*
 * Combines mouse and mouse-motion callbacks with access to the QueryHandler the listener serves.
 */
package com.welrania.via.gui;

import com.welrania.via.queries.QueryHandler;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface QueryMouseListener 
	extends MouseListener, MouseMotionListener
{
	QueryHandler getQueryHandler();
}
