/*
 * Writes a geo-referenced layer's current processed image as an LZW-compressed TIFF with 256×256
 * tiles, plus a six-line world file beside it built from the layer's affine transform. The action
 * stops with a message unless the layer reports a transformation. It then asks for a target file
 * through the file chooser, remembers that file's directory in the preferences, takes the image
 * from the layer and writes both files. Any failure while writing is reported only through a
 * generic dialog.
 */
package com.welrania.via.extensions.rasterimage.georeference;

import com.welrania.utils.data.IOUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.ViaFileChooser;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.geotools.image.ImageWorker;

public class ExportAsGeoTiffAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final ViaModel model;
  private final GeoReferenceLayer layer;

  public ExportAsGeoTiffAction(ViaModel model, GeoReferenceLayer layer) {
    super("Export as GeoTIFF\u2026");
    this.model = model;
    this.layer = layer;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (!layer.isGeoReferenced()) {
      JOptionPane.showMessageDialog(null, "The image is not yet geo-referenced. Cannot create GeoTIFF file.");
      return;
    }
    ViaFileChooser dlg = new ViaFileChooser();
    String dir = model.getPreferences().getRecentPath("geoTiffExport");
    if (dir != null) {
      dlg.setInitialDirectory(dir);
    }
    dlg.addFileFilter("GeoTIFF", "Geo-referenced TIF image", new String[]{"tif"});
    // The filter is restored only if a value is already stored under this key; this action never
    // writes that key itself.
    if (model.getPreferences().getRecentPath("geoTiffExport:format") != null) {
      dlg.setInitialFileFilter(model.getPreferences().getRecentPath("geoTiffExport:format"));
    }
    File f = dlg.saveFile();
    if (f != null) {
      // Storing the parent directory makes the next export start in the same folder.
      model.getPreferences().setRecentPath("geoTiffExport", f.getParentFile().getAbsolutePath());

      final String filename = f.getAbsolutePath();
      // The last four characters are dropped and ".tfw" is appended, so "/data/map.tif" gives
      // "/data/map.tfw".
      final String tfwFile = filename.substring(0, filename.length() - 4) + ".tfw";

      // This is the processed image, so alpha, brightness, contrast and grayscale settings are
      // part of the export. It is null until the layer's background rebuild has produced an image.
      BufferedImage img = layer.getImageForExport();
      if (img == null) {
        JOptionPane.showMessageDialog(null, "Could not retrieve image data from the layer. Cannot create GeoTIFF file.");
        return;
      }

      try {
        ImageOutputStream ios = ImageIO.createImageOutputStream(f);
        new ImageWorker(img).writeTIFF(ios, "LZW", 0.75f, 256, 256);

        // world file: A, D, B, E, then the map coordinates of the centre of the upper left pixel
        Point2D centre = layer.getTransformation().transform(new Point2D.Double(0.5, 0.5), null);
        BufferedWriter bw = IOUtils.getBufferedWriter(tfwFile);
        // getScaleX is A, getShearY is D, getShearX is B and getScaleY is E. With scale 2 and
        // translation (100, 50), the transformed (0.5, 0.5) is (101, 51).
        bw.write(layer.getTransformation().getScaleX() + "\n");
        bw.write(layer.getTransformation().getShearY() + "\n");
        bw.write(layer.getTransformation().getShearX() + "\n");
        bw.write(layer.getTransformation().getScaleY() + "\n");
        bw.write(centre.getX() + "\n");
        bw.write(centre.getY() + "\n");
        bw.flush();
        bw.close();

      } catch (Exception e1) {
        // Exceptions from either write end up here, including a failure to open the output stream.
        // The generic dialog is the only signal the user gets.
        JOptionPane.showMessageDialog(null, "An unknown error ocurred when trying to write the GeoTIFF file.");
      }

    }
  }
}
