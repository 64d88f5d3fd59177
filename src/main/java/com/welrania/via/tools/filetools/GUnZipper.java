/*
 * Both commands first choose a file through chooseFile, which remembers the folder, and then
 * derive the target name. They hand both files to start, which asks before overwriting an existing
 * target on the calling thread. The copy then runs on a thread of its own, and copy picks gzip
 * streams for the reading or the writing side. On failure the error is logged, the target is
 * deleted, and a message dialog is posted back to the Swing event thread.
 */
package com.welrania.via.tools.filetools;

import com.welrania.via.ViaModel;
import com.welrania.via.gui.ViaFileChooser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compresses a file the user chooses with gzip, or uncompresses a gzip file. The result is written
 * next to the chosen file: <code>name</code> becomes <code>name.gz</code> and back. The work runs
 * on a background thread, so large files do not block the window.
 */
class GUnZipper {

	private static final Logger log = LogManager.getLogger(GUnZipper.class);

	/**
	 * Both commands share this key, so compressing and uncompressing open in the same folder.
	 */
	private static final String RECENT_PATH = "fileTools";

	static void gzipFile(final ViaModel model) {
		File source = chooseFile(model, null);
		if (source != null) {
			File target = new File(source.getParentFile(), source.getName() + ".gz");
			start(source, target, true);
		}
	}

	static void gunzipFile(final ViaModel model) {
		File source = chooseFile(model, "gz");
		if (source != null) {
			String name = source.getName();
			// The suffix check ignores case. A name of exactly ".gz" is refused because its target
			// name would be empty. For example "trips.xml.GZ" becomes "trips.xml".
			if (!name.toLowerCase(Locale.ROOT).endsWith(".gz") || name.length() == 3) {
				JOptionPane.showMessageDialog(null, "Only files ending in .gz can be uncompressed.",
						"Uncompress File", JOptionPane.WARNING_MESSAGE);
				return;
			}
			File target = new File(source.getParentFile(), name.substring(0, name.length() - 3));
			start(source, target, false);
		}
	}

	/** Lets the user choose a file, starting in the folder used last; null if cancelled. */
	private static File chooseFile(final ViaModel model, final String extension) {
		ViaFileChooser chooser = new ViaFileChooser();
		String dir = model.getPreferences().getRecentPath(RECENT_PATH);
		if (dir != null) {
			chooser.setInitialDirectory(dir);
		}
		if (extension != null) {
			chooser.addFileFilter(extension, "Compressed Files", extension);
		}
		File f = chooser.openFile();
		if (f != null) {
			// The folder is remembered as soon as a file is chosen, even when the name is then
			// refused.
			model.getPreferences().setRecentPath(RECENT_PATH, f.getParent());
		}
		return f;
	}

	private static void start(final File source, final File target, final boolean compress) {
		if (target.exists()) {
			int answer = JOptionPane.showConfirmDialog(null,
					"The file " + target.getName() + " exists already. Overwrite it?",
					compress ? "Compress File" : "Uncompress File", JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
		}
		// Only the copy runs on this thread, because the overwrite question was already answered.
		new Thread(() -> {
			try {
				copy(source, target, compress);
				log.info((compress ? "Compressed " : "Uncompressed ") + source + " to " + target);
			} catch (IOException e) {
				log.error("Could not write " + target, e);
				// a partly written file is of no use
				target.delete();
				// Swing dialogs must be shown on the event thread, not on this worker thread.
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
						"Could not write " + target.getName() + ": " + e.getMessage(),
						compress ? "Compress File" : "Uncompress File", JOptionPane.ERROR_MESSAGE));
			}
		}, "GUnZipper").start();
	}

	/**
	 * The side that is gzip-encoded gets a 64 KiB buffer. Closing the streams at the end of the
	 * try block flushes them, and closing a GZIPOutputStream also writes the gzip trailer.
	 */
	static void copy(final File source, final File target, final boolean compress) throws IOException {
		try (InputStream in = compress ? Files.newInputStream(source.toPath())
				: new GZIPInputStream(Files.newInputStream(source.toPath()), 65536);
				OutputStream out = compress ? new GZIPOutputStream(Files.newOutputStream(target.toPath()), 65536)
						: Files.newOutputStream(target.toPath())) {
			in.transferTo(out);
		}
	}
}
