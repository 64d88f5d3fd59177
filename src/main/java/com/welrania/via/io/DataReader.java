package com.welrania.via.io;

import com.welrania.utils.progress.ProgressObserver;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the data a {@link DataWriter} of the same version wrote into a project file, in the same
 * order.
 */
public interface DataReader {

	/**
	 * Reads the stored data from the stream.
	 * @param stream the stream to read from, positioned at the start of the data
	 * @param progress receives the reading progress
	 */
	public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException;

}
