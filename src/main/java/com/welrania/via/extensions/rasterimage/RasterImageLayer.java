package com.welrania.via.extensions.rasterimage;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.algorithm.ConvexHull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

import processing.core.PApplet;
import processing.core.PImage;

public class RasterImageLayer extends AbstractLayer implements StylesLayer {

	static private final Logger log = LogManager.getLogger(RasterImageLayer.class);

	public static final String LAYER_TYPE_NAME="GeoTIFF";
	
	private RasterImageDataset dataset = null;
	private Extent extent = null;
	private SettingsPanel settingsPanel = null;
	private int alpha = 255;
	private int deltaContrast = 0;
	private int deltaBrightness = 0;
	private boolean toGrayScale = false;

	private int widthPx=0;
	private int heightPx=0;
	private int[][] pixelArrayCache;
	
    private boolean processingImage = false;
	private PImage processedImage = null;
	private enum InterpolationType {
		NearestNeighbour,
		Bilinear
	}
	private InterpolationType interpolationType = InterpolationType.Bilinear;
	private static final int opaque = ColorUtils.color2int(0, 0, 0, 0);
	
	public RasterImageLayer(ViaModel model, RasterImageDataset dataset) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		setRasterImageDataset(dataset);
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		ViaPainter painter = drawer.getPainter();
	
