/*
 * Saves the current view as a PNG and a PDF, and the legend as a separate PNG. Each format is
 * switched on or off by a check item in the toolbar item's extra menu and is persisted through
 * MultiFormatSettings. A save is a two-step handshake with the drawing loop: save(String) stores
 * the base filename, sets saveRequested and asks for a redraw. beforeDisplay then turns that
 * request into doSave and starts PDF recording, and afterDisplay writes the PNG from the frame's
 * pixels, ends the PDF, writes the legend and clears the state.
 */
package com.welrania.via.tools.multiformat;

import com.objectplanet.image.PngEncoder;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.ViaToolbarItem;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Group;
import com.welrania.via.legend.ViaLegendUtils;
import com.welrania.via.tools.ViaTool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import processing.core.PApplet;

/**
 * This class handles the saving of a screenshot in different formats.
 */
public class MultiFormatExporter implements ViaTool {

  private static final Logger log = LogManager.getLogger(MultiFormatExporter.class);

  private final ViaDrawer drawer;
  private final ViaModel model;

  private final MultiFormatSettings settings;

  /**
   * saveRequested marks a pending request and doSave marks the frame being drawn as the one to
   * export, so a request that arrives mid-frame waits for the next beforeDisplay instead of
   * reaching afterDisplay on a frame drawn without PDF recording.
   */
  private volatile boolean saveRequested = false;
  private volatile boolean doSave = false;

  /**
   * Base path picked by the user; save sets it and afterDisplay resets it to null, so getFilename
   * may only run inside a save cycle.
   */
  private String filename = null;

  /**
   * One encoder works in colour mode for the opaque screenshot, the other in alpha mode for the
   * ARGB legend image.
   */
  private final PngEncoder pngenc = new PngEncoder(PngEncoder.COLOR_MODE, 7);
  private final PngEncoder pngencAlpha = new PngEncoder(PngEncoder.COLOR_ALPHA_MODE, 7);

  /**
   * Created lazily by getExportingDialog and reused for every later PDF export.
   */
  private JDialog exportingDialog = null;

  private final JMenuItem saveAsPngMenuItem;
  private final JMenuItem saveAsPdfMenuItem;
  private final JMenuItem saveLegendMenuItem;

