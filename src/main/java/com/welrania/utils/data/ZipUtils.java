package com.welrania.utils.data;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Lists and reads the entries of zip archives.
 */
public final class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * @return the names of all file entries (not directories) in the archive, in archive order
	 */
	public static List<String> getInsideFilenames(final String zipFilename) throws IOException {
		final List<String> names = new ArrayList<>();
		// The archive is closed on leaving. The collected names stay usable afterwards.
		try (ZipFile zip = new ZipFile(zipFilename)) {
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					names.add(entry.getName());
				}
			}
		}
		return names;
	}

	/**
	 * Positions a zip stream read from the archive at the given entry; reading the returned stream
	 * gives the entry's content, closing it closes the archive stream. Without an entry name
	 * (null), the first file entry is read.
	 *
	 * @throws FileNotFoundException if the archive holds no such entry
	 */
	public static InputStream getInputStream(final InputStream archive, final String entryName) throws IOException {
		final ZipInputStream zip = new ZipInputStream(archive);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			// Directory entries are skipped, so a null name takes the first file entry even if
			// directories come before it.
			if (!entry.isDirectory() && (entryName == null || entryName.equals(entry.getName()))) {
				// Returned open and positioned at this entry's data. The caller owns the stream
				// and must close it.
				return zip;
			}
		}
		// Closing the zip stream also closes the archive stream passed in.
		zip.close();
		throw new FileNotFoundException("no entry " + (entryName == null ? "" : entryName) + " in zip archive");
	}

}
