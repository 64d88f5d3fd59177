/*
 * Gives a loader its configuration group and lazy access to one file's input stream. The stream is
 * opened on the first getInputStream call from the stored filename and compression, and later
 * calls reuse it. The package-visible close closes the stream only if it was opened, and it logs a
 * close failure instead of propagating it.
 */
package com.welrania.via.io;

import com.welrania.utils.UncheckedIOException;
import com.welrania.via.io.config.Group;

import java.io.IOException;
import java.io.InputStream;

public class LoadHelperImpl implements LoadHelper {

    private final Group configGroup;
    private final String filename;
    private final ViaFileImpl.StreamCompression compression;

    /**
     * Stays null until getInputStream first succeeds; close relies on that null to skip files that
     * were never read.
     */
    InputStream inStream = null;

    public LoadHelperImpl(Group configGroup, String filename,
            ViaFileImpl.StreamCompression compression) {
        this.configGroup = configGroup;
        this.filename = filename;
        this.compression = compression;
    }

    @Override
    public Group getConfigGroup() {
        return configGroup;
    }

    /**
     * An IOException while opening is rethrown unchecked and leaves inStream null, so a later call
     * tries to open the file again.
     */
    public InputStream getInputStream() {
        if (inStream == null) {
            try {
                inStream = ViaFileImpl.getInputStream(filename, compression);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return inStream;
    }

    void close() {
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                ViaFileImpl.log.error("Could not close stream for " + filename,
                        e);
            }
        }
    }

}