  public MultiFormatExporter(ViaDrawer drawer, ViaModel model) {

    this.drawer = drawer;
    this.model = model;

    // Reuses the multiFormatExport group if the preferences already hold one and adds it
    // otherwise, so setting changes always land in the same group.
    Group prefs = (Group) model.getPreferences().getCustomData().get("multiFormatExport");
    if (prefs == null) {
      prefs = model.getPreferences().getCustomData().addGroup("multiFormatExport");
    }
    settings = new MultiFormatSettings(prefs);

    ViaToolbarItem exporter = new ViaToolbarItem(ViaResource.getIcon("images/multiformatexport.png"));
    exporter.setToolTipText("Save a screenshot in multiple formats");
    exporter.addActionListener(new SaveScreenshotActionListener(this));

    // The check items start from the stored settings; one shared listener copies all three
    // selections into the settings on every click, so changing any one item rewrites all three
    // parameters.
    saveAsPngMenuItem = new JCheckBoxMenuItem("Save PNG Screenshot", settings.isSavePng());
    saveAsPdfMenuItem = new JCheckBoxMenuItem("Save PDF Screenshot", settings.isSavePdf());
    saveLegendMenuItem = new JCheckBoxMenuItem("Save Legend", settings.isSaveLegendPng());

    ActionListener updateSettings = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        settings.setSavePng(saveAsPngMenuItem.isSelected());
        settings.setSavePdf(saveAsPdfMenuItem.isSelected());
        settings.setSaveLegendPng(saveLegendMenuItem.isSelected());
      }
    };

    saveAsPngMenuItem.addActionListener(updateSettings);
    saveAsPdfMenuItem.addActionListener(updateSettings);
    saveLegendMenuItem.addActionListener(updateSettings);

    exporter.addAdditionalItem(saveAsPngMenuItem);
    exporter.addAdditionalItem(saveAsPdfMenuItem);
    exporter.addAdditionalItem(saveLegendMenuItem);

    this.model.registry().register(exporter);
    this.model.registry().register(this, new Class[] { MultiFormatExporter.class });

  }

  @Override
  public JMenuItem[] getMenuEntries() {
    return null;
  }

  @Override
  public JMenu[] getMenus() {
    return null;
  }

  @Override
  public void beforeDisplay(ViaDrawer drawer) {
    // Clearing saveRequested before setting doSave makes one request produce exactly one export.
    if (saveRequested) {
      saveRequested = false;
      doSave = true;
      drawer.getPainter().setIsRecording(true);

      if (settings.isSavePdf()) {
        ViaPainter p = drawer.getPainter();
        // The dialog is shown before recording starts and is hidden in afterDisplay only after
        // endRecord has finished the PDF.
        getExportingDialog().setVisible(true);
        String pdfFilename = getFilename(filename, ".pdf");
        log.info("save PDF screenshot to " + pdfFilename);
        // Records this frame's drawing into the PDF file as well, with caching switched off for
        // that frame.
        p.beginRecord("processing.pdf.PGraphicsPDF", pdfFilename);
        p.setAllowCaching(false);
      }
    }

  }

  @Override
  public void afterDisplay(ViaDrawer drawer) {
    // Runs only for the frame that beforeDisplay marked. The PNG is written first, then the PDF is
    // closed, then the legend is written.
    if (doSave) {

      PApplet p = drawer.getPGraphics();

      if (settings.isSavePng()) {
        // Copies the frame's pixel array into an RGB image with scansize p.width, so pixel (x, y)
        // comes from p.pixels[y * width + x]; for example, (3, 2) on an 800-wide frame is index
        // 1603.
        BufferedImage bimage = new BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_RGB);
        p.loadPixels();
        bimage.setRGB(0, 0, p.width, p.height, p.pixels, 0, p.width);

        // A write error is only logged; the PDF and legend steps still run.
        try {
          BufferedOutputStream out = new BufferedOutputStream(
              new FileOutputStream(getFilename(filename, ".png")));
          pngenc.encode(bimage, out);
          out.flush();
          out.close();
        } catch (IOException e) {
          log.error("Problem writing screenshot.", e);
        }
      }

      if (settings.isSavePdf()) {
        p.endRecord();
        getExportingDialog().setVisible(false);
      }

      if (settings.isSaveLegendPng()) {
        saveLegend(getFilename(filename, "_legend.png"));
      }

      // Clearing filename ends the cycle, and the next save sets it again before requesting a
      // redraw.
      doSave = false;
      filename = null;

    }
  }

  /**
   * Only records the request; nothing is written until the next frame passes through beforeDisplay
   * and afterDisplay. If this is called twice before that frame, only the last filename is used.
   */
  public void save(String baseFilename) {
    filename = baseFilename;
    saveRequested = true;
    model.requestRedraw();
  }

  /**
   * Draws the legend into a transparent image 300 pixels wide, with one line per render item, and
   * encodes it with the alpha encoder.
   */
  private void saveLegend(String legendFilename) {

    List<ViaLegendUtils.RenderLegendItem> items = ViaLegendUtils.getRenderList(model.getLegend(), model);

    // The first image exists only to get a Graphics2D for measuring the font; it is replaced once
    // the number of lines is known.
    int width = 300;
    int height = 200;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = (Graphics2D) image.getGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Each line is the font height or 20 pixels, whichever is larger; for example, 5 items with a
    // 15-pixel font give a 100-pixel-high image.
    int lineHeight = Math.max(20, g.getFontMetrics().getHeight());
    g.dispose();

    // an image needs a height of at least one pixel, even for an empty legend
    height = Math.max(1, items.size() * lineHeight);
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    g = (Graphics2D) image.getGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(Color.BLACK);

    int indentSize = 20;
    // posY is the baseline of the current line; it starts at the ascent so the first line's text
    // begins at the top edge.
    int posY = g.getFontMetrics().getAscent();
    // Each icon's bottom edge is placed this far below the baseline; with an ascent of 12, that is
    // 4 pixels.
    int iconDescent = (int) (g.getFontMetrics().getAscent() / 3.0);

    int baseX = 10;

    for (ViaLegendUtils.RenderLegendItem item : items) {

      // paint icon
      Icon icon = item.icon;
      if (icon != null) {
        // Indent shifts both icon and label by 20 pixels per level, and the label follows the icon
        // after a 5-pixel gap; indent 1 with a 16-pixel icon puts the label at x 10 + 20 + 16 + 5
        // = 51.
        icon.paintIcon(null, g, baseX + item.indent * indentSize,
            posY - icon.getIconHeight() + iconDescent);
        g.drawString(item.label, baseX + item.indent * indentSize + icon.getIconWidth() + 5, posY);
      } else {
        g.drawString(item.label, baseX + item.indent * indentSize, posY);
      }

      posY += lineHeight;
    }

    g.dispose();

    try {
      BufferedOutputStream out = new BufferedOutputStream(
          new FileOutputStream(legendFilename));
      pngencAlpha.encode(image, out);
      out.flush();
      out.close();
    } catch (IOException e) {
      log.error("Problem writing screenshot.", e);
    }

  }

  /**
   * Replaces a trailing .png or .pdf, in any case, with the ending and otherwise appends it.
   * "shot.PNG" with ".pdf" gives "shot.pdf", "shot" with "_legend.png" gives "shot_legend.png",
   * and "shot.jpg" with ".png" gives "shot.jpg.png".
   */
  private String getFilename(String baseFilename, String ending) {
    String lcFilename = baseFilename.toLowerCase(Locale.ROOT);
    if (lcFilename.endsWith(".png") || lcFilename.endsWith(".pdf")) {
      return baseFilename.substring(0, baseFilename.length() - 4) + ending;
    }
    return baseFilename + ending;
  }

  @Override
  public void save(SaveHelper saveHelper) {
  }

  @Override
  public void load(LoadHelper loadHelper) {
  }

  @Override
  public void reset() {
  }

  /**
   * Static nested listener that reaches the exporter's private model field through its enclosing
   * class.
   */
  private static class SaveScreenshotActionListener implements ActionListener {

    private final MultiFormatExporter recorder;

    public SaveScreenshotActionListener(MultiFormatExporter recorder) {
      this.recorder = recorder;
    }

    public void actionPerformed(ActionEvent e) {
      ViaFileChooser dlg = new ViaFileChooser();
      // Opens in the directory last used for this export and stores the chosen file's parent as
      // the new one before saving.
      String dir = recorder.model.getPreferences().getRecentPath("multiFormatExport");
      if (dir != null)
        dlg.setInitialDirectory(dir);
      dlg.addFileFilter("png-pdf", "PNG & PDF Files", new String[] { "png", "pdf" });
      File f = dlg.saveFile();
      // If no file is chosen (null), nothing is stored or saved.
      if (f != null) {
        recorder.model.getPreferences().setRecentPath("multiFormatExport", f.getParentFile().getAbsolutePath());
        String filename = f.getAbsolutePath();
        recorder.save(filename);
      }
    }

  }

  /**
   * Builds the dialog on first use, owned by the window that holds the canvas, and keeps it for
   * later PDF exports.
   */
  private JDialog getExportingDialog() {

    if (exportingDialog == null) {
      Window window = SwingUtilities.getWindowAncestor(drawer.getPainter().getCanvas());
      exportingDialog = new JDialog(window);

      JLabel infotext = new JLabel("PDF is being exported...");
      infotext.setBorder(new EmptyBorder(30, 50, 30, 50));
      exportingDialog.add(infotext);

      // The user cannot close the dialog; afterDisplay hides it once the PDF is finished.
      exportingDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      exportingDialog.pack();
      exportingDialog.setResizable(false);

      // center over parent window
      Rectangle parentBounds = window.getBounds();
      // Centres the dialog by offsetting half the size difference; a 200-wide dialog over an
      // 800-wide window at x 100 lands at x 100 + (800 - 200) / 2 = 400.
      Rectangle bounds = exportingDialog.getBounds();
      exportingDialog.setLocation(parentBounds.x + (parentBounds.width - bounds.width) / 2,
          parentBounds.y + (parentBounds.height - bounds.height) / 2);

    }
    return exportingDialog;
  }

}
