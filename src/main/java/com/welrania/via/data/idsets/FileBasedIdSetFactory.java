/*
 * Asks the user for a file with an AWT load dialog, reads it line by line with one id per line,
 * and returns a FileBasedIdSet named after the file with its full path as the description;
 * cancelling or a read error gives null.
 */
package com.welrania.via.data.idsets;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.IdSetFactory;

import java.awt.FileDialog;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileBasedIdSetFactory implements IdSetFactory
{
	private static final Logger log = LogManager.getLogger(FileBasedIdSetFactory.class);

	public IdSet createIdSet()
	{
		final FileDialog fd = new FileDialog((JFrame)null, "Select a File containing list of Ids", FileDialog.LOAD);
		fd.setLocation(50, 50);
		fd.setVisible(true);
		if (fd.getFile() != null)
		{
			final String filename = fd.getDirectory() + fd.getFile();
			try {
				final Set<Id> ids = new HashSet<Id>();
				String line = null;
				try (final BufferedReader reader = IOUtils.getBufferedReader(filename)) {
					while ((line = reader.readLine()) != null) {
						// Each line is used whole, with no trimming, as the key for an id looked
						// up through IdCache.
						ids.add(IdCache.get(line));
					}
				}
				return new FileBasedIdSet(ids, fd.getFile(), filename);
			}
			catch (IOException ex)
			{
				// The error is only logged; the method then falls through to return null, just as
				// when the dialog is cancelled.
				log.error("Could not load person ids from " + filename, ex);
			}
		}
		return null;
	}

	public String getName() {
		return "Read from File";
	}

}
