/*
 * Lets a component accept files dragged onto it: drags without a file list are rejected on entry
 * and again on drop, and an accepted drop is taken as a copy and handed to the listener as an
 * array.
 */
package com.welrania.utils.swing;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes a component accept files dropped onto it from the desktop and hands them to a listener.
 */
public class FileDrop {

	private static final Logger log = LogManager.getLogger(FileDrop.class);

	/** Learns of files dropped onto a component. */
	public interface Listener {
		void filesDropped(File[] files);
	}

	public FileDrop(final Component component, final Listener listener) {
		// The drop target is kept in no field; constructing it attaches it to the component, which
		// holds it.
		new DropTarget(component, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetDragEvent e) {
				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					e.acceptDrag(DnDConstants.ACTION_COPY);
				} else {
					e.rejectDrag();
				}
			}

			@Override
			public void drop(DropTargetDropEvent e) {
				if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					e.rejectDrop();
					return;
				}
				// The drop must be accepted before its transfer data can be read.
				e.acceptDrop(DnDConstants.ACTION_COPY);
				try {
					@SuppressWarnings("unchecked")
					List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					listener.filesDropped(files.toArray(new File[0]));
					e.dropComplete(true);
				} catch (Exception ex) {
					log.error("Could not read the dropped files.", ex);
					// Any exception, including one thrown by the listener, is logged and tells the
					// drag source that the drop failed.
					e.dropComplete(false);
				}
			}
		}, true);
	}
}
