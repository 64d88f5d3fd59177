/*
 * Checks that CsvReader splits records on a chosen separator, with quoted fields that hold
 * separators, doubled quotes and line breaks, that a record written by CsvWriter to a ".gz" file
 * reads back unchanged, and that CsvUtils guesses the separator from sample lines.
 */
package com.welrania.utils.data.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CsvReaderTest {

	@TempDir
	Path dir;

	@Test
	void readsQuotedFields() throws IOException {
		final CsvReader reader = new CsvReader(new BufferedReader(new StringReader(
				"id;name;note\n1;\"a;b\";\"say \"\"hi\"\"\"\n2;;\"two\nlines\"\n")));
		reader.setFieldSeparator(';');
		assertArrayEquals(new String[] { "id", "name", "note" }, reader.readHeader());
		// Inside quotes, a doubled quote reads as one quote and the separator stays part of the
		// field.
		assertArrayEquals(new String[] { "1", "a;b", "say \"hi\"" }, reader.readRecord());
		// An empty field reads as "", and the quoted line break joins two input lines into one
		// field.
		assertArrayEquals(new String[] { "2", "", "two\nlines" }, reader.readRecord());
		assertNull(reader.readRecord());

		final CsvReader broken = new CsvReader(new BufferedReader(new StringReader("1,\"open\n")));
		// A quote still open at the end of input throws IOException instead of returning a partial
		// record.
		assertThrows(IOException.class, broken::readRecord);
	}

	@Test
	void writtenRecordsReadBack() throws IOException {
		final String file = this.dir.resolve("t.csv.gz").toString();
		// The record mixes a comma, quotes, an empty field and a line break, and all must come
		// back as the same four fields.
		final String[] record = { "a,b", "\"q\"", "", "x\ny" };
		try (CsvWriter writer = new CsvWriter(file)) {
			writer.writeRecord(record);
		}
		try (CsvReader reader = new CsvReader(file)) {
			assertArrayEquals(record, reader.readRecord());
			assertNull(reader.readRecord());
		}
	}

	@Test
	void guessesTheSeparator() {
		final String[] semicolons = { "x;y;\"a;b\"", "1,5;2,5;3" };
		// The decimal commas and the quoted semicolon in the sample must not make it look
		// comma-separated.
		assertTrue(CsvUtils.isLikelySemicolonSeparated(semicolons));
		assertFalse(CsvUtils.isLikelyCommaSeparated(semicolons));
		assertTrue(CsvUtils.isLikelyCommaSeparated(new String[] { "x,y", "1,2", "" }));
		assertFalse(CsvUtils.isLikelyCommaSeparated(new String[0]));
		// Each wanted name gets its index in the header, or -1 when the header lacks it.
		assertArrayEquals(new int[] { 2, -1 }, CsvUtils.findFieldIndices(new String[] { "a", "b", "id" }, new String[] { "id", "geom" }));
	}

}
