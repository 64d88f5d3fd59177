/*
 * Shows a raster image in the map view and lets the user restyle it. While the image is not
 * geo-referenced it is fitted to the view; once an image-to-map transform is set, it is placed
 * through that transform. The source pixels are read once into pixelArrayCache. Every style
 * change, transform change or view resize calls createProcessedImage, which rebuilds
 * processedImage on a background thread: it copies the cache, applies the style steps and, in the
 * unreferenced case, draws the result onto a canvas the size of the view. setTransformation and
 * resetGeoReferenced keep the transform, its inverse, the extent and the hull in step, and the
 * settings are saved through configuration and style groups.
 */
package com.welrania.via.extensions.rasterimage.georeference;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.rasterimage.ImageUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.image.ImageDataset;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.Action;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.geotools.api.geometry.Position;
import org.geotools.geometry.Position2D;
import org.geotools.referencing.operation.builder.MappedPosition;
import org.locationtech.jts.algorithm.ConvexHull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PMatrix;
import processing.core.PMatrix2D;

public class GeoReferenceLayer extends AbstractLayer implements StylesLayer {

  private static final Logger log = LogManager.getLogger(GeoReferenceLayer.class);

  public static final String LAYER_TYPE_NAME = "Geo-Referenced Image";

  private ImageDataset dataset = null;
  private SettingsPanel settingsPanel = null;

  /**
   * Opacity from 0 to 255; at 255 the alpha step is skipped.
   */
  private int alpha = 255;
  /**
   * A value of zero skips the contrast step, just as a zero deltaBrightness skips the brightness
   * step.
   */
  private int deltaContrast = 0;
  private int deltaBrightness = 0;
  private boolean toGrayScale = false;

  /**
   * Unmodified ARGB pixels of the dataset image, indexed [row][column]. Each rebuild starts from a
   * copy of this array, so style changes never pile up on each other.
   */
  private int[][] pixelArrayCache;

  /**
   * Only one rebuild runs at a time. Calls that arrive while this is set are dropped, not queued,
   * so a change made during a rebuild may only appear after a later rebuild.
   */
  private boolean processingImage = false;
  /**
   * Drawn by display and returned for export. It stays null until the first rebuild finishes, and
   * is cleared when the dataset is removed.
   */
  private PImage processedImage = null;

  private boolean isGeoReferenced = false;
  /**
   * Maps image pixel coordinates to view coordinates. While the image is not geo-referenced,
   * modShape replaces it with the fit-to-view transform.
   */
  private AffineTransform transform = new AffineTransform();
  private AffineTransform inverseTransform = new AffineTransform();
  private Extent extent;

  /**
   * View size the current processed image was built for; display compares it with the live view to
   * detect a resize.
   */
  private int height = -1;
  private int width = -1;

  public GeoReferenceLayer(ViaModel model, ImageDataset dataset) {
    super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
    setImageDataset(dataset);

    settingsPanel = new SettingsPanel(this);
  }

  /**
   * When the view size has changed, a rebuild starts, but the old image is still drawn in this
   * frame. The coordinate-assignment overlay is drawn even when there is no image.
   */
  @Override
  public void display(final ViaDrawer drawer, float time) {

    if (processedImage != null) {

      if (model.getView().getHeight() != height || model.getView().getWidth() != width) {
        height = model.getView().getHeight();
        width = model.getView().getWidth();
        createProcessedImage();
      }
      if (!isGeoReferenced) {
        PApplet p = drawer.getPGraphics();
        p.pushMatrix();
        // Resetting the matrix draws in plain screen pixels, because the unreferenced image
        // already has the fit transform baked into its view-sized canvas.
        p.resetMatrix();
        p.imageMode(PApplet.CORNER);
        p.image(processedImage, 0, 0, processedImage.width, processedImage.height);
        p.imageMode(PApplet.CENTER);
        p.popMatrix();
        
      } else {
        PApplet p = drawer.getPGraphics();
        p.pushMatrix();
        double[] matrix = new double[6];
        transform.getMatrix(matrix);
        // getMatrix fills {m00, m10, m01, m11, m02, m12}, while PMatrix2D takes rows (m00, m01,
        // m02) and (m10, m11, m12). That is why the indices run 0, 2, 4 and then 1, 3, 5.
        PMatrix pMatrix = new PMatrix2D(((float) matrix[0]), ((float) matrix[2]), ((float) matrix[4]),
            ((float) matrix[1]),
            ((float) matrix[3]), ((float) matrix[5]));
        p.applyMatrix(pMatrix);
        p.imageMode(PApplet.CORNER);
        p.image(processedImage, 0, 0, processedImage.width, processedImage.height);
        p.imageMode(PApplet.CENTER);
        p.popMatrix();
      }

    }
    settingsPanel.getCoordinateAssignment().draw(drawer);
  }

