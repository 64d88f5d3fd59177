/*
 * Checks that HouseholdsDataset.load fails on a households XML file that breaks off in the middle
 * of an element. The test writes the file into a JUnit temporary directory and expects the
 * project's UncheckedIOException from load.
 */
package com.welrania.via.data.households;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welrania.utils.UncheckedIOException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HouseholdsDatasetTest {

	/** A households file cut off in the middle fails to load, as the placeholder loading it reports. */
	@Test
	void truncatedFileFailsToLoad(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("households.xml");
		// The text ends inside the closing members tag, so the document is not well-formed XML.
		Files.writeString(file, """
				<?xml version="1.0" encoding="UTF-8"?>
				<households xmlns="http://www.matsim.org/files/dtd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
					xsi:schemaLocation="http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/households_v1.0.xsd">
				<household id="h1"><members><personId refId="p1"/></mem""");
		// The method reference builds the dataset before assertThrows runs, so only load is
		// expected to throw.
		assertThrows(UncheckedIOException.class, new HouseholdsDataset(file.toString())::load);
	}
}
