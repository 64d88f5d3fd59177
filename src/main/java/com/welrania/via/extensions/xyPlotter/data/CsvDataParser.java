/*
 * Turns a character stream into a lazy sequence of records by wrapping a CsvReader; each record is
 * a string array split on the separator given at construction. Each iterator reads one record
 * ahead, the first in its initializer, so hasNext is only a null check. A read error ends the
 * sequence quietly, as if the input had run out.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.data.csv.CsvReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

class CsvDataParser implements DataParser {
	
	private final char separator;
	
	public CsvDataParser(char separator) {
		this.separator = separator;
	}
	
	public Iterable<String[]> getParts(final BufferedReader data) {
		return new Iterable<String[]>() {
			@Override
			public Iterator<String[]> iterator() {
				return new Iterator<String[]>() {
					CsvReader reader = new CsvReader(data);
					String[] nextParts = null;
					{
						reader.setFieldSeparator(separator);
						try {
							this.nextParts = reader.readRecord();
						} catch (IOException ignore) {

						}
					}

					@Override
					public boolean hasNext() {
						return this.nextParts != null;
					}

					@Override
					public String[] next() {
						// Once the records are used up this returns null instead of throwing.
						String[] parts = nextParts;
						if (parts != null) {
							try {
								nextParts = reader.readRecord();
							} catch (IOException ignore) {
								nextParts = null;
							}
						}
						return parts;
					}
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	
}
