package com.welrania.via.extensions.xyPlotter.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

class XyzDataParser implements DataParser {

	@Override
	public Iterable<String[]> getParts(final BufferedReader data) {
		return new Iterable<String[]>() {

			@Override
			public Iterator<String[]> iterator() {
				return new Iterator<String[]>() {

					// The first returned part is always the header X Y Z, before any line from the
					// reader.
					String nextLine = "X Y Z";

					@Override
					public boolean hasNext() {
						return nextLine != null;
					}

					@Override
					public String[] next() {
						String line = nextLine;
						if (line != null) {
							try {
								// A read error ends the iteration after the current line.
								nextLine = data.readLine();
							} catch (IOException e) {
								nextLine = null;
							}
							// Splits on a comma with any whitespace around it or on a run of
							// whitespace, so aligned columns and ", " count as one separator.
							return line.split("\\s*,\\s*|\\s+");
						}
						return null;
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
