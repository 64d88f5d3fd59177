/*
 * Checks that IOUtils chooses compression by the file name when writing and reading, that a path
 * of the form "archive!/entry" opens one zip entry while a FilePositionReporter follows how far
 * the archive has been read, and that the file-ending checks ignore case and a compression suffix.
 * Each test writes into a JUnit temporary directory.
 */
package com.welrania.utils.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IOUtilsTest {

	@TempDir
	Path dir;

	/**
	 * The umlaut makes a wrong charset change the text read back, and the trailing newline checks
	 * that readStream keeps line ends.
	 */
	private static final String TEXT = "Zürich;1\nline two\n";

	@Test
	void compressedFilesRoundTrip() throws IOException {
		// Plain "a.txt" is the uncompressed baseline, and each other ending must pick its own
		// codec.
		for (String name : new String[] { "a.txt", "a.txt.gz", "a.txt.zst", "a.txt.lz4", "a.txt.bz2", "a.txt.zip" }) {
			final String filename = this.dir.resolve(name).toString();
			try (BufferedWriter writer = IOUtils.getBufferedWriter(filename)) {
				writer.write(TEXT);
			}
			final byte[] stored = Files.readAllBytes(Path.of(filename));
			if (!name.equals("a.txt")) {
				// really compressed, not written plain under a compressed name
				assertNotEquals(TEXT, new String(stored, StandardCharsets.UTF_8), name);
			}
			try (BufferedReader reader = IOUtils.getBufferedReader(filename)) {
				assertEquals(TEXT, IOUtils.readStream(reader), name);
			}
		}
		// Writing "a.txt.zip" gives an archive with one entry, named after the file without
		// ".zip".
		assertEquals("[a.txt]", ZipUtils.getInsideFilenames(this.dir.resolve("a.txt.zip").toString()).toString());
	}

	@Test
	void readsEntriesOfZipArchivesAndReportsPositions() throws IOException {
		final Path zip = this.dir.resolve("data.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (String entry : new String[] { "network.xml", "dir/plans.csv" }) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(("content of " + entry).getBytes(StandardCharsets.UTF_8));
			}
		}
		// Entries are listed in the order they were written, with their directory part kept.
		assertEquals(List.of("network.xml", "dir/plans.csv"), ZipUtils.getInsideFilenames(zip.toString()));

		final List<long[]> reports = new ArrayList<>();
		final FilePositionReporter reporter = new FilePositionReporter(0);
		// The open flag is stored as 1 or 0 so that each report fits one long array.
		reporter.addObserver((position, length, isOpen) -> reports.add(new long[] { position, length, isOpen ? 1 : 0 }));
		// The text after "!/" names the entry inside the archive.
		try (BufferedReader reader = IOUtils.getBufferedReader(zip + "!/dir/plans.csv", StandardCharsets.UTF_8, reporter)) {
			assertEquals("content of dir/plans.csv", reader.readLine());
		}
		final long length = Files.size(zip);
		// The first report comes on opening: position 0, the length of the whole archive rather
		// than of the entry, and the open flag set.
		assertArrayEquals(new long[] { 0, length, 1 }, reports.get(0));
		final long[] last = reports.get(reports.size() - 1);
		assertEquals(0, last[2], "the last report tells the file is closed");
		// The last position counts the archive bytes read, so it is above 0 and at most the file
		// size.
		assertTrue(last[0] > 0 && last[0] <= length);

		// Opening an entry that does not exist must throw IOException, and reaching the body fails
		// the test.
		try (InputStream in = IOUtils.getBufferedInputStream(zip + "!/missing.xml")) {
			throw new AssertionError("a missing entry must not open");
		} catch (IOException expected) {
			// expected
		}
	}

	@Test
	void fileEndingsIgnoreCaseAndCompression() {
		assertTrue(IOUtils.hasFileEnding("/data/Net.GeoJSON.gz", ".geojson"));
		assertTrue(IOUtils.hasFileEnding("points.csv", ".csv"));
		// Only the last ending counts, so ".csv" followed by ".txt" does not match.
		assertFalse(IOUtils.hasFileEnding("points.csv.txt", ".csv"));
		assertTrue(IOUtils.isFileCompressed("x.xml.ZST"));
		// A path into a zip archive counts as compressed even though the entry name ends in
		// ".xml".
		assertTrue(IOUtils.isFileCompressed("a.zip!/b.xml"));
		assertFalse(IOUtils.isFileCompressed("x.xml"));
	}

}
