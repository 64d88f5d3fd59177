/*
 * Exports one rendered frame to a PDF file by having the painter record a single draw pass into a
 * PDF graphics target. The toolbar button and the menu entry both open a save dialog, store the
 * chosen path, set a pending flag and request a redraw. On the next draw, beforeDisplay turns the
 * pending flag into an active recording and shows a small "exporting" dialog. afterDisplay then
 * ends the recording and hides the dialog. The pending flag and filename are volatile, so writes
 * from the event thread are visible to whichever thread runs the draw hooks.
 */
package com.welrania.via.tools;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.ViaToolbarItem;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PdfExport implements ViaTool {
    private static final Logger log = LogManager.getLogger(PdfExport.class);

    private volatile String filename = "screenshot.pdf";
    /**
     * Pending request, set by doRecord and reset by the next beforeDisplay, so each request
     * produces at most one PDF.
     */
    private volatile boolean record = false;

    /**
     * True only between a successful beginRecord in beforeDisplay and the matching endRecord in
     * afterDisplay.
     */
    private boolean isRecording = false;

    private final ViaDrawer drawer;
    private final ViaModel model;

    /** a dialog displaying info during exporting */
    private JDialog exportingDialog = null;

    private JMenuItem saveAsMenuItem = null;

    public PdfExport(ViaDrawer drawer, ViaModel model) {
        this.drawer = drawer;
        this.model = model;
        ViaToolbarItem item = new ViaToolbarItem(
                ViaResource.getIcon("images/save_as_pdf.png"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doRecord();
            }
        });
        item.setToolTipText("Save Screenshot as PDF");
        this.model.registry().register(item);
        this.model.registry().register(this,
                new Class[] { PdfExport.class });
    }

    /**
     * Starts the dialog in the last folder used for PDF screenshots. Cancelling returns null and
     * nothing is queued; otherwise the folder is remembered for next time.
     */
    public void doRecord() {
        ViaFileChooser dlg = new ViaFileChooser();
        String dir = model.getPreferences().getRecentPath("pdfScreenshot");
        if (dir != null) {
            dlg.setInitialDirectory(dir);
        }
        dlg.addFileFilter("pdf", "PDF Files,  *.pdf", new String[] { "pdf" });
        File f = dlg.saveFile();
        if (f != null) {
            model.getPreferences().setRecentPath("pdfScreenshot",
                    f.getParentFile().getAbsolutePath());
            String filename = f.getAbsolutePath();
            doRecord(filename);
        }
    }
    
    /**
     * Writes nothing itself; the file is produced during the next redraw. If this is called twice
     * before a redraw, only the last filename is used.
     */
    public void doRecord(String filename) {
        this.filename = filename;
        record = true;
        model.requestRedraw();
    }

    @Override
    public JMenuItem[] getMenuEntries() {
        // Created lazily once, so repeated calls return the same item and listeners are not added
        // twice.
        if (saveAsMenuItem == null) {
            saveAsMenuItem = new JMenuItem("Save Screenshot as PDF…");
            int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            // Menu shortcut plus Shift plus P; ScreenshotRecorder uses the plain menu shortcut
            // plus P for its PNG screenshot.
            saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                    MENU_MASK | InputEvent.SHIFT_DOWN_MASK));
            saveAsMenuItem.addActionListener(e -> doRecord());
        }
        
        return new JMenuItem[] { saveAsMenuItem };
    }

    @Override
    public JMenu[] getMenus() {
        // This tool contributes no top-level menus.
        return null;
    }

    public void beforeDisplay(ViaDrawer drawer) {
        if (record) {
            ViaPainter p = drawer.getPainter();

            getExportingDialog().setVisible(true);
            log.info("save PDF screenshot to " + filename);
            // Both flags are switched before beginRecord, so a failure is not retried on every
            // later frame.
            isRecording = true;
            record = false;
            try {
                p.beginRecord("processing.pdf.PGraphicsPDF", filename);
                p.setAllowCaching(false);
            } catch (Exception e) {
                log.error("PDF file could not be created.", e);
                try {
                    p.endRecord();
                } catch (Exception e2) {
                    log.error("exception while catching exception.", e2);
                }
                p.recorder = null;
                isRecording = false;
                getExportingDialog().setVisible(false);
                JOptionPane.showMessageDialog(drawer.getPainter().frame, 
                        "The PDF file could not be created.\r\n" + e.getMessage(), 
                        "Error while saving PDF",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public void afterDisplay(ViaDrawer drawer) {
        if (isRecording) {
            ViaPainter p = drawer.getPainter();
            // The flag is cleared before endRecord, so an exception there cannot make every later
            // frame try to end the recording again.
            isRecording = false;
            p.endRecord();
            getExportingDialog().setVisible(false);
        }
    }

    
    /**
     * This tool keeps no settings, so save, load and reset do nothing.
     */
    public void save(SaveHelper saveHelper) {
    }

    
    public void load(LoadHelper loadHelper) {
    }
    

    public void reset() {
    }
    
    
    /**
     * Built lazily on first use and centred over the window that holds the drawing canvas.
     */
    private JDialog getExportingDialog() {
        if (exportingDialog == null) {
            Window window = SwingUtilities.getWindowAncestor(drawer.getPainter().getCanvas());
            exportingDialog = new JDialog(window);
            JLabel infotext = new JLabel("PDF is being exported...");
            infotext.setBorder(new EmptyBorder(30, 50, 30, 50));
            exportingDialog.add(infotext);
            // The user cannot close the dialog; only beforeDisplay and afterDisplay hide it.
            exportingDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            exportingDialog.pack();
            exportingDialog.setResizable(false);
            
            Rectangle parentBounds = window.getBounds();
            Rectangle bounds = exportingDialog.getBounds();
            // Example: a parent at (100,50) sized 1000x800 and a dialog sized 300x100 give x = 100
            // + 700/2 = 450 and y = 50 + 700/2 = 400.
            exportingDialog.setLocation(
                    parentBounds.x + (parentBounds.width - bounds.width) / 2, 
                    parentBounds.y + (parentBounds.height - bounds.height) / 2
                    );
        }
        return exportingDialog;
    }

}
