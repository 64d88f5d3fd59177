package com.welrania.utils.data.csv;

import com.welrania.utils.data.IOUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes records of comma separated values. Fields holding a comma, a double quote or a line break
 * are enclosed in double quotes, with double quotes doubled.
 */
public class CsvWriter implements Closeable {

	private static final char SEPARATOR = ',';

	private final BufferedWriter writer;

	/**
	 * Creates the file in UTF-8, compressed according to its name (see {@link IOUtils}).
	 */
	public CsvWriter(final String filename) throws IOException {
		this(filename, StandardCharsets.UTF_8);
	}

	public CsvWriter(final String filename, final Charset charset) throws IOException {
		// Records sit in the buffer until it fills or the writer is closed, so close() must be
		// called for the last records to reach the file.
		this.writer = new BufferedWriter(new OutputStreamWriter(IOUtils.getBufferedOutputStream(filename), charset));
	}

	/**
	 * Writes one record; a null field is written empty.
	 */
	public void writeRecord(final String[] fields) throws IOException {
		for (int i = 0; i < fields.length; i++) {
			// Separators only go between fields. An empty array writes only the line end.
			if (i > 0) {
				this.writer.write(SEPARATOR);
			}
			// A null field and an empty field are written alike and cannot be told apart when read
			// back.
			final String field = fields[i] == null ? "" : fields[i];
			// A field with either kind of line break is quoted so that the record stays one record
			// to a reader that honours quotes. For example, a"b is written as "a""b".
			if (field.indexOf(SEPARATOR) >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0
					|| field.indexOf('\r') >= 0) {
				this.writer.write('"');
				this.writer.write(field.replace("\"", "\"\""));
				this.writer.write('"');
			} else {
				this.writer.write(field);
			}
		}
		this.writer.write(IOUtils.NATIVE_NEWLINE);
	}

	@Override
	public void close() throws IOException {
		// Closing the BufferedWriter flushes it and closes the streams below it.
		this.writer.close();
	}

}
