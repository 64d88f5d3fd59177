/*
 * Swing action that exports the counts to a file the user picks. It opens a file chooser in the
 * last export folder and remembers the chosen folder. The file is written on a separate thread
 * while an info overlay is shown. Write failures are reported in an error dialog on the event
 * thread.
 */
package com.welrania.via.extensions.countsEditor.layer;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.carcounts.data.Counts;
import com.welrania.via.extensions.countsEditor.data.MatsimCountsWriter;
import com.welrania.via.gui.InfoOverlay;
import com.welrania.via.gui.ViaFileChooser;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CountsExportAction extends AbstractAction {
	
	private static final long serialVersionUID = 1L;
	
	private final ViaModel model;
	private final Counts counts;

	public CountsExportAction(ViaModel model, Counts counts) {
		super("Export Counts…");
		this.model = model;
		this.counts = counts;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final ViaFileChooser dlg = new ViaFileChooser();
		String dir = this.model.getPreferences().getRecentPath("countsExport");
		if (dir!=null) {
			dlg.setInitialDirectory(dir);
		}
		dlg.addFileFilter("countsXml", "MATSim Counts,  *.xml", new String[] { "xml", "xml.gz", "xml.bz2" });
		// When saveFile returns null, nothing is exported and no folder is remembered.
		File f = dlg.saveFile();
		if (f != null) {
			// The folder is stored under the countsExport key, the same key read above, so the
			// next export starts there.
			this.model.getPreferences().setRecentPath("countsExport", f.getParentFile().getAbsolutePath());
			final String filename = f.getAbsolutePath();
			// The overlay stays visible only for the duration of the write; it is hidden even
			// if the writer throws.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					InfoOverlay info = new InfoOverlay(null, "Counts are being exported...");
					info.show();
					try {
						new MatsimCountsWriter(counts).writeFile(filename);
					} catch (final RuntimeException ex) {
						// The dialog is shown through invokeLater because this code runs on the
						// exporter thread, not on the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(null, "Counts could not be exported: " + ex.getMessage(), "Export Counts", JOptionPane.ERROR_MESSAGE);
							}
						});
					} finally {
						info.hide();
					}
				}
			}, "CountsExporter");
			t.start();
		}
	}
}
