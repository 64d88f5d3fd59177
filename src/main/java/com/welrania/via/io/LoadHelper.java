package com.welrania.via.io;

import com.welrania.via.io.config.Group;

import java.io.InputStream;

/**
 * Hands a tool or overlay what it stored through a {@link SaveHelper}: its configuration group and
 * its data stream.
 */
public interface LoadHelper {

	/**
	 * Returns the configuration group stored for this item.
	 */
	public Group getConfigGroup();

	/**
	 * Returns the stream with the data stored for this item.
	 */
	public InputStream getInputStream();

}
