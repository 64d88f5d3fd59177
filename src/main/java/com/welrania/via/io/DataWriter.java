package com.welrania.via.io;

import com.welrania.utils.progress.ProgressObserver;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes data into a project file. The version is stored next to the data, so loading picks the
 * {@link DataReader} for that version.
 */
public interface DataWriter {

	/**
	 * Returns the version of the written data format.
	 */
	public long getVersion();

	/**
	 * Writes the data to the stream.
	 * @param stream the stream to write to
	 * @param progress receives the writing progress
	 */
	public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException;

}