  /**
   * Starts an asynchronous rebuild of processedImage from pixelArrayCache and the current style
   * fields. It returns at once if a rebuild is already running.
   */
  private void createProcessedImage() {
    if (processingImage) {
      return;
    }

    processingImage = true;
    new Thread(new Runnable() {

      public void run() {
        // Busyness is increased here and decreased in the finally block, so the count stays
        // balanced even when the rebuild fails.
        getGuiDelegate().incBusyness();

        try {

          int height = dataset.getImage().getHeight();
          int width = dataset.getImage().getWidth();
          // The copy keeps pixelArrayCache untouched, because the ImageUtils steps below work on
          // pixelArray and their result is read back from it.
          int[][] pixelArray = new int[height][width];
          for (int row = 0; row < height; row++) {
            System.arraycopy(pixelArrayCache[row], 0, pixelArray[row], 0, width);
          }
          BufferedImage img = new BufferedImage(dataset.getImage().getWidth(), dataset.getImage().getHeight(),
              BufferedImage.TYPE_INT_ARGB);

          // The steps run in a fixed order: grayscale, brightness, contrast, then alpha. Neutral
          // values skip a step entirely.
          if (toGrayScale) {
            ImageUtils.toGrayScale(pixelArray, width, height);
          }

          if (deltaBrightness != 0) {
            ImageUtils.modBrightness(pixelArray, width, height, deltaBrightness);
          }

          if (deltaContrast != 0) {
            ImageUtils.modContrast(pixelArray, width, height, deltaContrast);
          }

          if (alpha < 255) {
            ImageUtils.modAlpha(pixelArray, width, height, alpha);
          }

          // This writes straight into the image's int backing array, which TYPE_INT_ARGB
          // guarantees to be a DataBufferInt. Row r starts at offset r*width, so with width 100,
          // row 3 starts at index 300.
          int[] array = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
          for (int row = 0; row < height; row++) {
            System.arraycopy(pixelArray[row], 0, array, row * width, width);
          }

          img = modShape(img);

          // The field is set from the background thread; the redraw request makes display pick up
          // the new image.
          processedImage = new PImage(img);
          getModel().requestRedraw();
        } catch (Exception e) {
          log.error(e.getStackTrace());
          return;
        } finally {
          processingImage = false;
          getGuiDelegate().decBusyness();
        }
      }
    }).start();
  }