		if (dataset != null) {
			painter.getVisibleRect();
			PImage img = processedImage;
			if (img != null) {
				PApplet p = drawer.getPGraphics();
				p.imageMode(PApplet.CORNER);
				// The image is stretched over the dataset extent in world coordinates, anchored at
				// the minimum corner.
				painter.betterImage(img, extent.minX, extent.minY, extent.maxX - extent.minX, extent.maxY - extent.minY);
				// Restores center mode for other drawing code sharing the graphics context.
				p.imageMode(p.CENTER);
			}
		}
	}

	/**
	 * Guards against starting a second worker while one is running; a setting changed during a run
	 * is not picked up until the next change triggers another run.
	 */
	private void createProcessedImage() {
		if (processingImage) return;
		processingImage = true;
		new Thread(new Runnable() {
			public void run() {
				getGuiDelegate().incBusyness();
				try {
				    // Snapshot the size so the copy and the image agree even if the cache is
				    // replaced meanwhile.
				    int heightPxTmp = heightPx;
				    int widthPxTmp = widthPx;
                    // Works on a copy so the filters never alter the cached source pixels; each
                    // run starts from the unfiltered image.
                    int[][] pixelArray = new int[heightPxTmp][widthPxTmp];
                    for (int m=0; m<heightPxTmp; m++) {
                        System.arraycopy(pixelArrayCache[m], 0, pixelArray[m], 0, widthPxTmp);
                    }
				    BufferedImage img = new BufferedImage(widthPxTmp, heightPxTmp, BufferedImage.TYPE_INT_ARGB);
                    // Filter order is grayscale, brightness, contrast, then alpha; each step is
                    // skipped at its neutral value (false, 0, 0, 255).
                    if (toGrayScale) ImageUtils.toGrayScale(pixelArray, widthPxTmp, heightPxTmp);
                    if (deltaBrightness != 0) ImageUtils.modBrightness(pixelArray, widthPxTmp, heightPxTmp, deltaBrightness);
                    if (deltaContrast != 0) ImageUtils.modContrast(pixelArray, widthPxTmp, heightPxTmp, deltaContrast);
                    if (alpha < 255) ImageUtils.modAlpha(pixelArray, widthPxTmp, heightPxTmp, alpha);
                    // The ARGB image is backed by one int per pixel, row-major, so row m starts at
                    // m*width in this array.
                    int[] array = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
                    for (int m=0; m<heightPxTmp; m++) {
                        System.arraycopy(pixelArray[m], 0, array, m*widthPxTmp, widthPxTmp);
                    }
                    // Publishing by assigning the field lets display() keep drawing the previous
                    // image until this one is ready.
                    processedImage = new PImage(img);
                    getModel().requestRedraw();
				} catch (Exception e) {
				    // On failure the previous processed image stays in place and no redraw is
				    // requested.
				    log.error(e.getStackTrace());
				    return;
				} finally {
					// Reset in finally so a failed run does not block all later runs.
					processingImage = false;
					getGuiDelegate().decBusyness();
				}
			}
		}).start();
	}
	
	@Override
	public JPanel getSettingsPanel() {
		if (settingsPanel == null) settingsPanel = new SettingsPanel(this);
		return settingsPanel;
	}

	@Override
	public Extent getExtent() {
		return extent;
	}

	private void calcExtent() {
		extent = new Extent(dataset.minX, dataset.minY, dataset.maxX, dataset.maxY);
	}
	
	private void createConvexHull() {
		if (dataset == null) return;
		//calculate convex hull of this layer from the corners of the dataset extent
			Coordinate[] c = new Coordinate[4];
			c[0] = new Coordinate(dataset.minX, dataset.minY);
			c[1] = new Coordinate(dataset.minX, dataset.maxY);
			c[2] = new Coordinate(dataset.maxX, dataset.maxY);
			c[3] = new Coordinate(dataset.maxX, dataset.minY);
			ConvexHull convexHull = new ConvexHull(c, new GeometryFactory());
			Coordinate[] coords = convexHull.getConvexHull().getCoordinates();
			this.convexHullPoints = new Point2D[coords.length];
			int i=0;
			for (Coordinate coord : coords) {
				this.convexHullPoints[i] = new Point2D.Double(coord.x, coord.y);
				i++;
			}
	}
	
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
			deltaBrightness = delta;
			createProcessedImage();
		}
			
	}
	
	int getBrightnessDelta() {
		return deltaBrightness;
	}
	
	void setContrastDelta(int delta) {
		if (deltaContrast != delta) {
			deltaContrast = delta;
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
	
	RasterImageDataset getRasterImageDataset() {
		return dataset;
	}
	
	/**
	 * Passing null clears extent, hull and image; otherwise the cache must be built before the
	 * processed image is made from it.
	 */
	public void setRasterImageDataset(RasterImageDataset dataset) {
		this.dataset = dataset;
		extent = null;
		convexHullPoints = null;		
		if (this.dataset != null) {
			// Runs synchronously, while the processed image is built on a background thread.
			createTransformedImage();
			calcExtent();
			createConvexHull();
			createProcessedImage();
		}
		else {
			this.processedImage = null;
		}
	}

	@Override
	public LayerDataWriter getDataWriter() {
		return new RasterImageIO.RasterImageLayerWriter_V1(this);
	}
	
	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		if (writerVersion == 1) {
			return new RasterImageIO.RasterImageLayerReader_V1(this);
		}
		return super.getDataReader(writerVersion);
	}
	
	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		config.addParam("alpha", Integer.toString(alpha));
		config.addParam("deltaContrast", Integer.toString(deltaContrast));
		config.addParam("deltaBrightness", Integer.toString(deltaBrightness));
		config.addParam("toGrayScale", Boolean.toString(toGrayScale));
	}
	
	@Override
	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);
		String s = config.getParamValue("alpha");
		// Values are only stored; the image is not rebuilt here, unlike loadStyle.
		if (s != null) this.alpha = Integer.parseInt(s);
		s = config.getParamValue("deltaContrast");
		if (s != null) this.deltaContrast = Integer.parseInt(s);
		s = config.getParamValue("deltaBrightness");
		if (s != null) this.deltaBrightness = Integer.parseInt(s);
		s = config.getParamValue("toGrayScale");
		if (s != null) this.toGrayScale = Boolean.parseBoolean(s);
		if (settingsPanel != null) settingsPanel.updateForm();
	}

	//StylesLayer Interface Implementation
	
	public void saveStyle(Group style) {
		style.addParam("alpha", Integer.toString(alpha));
		style.addParam("deltaContrast", Integer.toString(deltaContrast));
		style.addParam("deltaBrightness", Integer.toString(deltaBrightness));
		style.addParam("toGrayScale", Boolean.toString(toGrayScale));
	}
	
	public void loadStyle(Group style) {
		// Unlike loadConfiguration, a missing key makes parseInt throw here.
		this.alpha = Integer.parseInt(style.getParamValue("alpha"));
		this.deltaContrast = Integer.parseInt(style.getParamValue("deltaContrast"));
		this.deltaBrightness = Integer.parseInt(style.getParamValue("deltaBrightness"));
		this.toGrayScale = Boolean.parseBoolean(style.getParamValue("toGrayScale"));
		if (settingsPanel != null) settingsPanel.updateForm();
		createProcessedImage();
	}

	private void createTransformedImage() {
		
		//get the pixel array of the original image
		int[][] orgPixelArray = ImageUtils.getPixelArray(this.dataset.img);
		
		//check if original image is rotated/stretched
		if (((this.dataset.transform.getShearX() == 0) && (this.dataset.transform.getShearY() == 0))) {
			//no need to resample
			//TODO: test if really no rotatation/shear
			//TODO: resample anyway?
			pixelArrayCache = orgPixelArray;
			this.widthPx = this.dataset.img.getWidth();
			this.heightPx = this.dataset.img.getHeight();
		}
		else {
			//need to resample the image into an axis-aligned pixel grid in destination coords
			this.getGuiDelegate().incBusyness();
						
			//get the inverse of current transform matrix
			AffineTransform inverseTransform = null;
			try {
				inverseTransform = this.dataset.transform.createInverse();
			}
			catch (NoninvertibleTransformException e) {
				log.error("Could not create inverse matrix for transformation matrix: " + this.dataset.transform.toString());
				this.getGuiDelegate().decBusyness();
				// Leaves the pixel cache and sizes from any earlier dataset unchanged.
				return;
			}
			
			//calculate image extent (a rectangle) in destination coords space
			double width = this.dataset.maxX - this.dataset.minX;
			double height = this.dataset.maxY - this.dataset.minY;
			
			int imgWidthPx = this.dataset.img.getWidth();
			int imgHeightPx = this.dataset.img.getHeight();
			
			//calculate target pixel size in such a way, that approx. the same number of pixels is used, as the source image has in total
			//TODO: error prone; can change too much with rotation
			double gridArea = calcArea();
			double rectArea = width * height;
			double gridAreaPxOrg = this.dataset.img.getWidth()*this.dataset.img.getHeight();
			// Keeps about the source pixel count while matching the extent aspect ratio; e.g.
			// 100x100 source, width 2, height 1 and equal areas give height about 70.7 and width
			// about 141.4.
			double newHeight = Math.sqrt(gridAreaPxOrg*(height/width)*(rectArea/gridArea));
			double newWidth = newHeight * (width/height);

			// Rounded up so the grid covers the whole extent; for example 70.7 becomes 71.
			this.widthPx = (int)Math.ceil(newWidth);
			this.heightPx = (int)Math.ceil(newHeight);
			
			//calculate stepping factor for increase of meters per pixel in both x and y direction corresponding to resized pixel array (widthPx x heightPx)  
			double dx = width / newWidth;
			double dy = height / newHeight;
									
			//execute resampling
			this.pixelArrayCache = new int[heightPx][widthPx];
			try {
				for (int row=0; row < heightPx; row++) {
					
					//calculate y position in destination coord. system
					double y = this.dataset.minY + dy*row;
					
					for (int column=0; column < widthPx; column++) {
						//calculate x position in destination coord. system
						double x = this.dataset.minX + dx*column;
						
						Point2D point = new Point2D.Double(x, y);
						
						//calculate corresponding position in original coord. system which matches the position of its corresponding pixel 
						Point2D imgPoint = inverseTransform.transform(point, null);
						
						if (interpolationType == InterpolationType.Bilinear) {
							// heightPx - row - 1 flips rows, since y grows upward in world
							// coordinates but row 0 is the top of the image.
							bilinearInterpolation(orgPixelArray, pixelArrayCache, imgPoint.getX(), imgPoint.getY(), heightPx - row - 1, column, imgWidthPx, imgHeightPx);
						}
						else if (interpolationType == InterpolationType.NearestNeighbour) {
							//nearest neigbhour interpolation, pixel intensity value of this particular pixel is copied from original image
							nearestNeighbourInterpolation(orgPixelArray, pixelArrayCache, imgPoint.getX(), imgPoint.getY(), heightPx - row - 1, column, imgWidthPx, imgHeightPx);
						}
						else {
							throw new RuntimeException("Unknown InterpolationType was found: " + interpolationType + ". Aborting!");
						} 
	
					}
					
				}
			}
			catch (Exception e) {
				// A failure leaves the rest of the cache at zero, which is fully transparent.
				log.warn(e);
			}
			this.getGuiDelegate().decBusyness();				
		}
	}
	
	private double calcArea(){
		double area = 0;
		//		closed polygon of the image corners in pixel coordinates
		Point2D[] points = new Point2D[5];
		points[0] = new Point2D.Double(0.0, 0.0);
		points[1] = new Point2D.Double(this.dataset.img.getWidth(), 0.0);
		points[2] = new Point2D.Double(this.dataset.img.getWidth(), this.dataset.img.getHeight());
		points[3] = new Point2D.Double(0.0, this.dataset.img.getHeight());
		points[4] = new Point2D.Double(0.0, 0.0);
		
		//reproject polygon to real world coordinate system
		Point2D[] transformedPoints = new Point2D[5];
		this.dataset.transform.transform(points, 0, transformedPoints, 0, 5);
		
		//calculate the area
		for (int i=0; i<4; i++) {			
			// Shoelace formula over the closed polygon; the result is signed by vertex order,
			// hence the abs below.
			area += (transformedPoints[i].getX() * transformedPoints[i+1].getY() - transformedPoints[i+1].getX() * transformedPoints[i].getY());
		}
		area = 0.5 * area;
		
		return Math.abs(area);
	}

	private static void nearestNeighbourInterpolation(int[][] orgPixelArray, int[][] newPixelArray, double x, double y, int row, int column, int imgWidth, int imgHeight) {
		int xIndex = (int)Math.round(x); 
		int yIndex = (int)Math.round(y); 

		// Samples outside the source leave the target pixel at its default zero.
		if ((xIndex >= 0) && (xIndex <= imgWidth - 1)) {
			if ((yIndex >= 0) && (yIndex <= imgHeight - 1)) {
				// nearest neighbour assignment
				newPixelArray[row][column] = orgPixelArray[yIndex][xIndex];
			}
			else {
				return;
			}
		}
		else {
			return;
		}
	}
	
	
	private static void bilinearInterpolation(int[][] orgPixelArray, int[][] newPixelArray, double x, double y, int row, int column, int imgWidth, int imgHeight) {
		int xIndexFloor = (int)Math.floor(x); 
		int xIndexCeil = (int)Math.ceil(x); 
		int yIndexFloor = (int)Math.floor(y); 
		int yIndexCeil = (int)Math.ceil(y); 
		
		//check if this pixel is out of range, i.e. if the pixel is completely outside the extent on one side; if it is outside the image PLUS a border of around one pixel,
		//it will not be considered here and skipped; things get easier, otherwise it will only be intersected with either at x or y bounds
		if ((xIndexCeil < 0) || (xIndexFloor > imgWidth-1)) {
			//x-axis is out of bounds
			return;
		}
		
		if ((yIndexCeil < 0) || (yIndexFloor > imgHeight-1)) {
			//y-axis is out of bounds
			return;
		}

		// intensity values for bilinear interpolation of this pixel; initially no intensity, i.e. transparent; only if inside image border, its value will change
		int c00 = opaque;
		int c01 = opaque;
		int c10 = opaque;
		int c11 = opaque;
		
		//map pixels inside image border to intensity values; only those pixels needed for interpolation are considered
		if ((xIndexFloor >= 0) && (xIndexFloor <= imgWidth-1)) {
			if ((yIndexFloor >= 0) && (yIndexFloor <= imgHeight-1)) {
				c00 = orgPixelArray[yIndexFloor][xIndexFloor];
			}
			if (yIndexCeil <= imgHeight-1) {
				c10 = orgPixelArray[yIndexCeil][xIndexFloor];
			}
		}
		
		if (xIndexCeil <= imgWidth-1) {
			if ((yIndexFloor >= 0) && (yIndexFloor <= imgHeight-1)) {
				c01 = orgPixelArray[yIndexFloor][xIndexCeil];
			}
			if (yIndexCeil <= imgHeight-1) {
				c11 = orgPixelArray[yIndexCeil][xIndexCeil];
			}
		}
		
		//calculate interpolated intensity value
		int a00 = (c00 >> 24) & 0xFF;
		int r00 = (c00 >> 16) & 0xFF;   
		int g00 = (c00 >> 8) & 0xFF;
		int b00 = c00 & 0xFF;
			
		int a01 = (c01 >> 24) & 0xFF;
		int r01 = (c01 >> 16) & 0xFF;
		int g01 = (c01 >> 8) & 0xFF;
		int b01 = c01 & 0xFF;
		
		int a10 = (c10 >> 24) & 0xFF;
		int r10 = (c10 >> 16) & 0xFF;
		int g10 = (c10 >> 8) & 0xFF;
		int b10 = c10 & 0xFF;
		
		int a11 = (c11 >> 24) & 0xFF;
		int r11 = (c11 >> 16) & 0xFF;
		int g11 = (c11 >> 8) & 0xFF;
		int b11 = c11 & 0xFF;			
		
		// Fractional offsets in 0..1; when x is an integer floor equals ceil and the weights
		// collapse onto one pixel.
		double dx = x - xIndexFloor;
		double dy =y - yIndexFloor;
		
		double dxInv = 1-dx;
		double dyInv = 1-dy;
		
		double dxdy = dx*dy;
		double dxInvdy = dxInv*dy;
		double dxdyInv = dx*dyInv;
		double dxInvdyInv = dxInv*dyInv;
		
		// The four weights sum to 1, so each channel stays within 0..255.
		int axy = (int)((a00*dxInvdyInv) + (a01*dxdyInv) + (a10*dxInvdy) + (a11*dxdy));
		int rxy = (int)((r00*dxInvdyInv) + (r01*dxdyInv) + (r10*dxInvdy) + (r11*dxdy));
		int gxy = (int)((g00*dxInvdyInv) + (g01*dxdyInv) + (g10*dxInvdy) + (g11*dxdy));
		int bxy = (int)((b00*dxInvdyInv) + (b01*dxdyInv) + (b10*dxInvdy) + (b11*dxdy));
			
		newPixelArray[row][column] = ColorUtils.color2int(rxy, gxy, bxy, axy);
	}
}
