package com.welrania.via.io.config;

/**
 * Root of a configuration tree, as written by {@link ConfigurationWriter} and read back by
 * {@link ConfigurationReader}.
 */
public class Configuration extends Group {

	/**
	 * The root is named by the configuration tag, which the reader matches to start adding to this
	 * object.
	 */
	public Configuration() {
		super(ConfigurationWriter.TAG_CONFIG);
	}

}
