package com.welrania.utils.data;

/**
 * Is told how far a file has been read.
 */
@FunctionalInterface
public interface FilePositionObserver {

	/**
	 * @param position the number of bytes of the file read so far
	 * @param fileLength the size of the file in bytes
	 * @param isOpen false once the file has been closed
	 */
	void filePosition(long position, long fileLength, boolean isOpen);

}