  /**
   * getRGB returns default ARGB values whatever the image type, so the cache always holds ARGB
   * ints.
   */
  private int[][] getPixelArray(BufferedImage image) {
    final int width = image.getWidth();
    final int height = image.getHeight();
    int[][] result = new int[height][width];

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        final int rgb = image.getRGB(x, y);
        result[y][x] = rgb;
      }
    }

    return result;
  }

  /**
   * A geo-referenced image is returned unchanged, since display applies the transform itself.
   * Otherwise the image is drawn fitted and centred onto a view-sized canvas, and that fit becomes
   * the layer's transform.
   */
  private BufferedImage modShape(BufferedImage img) {
    int screenWidth = model.getView().getWidth();
    int screenHeight = model.getView().getHeight();

    BufferedImage image = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_ARGB);

    if (isGeoReferenced) {
      return img;
    }

    int imgWidth = img.getWidth();
    int imgHeight = img.getHeight();

    float deltaX = 0f;
    float deltaY = 0f;

    AffineTransform t = new AffineTransform();

    // Example: for an 800×600 view and a 400×400 image, scaleX is 2 and scaleY is 1.5. Both become
    // 1.5, the scaled width is 600, deltaX is 100 and deltaY is 0.
    float scaleX = (float) screenWidth / (float) imgWidth;
    float scaleY = (float) screenHeight / (float) imgHeight;

    // fit the image into the view, keeping its aspect ratio and centering it
    if (scaleX > scaleY) {
      float scaledWidth = (scaleY * imgWidth);
      deltaX = (screenWidth - scaledWidth) * 0.5f;
      deltaY = 0f;
      scaleX = scaleY;
    } else {
      float scaledHeight = (scaleX * imgHeight);
      deltaX = 0f;
      deltaY = (screenHeight - scaledHeight) * 0.5f;
      scaleY = scaleX;
    }

    t.translate(deltaX, deltaY);
    t.scale(scaleX, scaleY);
    try {
      // While the image is unreferenced, getTransformation and getInverseTransformation therefore
      // describe where the image sits on screen.
      this.transform = t;
      this.inverseTransform = t.createInverse();
    } catch (NoninvertibleTransformException e) {
      this.transform = new AffineTransform();
      this.inverseTransform = new AffineTransform();
      this.extent = null;
    }

    Graphics2D g = (Graphics2D) image.getGraphics();
    g.drawRenderedImage(img, t);

    return image;
  }

  @Override
  public JPanel getSettingsPanel() {
    return settingsPanel;
  }

  @Override
  public Extent getExtent() {
    return extent;
  }

  /**
   * Maps all four image corners and takes their bounding box, because under rotation or shear any
   * corner can be the extreme one. For example, scale 2 with translation (10, 20) on a 100×50
   * image gives (10, 20) to (210, 120).
   */
  private void calcExtent() {
    if (dataset == null) {
      return;
    }
    int width = dataset.getImage().getWidth();
    int height = dataset.getImage().getHeight();

    Point2D[] points = new Point2D[4];
    Point2D[] transformedPoints = new Point2D[4];

    points[0] = new Point2D.Double(0, 0);
    points[1] = new Point2D.Double(width, 0);
    points[2] = new Point2D.Double(0, height);
    points[3] = new Point2D.Double(width, height);

    transform.transform(points, 0, transformedPoints, 0, 4);

    double minX = Math.min(transformedPoints[0].getX(), transformedPoints[1].getX());
    minX = Math.min(minX, transformedPoints[2].getX());
    minX = Math.min(minX, transformedPoints[3].getX());

    double maxX = Math.max(transformedPoints[0].getX(), transformedPoints[1].getX());
    maxX = Math.max(maxX, transformedPoints[2].getX());
    maxX = Math.max(maxX, transformedPoints[3].getX());

    double minY = Math.min(transformedPoints[0].getY(), transformedPoints[1].getY());
    minY = Math.min(minY, transformedPoints[2].getY());
    minY = Math.min(minY, transformedPoints[3].getY());

    double maxY = Math.max(transformedPoints[0].getY(), transformedPoints[1].getY());
    maxY = Math.max(maxY, transformedPoints[2].getY());
    maxY = Math.max(maxY, transformedPoints[3].getY());

    extent = new Extent((float) minX, (float) minY, (float) maxX, (float) maxY);
  }

  /**
   * Relies on calcExtent having set extent first. The hull of the four extent corners is the
   * extent rectangle itself, returned as a closed ring in which the first point is repeated.
   */
  private void createConvexHull() {
    if (dataset == null) {
      return;
    }

    Coordinate[] points = new Coordinate[4];
    points[0] = new Coordinate(extent.minX, extent.minY);
    points[1] = new Coordinate(extent.minX, extent.maxY);
    points[2] = new Coordinate(extent.maxX, extent.maxY);
    points[3] = new Coordinate(extent.maxX, extent.minY);

    ConvexHull convexHull = new ConvexHull(points, new GeometryFactory());
    Coordinate[] coordinates = convexHull.getConvexHull().getCoordinates();
    convexHullPoints = new Point2D[coordinates.length];

    int i = 0;
    for (Coordinate coordinate : coordinates) {
      convexHullPoints[i] = new Point2D.Double(coordinate.x, coordinate.y);
      i++;
    }

  }

  /**
   * This setter and the ones below rebuild only when the value actually changes, so repeated
   * events carrying the same value cost nothing.
   */
  void setAlpha(int alpha) {
    if (this.alpha != alpha) {
      this.alpha = alpha;
      createProcessedImage();
    }
  }

  int getAlpha() {
    return alpha;
  }

  void setBrightnessDelta(int delta) {
    if (deltaBrightness != delta) {
      this.deltaBrightness = delta;
      createProcessedImage();
    }
  }

  int getBrightnessDelta() {
    return deltaBrightness;
  }

  void setContrastDelta(int delta) {
    if (this.deltaContrast != delta) {
      this.deltaContrast = delta;
      createProcessedImage();
    }
  }

  int getContrastDelta() {
    return deltaContrast;
  }

  void convertToGrayScale(boolean toGrayScale) {
    if (this.toGrayScale != toGrayScale) {
      this.toGrayScale = toGrayScale;
      createProcessedImage();
    }
  }

  public boolean convertToGrayScale() {
    return toGrayScale;
  }

  /**
   * Returns the view-sized canvas while unreferenced, or the styled image at source size once
   * geo-referenced. The cast holds because createProcessedImage builds the PImage from a
   * BufferedImage.
   */
  BufferedImage getImageForExport() {
    if (processedImage == null) {
      return null;
    }
    return (BufferedImage) processedImage.getNative();
  }

  ImageDataset getImageDataset() {
    return dataset;
  }

  /**
   * Records the current view size so that display does not start a second rebuild straight away. A
   * null dataset clears both the cache and the displayed image.
   */
  public void setImageDataset(ImageDataset dataset) {
    this.dataset = dataset;
    if (this.dataset != null) {
      pixelArrayCache = getPixelArray(this.dataset.getImage());
      height = model.getView().getHeight();
      width = model.getView().getWidth();
      createProcessedImage();
    } else {
      pixelArrayCache = null;
      processedImage = null;
    }
  }

  /**
   * A null argument is ignored. If the transform cannot be inverted, the layer falls back to
   * identity and to the unreferenced state, and the extent and hull are then computed from the
   * identity transform.
   */
  public void setTransformation(AffineTransform transform) {
    if (transform != null) {
      this.isGeoReferenced = true;
      this.transform = transform;
      try {
        this.inverseTransform = transform.createInverse();
      } catch (NoninvertibleTransformException e) {
        this.isGeoReferenced = false;
        this.transform = new AffineTransform();
        this.inverseTransform = new AffineTransform();
        e.printStackTrace();
      }
      calcExtent();
      createConvexHull();
      createProcessedImage();
    }
  }

  public boolean isGeoReferenced() {
    return isGeoReferenced;
  }

  /**
   * The next rebuild runs modShape, which installs the fit-to-view transform again.
   */
  public void resetGeoReferenced() {
    this.isGeoReferenced = false;
    this.transform = new AffineTransform();
    this.inverseTransform = new AffineTransform();
    this.extent = null;
    this.convexHullPoints = null;
    createProcessedImage();
  }

  public AffineTransform getTransformation() {
    return transform;
  }

  public AffineTransform getInverseTransformation() {
    return inverseTransform;
  }

  @Override
  public Action[] getLayerActions() {
    Action[] superActions = super.getLayerActions();
    Action[] actions = new Action[1 + superActions.length];
    System.arraycopy(superActions, 0, actions, 0, superActions.length);

    // The export action is appended after the inherited actions.
    actions[superActions.length] = new ExportAsGeoTiffAction(model, this);
    return actions;
  }

  @Override
  public LayerDataWriter getDataWriter() {
    return new GeoReferenceLayerIO.GeoReferenceLayerWriter_V1(this);
  }

  @Override
  public LayerDataReader getDataReader(long writerVersion) {
    // Only writer version 1 has a dedicated reader; every other version is passed to the
    // superclass.
    if (writerVersion == 1) {
      return new GeoReferenceLayerIO.ImageLayerReader_V1(this);
    }
    return super.getDataReader(writerVersion);
  }

  @Override
  public void storeConfiguration(Group config) {
    super.storeConfiguration(config);

    config.addParam("alpha", alpha);
    config.addParam("deltaContrast", deltaContrast);
    config.addParam("deltaBrightness", deltaBrightness);
    config.addParam("toGrayScale", toGrayScale);

    config.addParam("isGeoReferenced", isGeoReferenced);
    // The transform is saved only when the image is geo-referenced. m01 is the x shear and m10 the
    // y shear.
    if (isGeoReferenced) {
      Group transformation = config.addGroup("transform");
      transformation.addParam("m00", transform.getScaleX());
      transformation.addParam("m01", transform.getShearX());
      transformation.addParam("m02", transform.getTranslateX());
      transformation.addParam("m10", transform.getShearY());
      transformation.addParam("m11", transform.getScaleY());
      transformation.addParam("m12", transform.getTranslateY());
    }

    Group mappedPositions = config.addGroup("mappedPositions");
    for (MappedPositionData data : settingsPanel.getCoordinateAssignment().getMappedPositionsPanel()
        .getMappedPositionData()) {
      // Each mapped position is saved under its own name. Its target holds the model coordinates
      // and its source holds the image coordinates.
      Group mappedPosition = mappedPositions.addGroup(data.name);
      mappedPosition.addParam("isActive", data.isActive);
      mappedPosition.addParam("xModel", data.mappedPosition.getTarget().getCoordinate()[0]);
      mappedPosition.addParam("yModel", data.mappedPosition.getTarget().getCoordinate()[1]);
      mappedPosition.addParam("xImage", data.mappedPosition.getSource().getCoordinate()[0]);
      mappedPosition.addParam("yImage", data.mappedPosition.getSource().getCoordinate()[1]);
    }
  }

  @Override
  public void loadConfiguration(Group config) {
    super.loadConfiguration(config);

    String param = config.getParamValue("alpha");
    if (param != null) {
      alpha = Integer.parseInt(param);
    }
    param = config.getParamValue("deltaContrast");
    if (param != null) {
      deltaContrast = Integer.parseInt(param);
    }
    param = config.getParamValue("deltaBrightness");
    if (param != null) {
      deltaBrightness = Integer.parseInt(param);
    }
    param = config.getParamValue("toGrayScale");
    if (param != null) {
      toGrayScale = Boolean.parseBoolean(param);
    }
    param = config.getParamValue("isGeoReferenced");
    if (param != null) {

      boolean value = Boolean.parseBoolean(param);

      if (value) {
        Group transformation = (Group) config.get("transform");
        AffineTransform transform = new AffineTransform();
        // setTransform takes (m00, m10, m01, m11, m02, m12), which is why the order differs from
        // the order used when saving.
        transform.setTransform(transformation.getDoubleParamValue("m00"),
            transformation.getDoubleParamValue("m10"),
            transformation.getDoubleParamValue("m01"),
            transformation.getDoubleParamValue("m11"),
            transformation.getDoubleParamValue("m02"),
            transformation.getDoubleParamValue("m12"));
        // Going through setTransformation also recomputes the inverse, extent and hull and starts
        // a rebuild.
        setTransformation(transform);

      } else {
        resetGeoReferenced();
      }

    }

    Group mappedPositions = (Group) config.get("mappedPositions");
    // Each child group's name becomes the name of its position. MappedPosition takes the image
    // position as source and the model position as target.
    for (Element element : mappedPositions.getAllElements()) {
      Group mappedPosition = (Group) element;
      boolean isActive = mappedPosition.getBooleanParamValue("isActive");
      double xModel = mappedPosition.getDoubleParamValue("xModel");
      double yModel = mappedPosition.getDoubleParamValue("yModel");
      double xImage = mappedPosition.getDoubleParamValue("xImage");
      double yImage = mappedPosition.getDoubleParamValue("yImage");
      Position model = new Position2D(null, xModel, yModel);
      Position image = new Position2D(null, xImage, yImage);
      settingsPanel.getCoordinateAssignment().getMappedPositionsPanel()
          .addMappedPosition(new MappedPosition(image, model), mappedPosition.name, isActive);
    }

    if (settingsPanel != null) {
      settingsPanel.updateForm();
    }
    // A rebuild is started only when pixel data exists, that is, once a dataset has been set.
    if (pixelArrayCache != null) {
      createProcessedImage();
    }
  }

  @Override
  public void saveStyle(Group style) {
    style.addParam("alpha", Integer.toString(alpha));
    style.addParam("deltaContrast", Integer.toString(deltaContrast));
    style.addParam("deltaBrightness", Integer.toString(deltaBrightness));
    style.addParam("toGrayScale", Boolean.toString(toGrayScale));
  }

  /**
   * Unlike loadConfiguration, all four values are required here; a missing number makes
   * Integer.parseInt throw NumberFormatException.
   */
  @Override
  public void loadStyle(Group style) {
    alpha = Integer.parseInt(style.getParamValue("alpha"));
    deltaContrast = Integer.parseInt(style.getParamValue("deltaContrast"));
    deltaBrightness = Integer.parseInt(style.getParamValue("deltaBrightness"));
    toGrayScale = Boolean.parseBoolean(style.getParamValue("toGrayScale"));
    if (settingsPanel != null) {
      settingsPanel.updateForm();
    }
    createProcessedImage();
  }

}
