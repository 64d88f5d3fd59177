/*
 * Describes a file being identified for loading: its name, whether it is XML together with its
 * system id and root element, and, on request, up to its first five lines.
 */
package com.welrania.via.data;

import com.welrania.utils.data.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileType {

	private static final Logger log = LogManager.getLogger(FileType.class);

	public final String filename;

	public final boolean isXml;

	public final String xmlSystemId;
	public final String xmlRootElement;
	/**
	 * cached first lines of the file, read lazily
	 */
	private String[] firstLines = null;

	public FileType(final String filename, final boolean isXml, final String xmlSystemId, final String xmlRootElement) {
		this.filename = filename;
		this.isXml = isXml;
		this.xmlSystemId = xmlSystemId;
		this.xmlRootElement = xmlRootElement;
	}

	/**
	 * Lines are read once and cached. After the end of the file readLine returns null and is
	 * skipped, so a three-line file gives three entries and an empty file gives an empty array. On
	 * an IOException a warning is logged and the lines read so far are cached, so later calls do
	 * not retry.
	 */
	public String[] getFirstLines() {
		if (this.firstLines == null) {
			final ArrayList<String> lines = new ArrayList<>();
			try {
				final BufferedReader reader = IOUtils.getBufferedReader(this.filename);
				for (int i = 0; i < 5; i++) {
					final String line = reader.readLine();
					if (line != null) {
						lines.add(line);
					}
				}
				reader.close();
			} catch (final IOException e) {
				log.warn("Could not extract first few lines of file " + this.filename, e);
			}
			this.firstLines = lines.toArray(new String[0]);
		}
		return this.firstLines;
	}

}
