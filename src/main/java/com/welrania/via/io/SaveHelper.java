package com.welrania.via.io;

import com.welrania.via.io.config.Group;

import java.io.OutputStream;

/**
 * Lets a tool or overlay store its settings in a configuration group and its data in a stream of
 * its own; both are handed back on loading through a {@link LoadHelper}.
 */
public interface SaveHelper {

	/**
	 * Returns the configuration group to store settings into.
	 */
	public Group getConfigGroup();

	/**
	 * Returns the stream to write data into.
	 */
	public OutputStream getOutputStream();

}
