package com.welrania.via.io;

import java.io.File;
import java.io.IOException;

/**
 * A project file.
 */
public interface ViaFile {

	/**
	 * Writes the table of contents, the configuration and every data file of the project file,
	 * uncompressed, into the given directory.
	 */
	public void extractDump(File directory) throws IOException;

}
