package com.welrania.utils.data;

import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jpountz.lz4.LZ4FrameInputStream;
import net.jpountz.lz4.LZ4FrameOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Opens files for reading and writing, compressed according to their name: ".gz" (gzip), ".zst"
 * (zstd), ".lz4" (lz4 frames), ".bz2" (bzip2), ".zip" (the first entry of the archive). A name of
 * the form "archive.zip!/entry" reads that entry of the archive, uncompressed according to the
 * entry's name. Text is UTF-8 unless a charset is given.
 */
public final class IOUtils {

	public static final String NATIVE_NEWLINE = System.lineSeparator();
	public static final String NATIVE_FILE_SEPARATOR = File.separator;

	private static final String ZIP_ENTRY_SEPARATOR = "!/";
	/**
	 * hasFileEnding and isFileCompressed read this list. Both open methods have their own
	 * branches, so a new ending must be added there too.
	 */
	private static final String[] COMPRESSION_ENDINGS = { ".gz", ".zst", ".lz4", ".bz2", ".zip" };
	private static final int BUFFER_SIZE = 64 * 1024;

	private IOUtils() {
	}

	/**
	 * Tells if the file name ends with the given ending, ignoring case and a compression ending
	 * after it: "net.XML.gz" has the ending ".xml".
	 */
	public static boolean hasFileEnding(final String filename, final String ending) {
		// Locale.ROOT keeps case folding the same under every default locale.
		final String name = filename.toLowerCase(Locale.ROOT);
		final String end = ending.toLowerCase(Locale.ROOT);
		if (name.endsWith(end)) {
			return true;
		}
		for (String compression : COMPRESSION_ENDINGS) {
			if (name.endsWith(end + compression)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells if the file is read compressed, judged by its name.
	 */
	public static boolean isFileCompressed(final String filename) {
		final String name = filename.toLowerCase(Locale.ROOT);
		// A zip entry path counts as compressed even when the entry's own name has no compression
		// ending.
		if (name.contains(".zip" + ZIP_ENTRY_SEPARATOR)) {
			return true;
		}
		for (String compression : COMPRESSION_ENDINGS) {
			if (name.endsWith(compression)) {
				return true;
			}
		}
		return false;
	}

	public static BufferedReader getBufferedReader(final String filename) throws IOException {
		return getBufferedReader(filename, StandardCharsets.UTF_8, null);
	}

	public static BufferedReader getBufferedReader(final String filename, final Charset charset) throws IOException {
		return getBufferedReader(filename, charset, null);
	}

	/**
	 * A byte-order mark at the start of the file is part of its encoding and is not read.
	 *
	 * @param reporter is told the read position in the (compressed) file; may be null
	 */
	public static BufferedReader getBufferedReader(final String filename, final Charset charset,
			final FilePositionReporter reporter) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(getBufferedInputStream(filename, reporter), charset),
				BUFFER_SIZE);
		// Java's UTF-8 decoder passes a byte-order mark through as U+FEFF, so it is dropped here.
		// Any other first character, or the end of an empty file, is given back by reset.
		reader.mark(1);
		if (reader.read() != '\uFEFF') {
			reader.reset();
		}
		return reader;
	}

	public static BufferedInputStream getBufferedInputStream(final String filename) throws IOException {
		return getBufferedInputStream(filename, null);
	}

	/**
	 * Opens the file, uncompressing it according to its name.
	 *
	 * @param reporter is told the read position in the (compressed) file; may be null
	 */
	public static BufferedInputStream getBufferedInputStream(final String filename,
			final FilePositionReporter reporter) throws IOException {
		String file = filename;
		String entry = null;
		// The search is on the lowercased name, so ".ZIP!/" matches too, while the substrings keep
		// the original case. "data/a.zip!/net.xml.gz" gives file "data/a.zip" and entry
		// "net.xml.gz", which is then gunzipped.
		final int zipIdx = filename.toLowerCase(Locale.ROOT).indexOf(".zip" + ZIP_ENTRY_SEPARATOR);
		if (zipIdx >= 0) {
			file = filename.substring(0, zipIdx + 4);
			entry = filename.substring(zipIdx + 4 + ZIP_ENTRY_SEPARATOR.length());
		}
		InputStream in = new FileInputStream(file);
		// Wraps the raw file stream, so reported positions count compressed bytes and match the
		// file length.
		if (reporter != null) {
			in = new ReportingInputStream(in, new File(file).length(), reporter);
		}
		// If building the chain fails, the outermost stream made so far is closed, which closes
		// the file too.
		try {
			String name = file.toLowerCase(Locale.ROOT);
			if (entry != null) {
				in = ZipUtils.getInputStream(new BufferedInputStream(in, BUFFER_SIZE), entry);
				// From here on, the entry's name decides the decompression.
				name = entry.toLowerCase(Locale.ROOT);
			}
			// GZIPInputStream reads the header in its constructor, so a file that is not gzip
			// fails here. The bzip2 flag true reads all concatenated streams, not only the first.
			if (name.endsWith(".gz")) {
				in = new GZIPInputStream(in, BUFFER_SIZE);
			} else if (name.endsWith(".zst")) {
				in = new ZstdInputStream(new BufferedInputStream(in, BUFFER_SIZE));
			} else if (name.endsWith(".lz4")) {
				in = new LZ4FrameInputStream(new BufferedInputStream(in, BUFFER_SIZE));
			} else if (name.endsWith(".bz2")) {
				in = new BZip2CompressorInputStream(new BufferedInputStream(in, BUFFER_SIZE), true);
			} else if (name.endsWith(".zip")) {
				in = ZipUtils.getInputStream(new BufferedInputStream(in, BUFFER_SIZE), null);
			}
		} catch (IOException | RuntimeException e) {
			in.close();
			throw e;
		}
		return new BufferedInputStream(in, BUFFER_SIZE);
	}

	public static BufferedWriter getBufferedWriter(final String filename) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(getBufferedOutputStream(filename), StandardCharsets.UTF_8),
				BUFFER_SIZE);
	}

	/**
	 * Creates (or overwrites) the file, compressing it according to its name. A ".zip" file gets
	 * one entry, named like the file without ".zip".
	 */
	public static BufferedOutputStream getBufferedOutputStream(final String filename) throws IOException {
		// An existing file is truncated.
		OutputStream out = new FileOutputStream(filename);
		final String name = filename.toLowerCase(Locale.ROOT);
		try {
			if (name.endsWith(".gz")) {
				out = new GZIPOutputStream(out, BUFFER_SIZE);
			} else if (name.endsWith(".zst")) {
				out = new ZstdOutputStream(new BufferedOutputStream(out, BUFFER_SIZE));
			} else if (name.endsWith(".lz4")) {
				out = new LZ4FrameOutputStream(new BufferedOutputStream(out, BUFFER_SIZE));
			} else if (name.endsWith(".bz2")) {
				out = new BZip2CompressorOutputStream(new BufferedOutputStream(out, BUFFER_SIZE));
			} else if (name.endsWith(".zip")) {
				final ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(out, BUFFER_SIZE));
				final String entryName = new File(filename).getName();
				// The entry is the file name without its last four characters: "out/net.xml.zip"
				// gives entry "net.xml". Its content is not compressed any further.
				zip.putNextEntry(new ZipEntry(entryName.substring(0, entryName.length() - 4)));
				out = zip;
			}
		} catch (IOException | RuntimeException e) {
			out.close();
			throw e;
		}
		// Callers must close this stream, so the compressed format is finished: gzip trailer, zip
		// central directory.
		return new BufferedOutputStream(out, BUFFER_SIZE);
	}

	/**
	 * Copies everything from in to out; neither stream is closed.
	 */
	public static void copyStream(final InputStream in, final OutputStream out) throws IOException {
		final byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		// read returns -1 only at the end; a 0 from a blocking stream just loops again.
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text; the stream is not closed.
	 */
	public static String readStream(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Reads the reader to its end; the reader is not closed.
	 */
	public static String readStream(final Reader reader) throws IOException {
		final StringBuilder sb = new StringBuilder();
		final char[] buffer = new char[8192];
		int len;
		while ((len = reader.read(buffer)) >= 0) {
			sb.append(buffer, 0, len);
		}
		return sb.toString();
	}

	/**
	 * Counts the bytes read from the file and tells the reporter.
	 */
	private static final class ReportingInputStream extends FilterInputStream {
		private final FilePositionReporter reporter;
		/**
		 * Counts bytes taken from the file itself, before any decompression.
		 */
		private long position = 0;
		private boolean closed = false;

		ReportingInputStream(final InputStream in, final long length, final FilePositionReporter reporter) {
			super(in);
			this.reporter = reporter;
			// Told in the constructor, so the open report comes before any read.
			reporter.fileOpened(length);
		}

		@Override
		public int read() throws IOException {
			final int b = super.read();
			if (b >= 0) {
				this.position++;
				// positionChanged throttles, so calling it on every read is fine.
				this.reporter.positionChanged(this.position);
			}
			return b;
		}

		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			final int n = super.read(b, off, len);
			if (n > 0) {
				this.position += n;
				this.reporter.positionChanged(this.position);
			}
			return n;
		}

		@Override
		public long skip(final long n) throws IOException {
			final long skipped = super.skip(n);
			// Skipped bytes are counted but not reported; the next read reports them.
			this.position += skipped;
			return skipped;
		}

		@Override
		public boolean markSupported() {
			// Mark and reset are refused, because position only ever grows and could not follow a
			// reset.
			return false;
		}

		@Override
		public void close() throws IOException {
			// Decompressing wrappers may close this stream more than once, so the flag makes
			// fileClosed happen once. If super.close throws, the reporter is not told.
			super.close();
			if (!this.closed) {
				this.closed = true;
				this.reporter.fileClosed(this.position);
			}
		}
	}

}
