/*
 * Gives a saver its configuration group and a lazily opened output stream for one file. The stream
 * is opened from the stored filename and compression on the first getOutputStream call and reused
 * afterwards. The package-visible close closes the stream only if it was opened.
 */
package com.welrania.via.io;

import com.welrania.utils.UncheckedIOException;
import com.welrania.via.io.config.Group;

import java.io.IOException;
import java.io.OutputStream;

public class SaveHelperImpl implements SaveHelper {


    private final Group configGroup;
    /**
     * Set once getConfigGroup is called, so package code can tell whether the saver touched the
     * group.
     */
    boolean configGroupUsed = false;

    private final String filename;
    private final ViaFileImpl.StreamCompression compression;

    OutputStream outStream = null;

    public SaveHelperImpl(Group configGroup, String filename,
            ViaFileImpl.StreamCompression compression) {
        this.configGroup = configGroup;
        this.filename = filename;
        this.compression = compression;
    }

    @Override
    public Group getConfigGroup() {
        configGroupUsed = true;
        return configGroup;
    }

    /**
     * An IOException while opening is rethrown unchecked and leaves outStream null, so a later
     * call tries to open the file again.
     */
    public OutputStream getOutputStream() {
        if (outStream == null) {
	        try {
                outStream = ViaFileImpl.getOutputStream(filename, compression);
	        } catch (IOException e) {
	            throw new UncheckedIOException(e);
	        }
        }
        return outStream;
    }

    /**
     * Does nothing if the stream was never requested. Close failures are logged and rethrown
     * unchecked.
     */
    void close() {
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                ViaFileImpl.log.error(
                        "Could not close stream for " + filename, e);
                throw new UncheckedIOException(e);
            }
        }
    }

}
