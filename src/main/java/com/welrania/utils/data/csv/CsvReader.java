package com.welrania.utils.data.csv;

import com.welrania.utils.data.IOUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads records of comma separated values (or another separator). A field may be enclosed in
 * double quotes; then it may hold separators and line breaks, and a double quote is written as
 * two double quotes.
 */
public class CsvReader implements Closeable {

	private final BufferedReader reader;
	private char separator = ',';

	/**
	 * Opens the file, uncompressed according to its name (see {@link IOUtils}).
	 */
	public CsvReader(final String filename) throws IOException {
		this(IOUtils.getBufferedReader(filename));
	}

	public CsvReader(final BufferedReader reader) {
		this.reader = reader;
	}

	public void setFieldSeparator(final char separator) {
		this.separator = separator;
	}

	/**
	 * Reads the first record as header; it is the same as {@link #readRecord()}.
	 */
	public String[] readHeader() throws IOException {
		return readRecord();
	}

	/**
	 * @return the fields of the next record, or null at the end of the input
	 * @throws IOException also if the input ends within a quoted field
	 */
	public String[] readRecord() throws IOException {
		String line = this.reader.readLine();
		if (line == null) {
			return null;
		}
		final List<String> fields = new ArrayList<>();
		final StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (true) {
			if (i >= line.length()) {
				if (quoted) {
					// the quoted field goes on in the next line
					line = this.reader.readLine();
					if (line == null) {
						throw new IOException("input ends within a quoted field");
					}
					// A line break inside a quoted field is kept as '\n', whatever line ending the
					// input used.
					field.append('\n');
					i = 0;
					continue;
				}
				// The last field is added at the end of the line, so an empty line gives one empty
				// field and a trailing separator gives an empty last field.
				fields.add(field.toString());
				break;
			}
			final char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					// Two quotes inside a quoted field give one quote. A single quote ends the
					// quoting, and later characters up to the separator join the same field.
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						field.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					field.append(c);
				}
			} else if (c == '"' && field.length() == 0) {
				quoted = true;
			} else if (c == this.separator) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
			i++;
		}
		return fields.toArray(new String[0]);
	}

	@Override
	public void close() throws IOException {
		this.reader.close();
	}

}
