/*
 * Renders one image dataset as a layer that fills the view, after applying the user's style
 * settings. When a dataset is set, its pixels are copied once into pixelArrayCache. Every style
 * change, view resize or loaded configuration then calls createProcessedImage, which works on a
 * background thread: it copies that cache, runs the gray scale, brightness, contrast and alpha
 * filters in that order, and lets modShape scale and place the result onto a canvas the size of
 * the view. display only draws the last finished processedImage, so the previous result stays on
 * screen until the worker replaces it and requests a redraw.
 */
package com.welrania.via.layers.image;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;

public class ImageLayer extends AbstractLayer implements StylesLayer {
	private static final Logger log = LogManager.getLogger(ImageLayer.class);

	
	/* ************************************************************************
	 * New Classes
	 * ************************************************************************/
	/* package */enum FitType { 
		/**
		 * Fixed-percentage entries set both scale factors to a constant in modShape and ignore the
		 * view size; the label is what toString returns, so a list shows "200%" rather than the
		 * constant name.
		 */
		SCALE_200("200%"),
		SCALE_150("150%"),
		
		NONE("100%"),
		
		SCALE_75("75%"),
		SCALE_66("66%"),
		SCALE_50("50%"),
		SCALE_25("25%"),
		
		/**
		 * These entries derive the scale from the view size: FIT stretches both axes
		 * independently, SCALE keeps the aspect ratio so the whole image fits, CROP keeps it so
		 * the image covers the view, and FILLX and FILLY stretch only one axis.
		 */
		FIT("fit"), 
		SCALE("scale to fit"), 
		CROP("crop to fit"), 
		FILLX("scale x"), 
		FILLY("scale y");

		/**
		 * Display label only; persistence stores the constant's name(), which loadConfiguration
		 * and loadStyle read back with valueOf.
		 */
		private final String name;

		private FitType(final String name) {
			this.name = name;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return this.name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}
	
	/* package */enum LocationType { 
		/**
		 * Anchor that modShape uses to place the scaled image inside the view; TOP_LEFT hits the
		 * default branch there and keeps the translation set by the fit step.
		 */
		TOP_LEFT,
		TOP_CENTER,
		TOP_RIGHT,
		
		MIDDLE_LEFT,
		MIDDLE_CENTER,
		MIDDLE_RIGHT,
		
		BOTTOM_LEFT,
		BOTTOM_CENTER,
		BOTTOM_RIGHT,
		
	}

	
	/* ************************************************************************
	 * Constants
	 * ************************************************************************/
	public static final String LAYER_TYPE_NAME = "Image";
	
	/* ************************************************************************
	 * Private
	 * ************************************************************************/
	private ImageDataset dataset = null;
	private SettingsPanel settingsPanel = null;

	
	/* ************************************************************************
	 * Styles
	 * ************************************************************************/
	
	private int alpha = 255;
	/**
	 * Each neutral value (zero for both deltas, false for gray scale, 255 for alpha) makes
	 * createProcessedImage skip that filter entirely.
	 */
	private int deltaContrast = 0;
	private int deltaBrightness = 0;
	private boolean toGrayScale = false;
	private LocationType location = LocationType.MIDDLE_CENTER;
	private FitType fit = FitType.NONE;
	
	
	/**
	 * Unmodified ARGB pixels of the dataset image, indexed [y][x]; the filters only work on a
	 * copy, so setting a style back restores the original values instead of compounding
	 * adjustments.
	 */
	private int[][] pixelArrayCache;
	/**
	 * Set while a worker thread runs; a new request arriving meanwhile is remembered and run once
	 * the current worker has finished.
	 */
	private boolean processingImage=false;
	private boolean reprocessRequested=false;
	/**
	 * Last finished result, already sized to the view; written by the worker thread and read by
	 * display.
	 */
	private PImage processedImage = null;
	/**
	 * View size the current processedImage was built for; -1 until a dataset is set, and display
	 * compares it with the view to notice a resize.
	 */
	private int height = -1;
	private int width = -1;
	
	
	/**
	 * Package-private constructor, layers should be constructed using the ImageLayerFactory.
	 * It is ok to pass a null dataset to the constructor if the data will be loaded later on.
	 * 
	 * @see ImageLayerFactory
	 * 
	 * @param model ViaModel
	 * @param dataset Image data
	 */
	ImageLayer(ViaModel model, ImageDataset dataset) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		// Going through the setter builds the pixel cache and starts the first rebuild; a null
		// dataset leaves both cache and image empty.
		setImageDataset(dataset);
	}
	
	@Override
	public void display(ViaDrawer drawer, float time) {
		// Nothing is drawn until the first background rebuild has finished.
		if (processedImage!=null){
			
			// check if we need to redraw the image (container size changed)
			if (model.getView().getHeight()!=this.height || model.getView().getWidth()!=this.width){
				// The new size is recorded before the rebuild starts, so later frames don't start
				// another one; the old image is still drawn until the worker replaces it.
				this.height = model.getView().getHeight();
				this.width = model.getView().getWidth();
				createProcessedImage();
			}
			
			PApplet p = drawer.getPGraphics();
			p.pushMatrix();
			// Resetting the matrix draws the view-sized image in screen coordinates at the origin,
			// whatever transform the drawer had; push and pop restore that transform afterwards.
			p.resetMatrix();
			p.imageMode(PConstants.CORNER);
			p.image(processedImage,0,0,processedImage.width,processedImage.height);
			// Leaves image mode set to CENTER on the way out.
			p.imageMode(PConstants.CENTER);
			p.popMatrix();
		}
	}
	
	
	
	/**
	 * Starts a background rebuild of processedImage from pixelArrayCache and the current style
	 * values; if a rebuild is already running, another one is queued to follow it.
	 */
	private synchronized void createProcessedImage(){
		// Synchronized together with the worker's finally block, so a request cannot fall between
		// the worker clearing the flag and reading reprocessRequested; any number of requests
		// during one run collapse into a single follow-up run.
		if (this.processingImage){
			this.reprocessRequested=true;
			return;
		}
		this.processingImage=true;
		this.reprocessRequested=false;
		new Thread(new Runnable(){
			public void run() {
				// Incremented before the work and decremented in finally, so the busy count stays
				// balanced even when processing throws.
				getGuiDelegate().incBusyness();
				try{
					// executed in worker thread
					
					// first we create a copy of the pixel cache
					int height = dataset.img.getHeight();
					int width = dataset.img.getWidth();
					// The filters below overwrite pixels in place, so they work on this copy and
					// pixelArrayCache keeps the original.
					int[][] pixelArray = new int[height][width];
				
					for (int y=0; y<height; y++){
					        System.arraycopy(pixelArrayCache[y], 0, pixelArray[y], 0, width);
					}
					
					
					BufferedImage img = new BufferedImage(dataset.img.getWidth(),dataset.img.getHeight(),BufferedImage.TYPE_INT_ARGB);
					
					
					// The filter order is fixed and matters: brightness and contrast clamp each
					// channel to 0..255, and contrast then scales the already shifted values
					// around 128.
					if (toGrayScale){
						toGrayScale(pixelArray,width,height);
					}
					
					if (deltaBrightness!=0){
						modBrightness(pixelArray,width,height,deltaBrightness);
					}
					
					if (deltaContrast!=0){
						modContrast(pixelArray,width,height,deltaContrast);
					}
							
					if (alpha<255){
						modAlpha(pixelArray,width,height,alpha);
					}
					
					
					// The raster of a TYPE_INT_ARGB image is backed by one int per pixel in
					// row-major order, so row y starts at index y*width; getRGB produced the same
					// ARGB packing, so rows are copied without conversion.
					int[] array = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
					for (int y=0; y<height; y++){
							// unroll array for expected format
					        System.arraycopy(pixelArray[y], 0, array, (y*width), width);
					}
					
					// Scales and places the image using the view size read at this moment, not the
					// size that display recorded.
					img = modShape(img);
					
					// Assigning the finished image and requesting a redraw lets display pick it up
					// on the next frame.
					processedImage = new PImage(img);
					getModel().requestRedraw();
				}catch (Exception e){
					log.error(e.getStackTrace());
				}
				finally{
					// always release the processing flag
					boolean again;
					synchronized (ImageLayer.this) {
						processingImage=false;
						again = reprocessRequested;
					}
					getGuiDelegate().decBusyness();
					// The follow-up runs after the lock is released and starts a fresh worker with
					// the style values current at that time.
					if (again) {
						createProcessedImage();
					}
				}
			}
			
		}).start();
		
	}
	
	
	/**
	 * Extracts the pixel array from the given image.
	 */
	private int[][] getPixelArray (BufferedImage image)
	{
		int width  = image.getWidth();
		int height = image.getHeight();	
		
	    int[][] result = new int[height][width];
	
	    for (int y = 0; y < height; y++) {
	      for (int x = 0; x < width; x++) {
	          // getRGB returns each pixel packed as ARGB in the default color model, whatever the
	          // image's own type, which is the layout the filters and the raster copy expect.
	          int rgb = image.getRGB(x, y);
	          result[y][x] = rgb;
	      }
	    }
	    return result;
	}
	
	
	
	
	private void modAlpha(int[][] pixelArray, int width, int height, int alpha){
		
		// Scales the existing alpha instead of replacing it, so transparent pixels stay
		// transparent; alpha 128 gives a factor of about 0.5, turning 255 into about 128, and the
		// int cast truncates.
		float alphaFactor = alpha/255.0f;
		
		for (int y=0; y<height; y++){
			int[] row = pixelArray[y];
			for (int x=0; x<width; x++){
				int argb = row[x];
				int a = (argb >> 24) & 0xFF;
				
				a = (int) (a * alphaFactor);
				
				// Clears the old alpha byte before OR-ing in the new one, because a<<24 only fills
				// the top byte.
				argb = argb & 0x00FFFFFF;
				argb = argb | (a << 24);
				
				row[x] = argb;
			}
		}
		
	}
	
	
	
	private void modBrightness(int[][] pixelArray, int width, int height, int brightness){
		
		for (int y=0; y<height; y++){
			int[] row = pixelArray[y];
			for (int x=0; x<width; x++){
				int argb = row[x];
				int b = argb & 0xFF;
				int g = (argb >> 8) & 0xFF;
				int r = (argb >> 16) & 0xFF;
		        int a = (argb >> 24) & 0xFF;
				
				// Adds the same delta to red, green and blue and clamps each channel to 0..255,
				// leaving alpha unchanged; delta 20 turns r=250 into 255 and r=100 into 120, and
				// negative deltas darken.
				b = b + brightness;
				r = r + brightness;
				g = g + brightness;
				
				
				if (b<0){ b = 0; };
				if (b>255){ b = 255; }
				if (r<0){ r = 0; };
				if (r>255){ r = 255; }
				if (g<0){ g = 0; };
				if (g>255){ g = 255; }
				
				
				argb = (a << 24)  | (r << 16) | (g << 8) | b;
				row[x] = argb;
			}
		}
		
	}
	
	
	
	/**
	 * Contrast adjustment of the color channels around the midpoint 128.
	 */
	private void modContrast(int[][] pixelArray, int width, int height, int contrast){
		
		// C=0 gives exactly 1 and C=-255 gives 0, which collapses every channel to 128. C=128
		// gives 259*383/(255*131) ≈ 2.97, so channel 200 becomes about 341 and is clamped to 255,
		// while channel 100 becomes 44.
		float modContrast = (259.0f * (contrast + 255.0f))
				/ (255.0f * (259.0f - contrast));
		
		for (int y=0; y<height; y++){
			int[] row = pixelArray[y];
			for (int x=0; x<width; x++){
				int argb = row[x];
				int b = argb & 0xFF;
				int g = (argb >> 8) & 0xFF;
				int r = (argb >> 16) & 0xFF;
		        int a = (argb >> 24) & 0xFF;
				
				// Stretches each channel's distance from 128 by the factor; the cast truncates
				// toward zero before clamping.
				b = (int) ((modContrast * (b - 128.0f)) + 128.0f);
				r = (int) ((modContrast * (r - 128.0f)) + 128.0f);
				g = (int) ((modContrast * (g - 128.0f)) + 128.0f);
				
				
				if (b<0){ b = 0; };
				if (b>255){ b = 255; }
				if (r<0){ r = 0; };
				if (r>255){ r = 255; }
				if (g<0){ g = 0; };
				if (g>255){ g = 255; }
				
				
				argb = (a << 24)  | (r << 16) | (g << 8) | b;
				row[x] = argb;
			}
		}
		
	}
	
	
	/**
	 * Converts the pixels to gray scale using weighted color channels.
	 */
	private void toGrayScale(int[][] pixelArray, int width, int height){
		
		for (int y=0; y<height; y++){
			int[] row = pixelArray[y];
			for (int x=0; x<width; x++){
				int argb = row[x];
				int b = argb & 0xFF;
				int g = (argb >> 8) & 0xFF;
				int r = (argb >> 16) & 0xFF;
		        int a = (argb >> 24) & 0xFF;
				
				// Writes the weighted sum into all three channels and keeps alpha; the weights add
				// up to 1, so the gray value stays in channel range without clamping.
				b = g = r = (int) ( (0.3 * r) + (0.59 * g) + (0.11 * b) );
				
				argb = (a << 24)  | (r << 16) | (g << 8) | b;
				row[x] = argb;
			}
		}
		
	}
	
	
	
    private BufferedImage modShape(BufferedImage img) {
 
        int width = this.model.getView().getWidth();
        int height = this.model.getView().getHeight();

        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();

        // Translation
        float tx = 0;
        float ty = 0;

        // Scale
        float sx = 1;
        float sy = 1;

        // A transparent canvas the size of the view, so areas the scaled image doesn't cover stay
        // see-through.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        
		AffineTransform t = new AffineTransform();
		

        // Starts from the ratios that stretch the image to fill each axis exactly; the fit entries
        // then keep these ratios, make them equal, or replace them.
        sx = (float) width / imgWidth;
        sy = (float) height / imgHeight;
        switch (this.fit) {
			case FILLX:
				tx = 0;
				sy = 1;
				break;
			case FILLY:
				ty = 0;
				sx = 1;
				break;
			case SCALE:
				// SCALE takes the smaller ratio so the whole image fits. For an 800x600 view and a
				// 400x400 image, sx=2 and sy=1.5, so both become 1.5, destWidth is 600, and a
				// centered anchor gives tx=(800-600)/2=100.
				if (sx > sy) {
					sx = sy;
					float destWidth = sx * imgWidth;
					if (this.location == LocationType.TOP_CENTER
							|| this.location == LocationType.MIDDLE_CENTER
							|| this.location == LocationType.BOTTOM_CENTER) {
						tx = (width - destWidth) * 0.5f;
					} else if (this.location == LocationType.TOP_RIGHT
							|| this.location == LocationType.MIDDLE_RIGHT
							|| this.location == LocationType.BOTTOM_RIGHT) {
						tx = width - destWidth;
					}
					ty = 0;
				} else {
					sy = sx;
					float destHeight = sy * imgHeight;
					if (this.location == LocationType.MIDDLE_LEFT
							|| this.location == LocationType.MIDDLE_CENTER
							|| this.location == LocationType.MIDDLE_RIGHT) {
						ty = (height - destHeight) * 0.5f;
					} else if (this.location == LocationType.BOTTOM_LEFT || this.location == LocationType.BOTTOM_CENTER
							|| this.location == LocationType.BOTTOM_RIGHT) {
						ty = height - destHeight;
					}
					tx = 0;
				}
				
				break;
			case CROP:
				// CROP takes the larger ratio so the image covers the view and overflows one axis.
				// With the same sizes, sx=2 is not below sy=1.5, so both become 2, dstHeight is
				// 800, and a middle anchor gives ty=(600-800)/2=-100, cutting 100 pixels off the
				// top and the bottom.
				if (sx < sy) {
					float destWidth = sy * img.getWidth();
					tx = (width - destWidth) * 0.5f;
					ty = 0;
					sx = sy;
					
					if (this.location == LocationType.TOP_LEFT
							|| this.location == LocationType.MIDDLE_LEFT
							|| this.location == LocationType.BOTTOM_LEFT) {
						tx = 0;
					} else if (this.location == LocationType.TOP_RIGHT
							|| this.location == LocationType.MIDDLE_RIGHT
							|| this.location == LocationType.BOTTOM_RIGHT) {
						tx = width - destWidth;
					}
					
				} else {
					float dstHeight = sx * img.getHeight();
					tx = 0;
					ty = (height - dstHeight) * 0.5f;
					sy = sx;
					
					if (this.location == LocationType.TOP_LEFT
							|| this.location == LocationType.TOP_CENTER
							|| this.location == LocationType.TOP_RIGHT) {
						ty = 0;
					} else if (this.location == LocationType.BOTTOM_LEFT
							|| this.location == LocationType.BOTTOM_CENTER
							|| this.location == LocationType.BOTTOM_RIGHT) {
						ty = height - dstHeight;
					}
					
				}
				break;
			case FIT :
				// FIT keeps both stretch ratios, so the aspect ratio is distorted to fill the view
				// exactly.
				tx = ty = 0;
				
				break;
			case SCALE_200 : 
				sx = 2.0f;
				sy = 2.0f;
				break;
			case SCALE_150 : 
				sx = 1.5f;
				sy = 1.5f;
				break;
			case NONE : 
				sx = 1.0f;
				sy = 1.0f;
				break;
			case SCALE_75 : 
				sx = 0.75f;
				sy = 0.75f;
				break;
			case SCALE_66 : 
				sx = 0.666f;
				sy = 0.666f;
				break;
			case SCALE_50 : 
				sx = 0.50f;
				sy = 0.50f;
				break;
			case SCALE_25 : 
				sx = 0.25f;
				sy = 0.25f;
				break;
		}

        
        // Scaled size used by the anchor switch below, truncated to whole pixels.
        imgWidth = (int) (imgWidth * sx);
        imgHeight = (int) (imgHeight * sy);
        
        // Recomputes the translation from the scaled size, but only on the axes each anchor names,
        // so fit-step translations survive only on the other axes: x for MIDDLE_LEFT, both for
        // TOP_LEFT. For the SCALE example above this again gives tx=100, ty=0.
        switch (this.location) {
			case TOP_CENTER:
				tx = (width - imgWidth) * 0.5f;
				break;
			case TOP_RIGHT:
				tx = width - imgWidth;
				break;
			case MIDDLE_LEFT:
				ty = (height - imgHeight) * 0.5f;
				break;
			case MIDDLE_CENTER:
				tx = (width - imgWidth) * 0.5f;
				ty = (height - imgHeight) * 0.5f;
				break;
			case MIDDLE_RIGHT:
				tx = width - imgWidth;
				ty = (height - imgHeight) * 0.5f;
				break;
			case BOTTOM_LEFT:
				ty = height - imgHeight;
				break;
			case BOTTOM_CENTER:
				tx = (width - imgWidth) * 0.5f;
				ty = height - imgHeight;
				break;
			case BOTTOM_RIGHT:
				tx = width - imgWidth;
				ty = height - imgHeight;
				break;
			default:
				break;
		}

        // Translate is concatenated before scale, so points are scaled first and tx, ty are in
        // view pixels.
        t.translate(tx, ty);
        t.scale(sx, sy);
		((Graphics2D)image.getGraphics()).drawRenderedImage(img, t);
        
        
        return image;
    }
	
	
	
	public JPanel getSettingsPanel() {
		// Created lazily once and then reused; loadConfiguration refreshes it only if it already
		// exists.
		if (this.settingsPanel == null) {
			this.settingsPanel = new SettingsPanel(this);
		}
		return this.settingsPanel;
	}
	
	public Extent getExtent() {
		return null;
	}
	
	
	// Image-specific stuff
	
	void setAlpha(int alpha){
		// Like the other setters below, this starts a rebuild only when the value actually
		// changes, so repeated events carrying the same value cost nothing.
		if (this.alpha!=alpha){
			this.alpha = alpha;
			createProcessedImage();
		}
	}
	
	int getAlpha(){
		return this.alpha;
	}
	
	void setBrightnessDelta(int brightness){
		if (this.deltaBrightness!=brightness){
			this.deltaBrightness = brightness;
			createProcessedImage();
		}
	}
	
	int getBrightnessDelta(){
		return this.deltaBrightness;
	}

	void setContrastDelta(int contrast){
		if (this.deltaContrast!=contrast){
			this.deltaContrast = contrast;
			createProcessedImage();
		}
	}
	
	int getContrastDelta(){
		return this.deltaContrast;
	}
	
	void convertToGrayScale(boolean grayScale){
		if (this.toGrayScale!=grayScale){
			this.toGrayScale = grayScale;
			createProcessedImage();
		}
	}
	
	boolean convertToGrayScale(){
		return this.toGrayScale;
	}
	
	void setLocation(LocationType location){
		if (! this.location.equals(location)){
			this.location = location;
			createProcessedImage();
		}
	}
	
	LocationType getLocation(){
		return this.location;
	}
	
	void setFit(FitType scale){
		if (! this.fit.equals(scale)){
			this.fit = scale;
			createProcessedImage();
		}
	}
	
	FitType getFit(){
		return this.fit;
	}
	
	
	
	ImageDataset getImageDataset(){
		return this.dataset;
	}
	

	void setImageDataset(ImageDataset dataset){
		
		this.dataset = dataset;
		if (this.dataset!=null){
			// The pixel cache is built on the calling thread before the worker starts, so the
			// worker finds it ready.
			pixelArrayCache = getPixelArray(this.dataset.img);
			// force creation of new image
			this.height = this.model.getView().getHeight();
			this.width = this.model.getView().getWidth();
			createProcessedImage();
		}else{
			// With both cleared, display draws nothing.
			pixelArrayCache = null;
			processedImage = null;
		}
	}
	
	
	
	
	@Override
	public LayerDataWriter getDataWriter() {
		// Version 1 writes no bytes and only reports the dataset dependency.
		return new ImageLayerIO.ImageLayerWriter_V1(this);
	}
	
	
	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		// Only version 1 is handled here; other versions are passed on to the superclass.
		if (writerVersion == 1) {
			return new ImageLayerIO.ImageLayerReader_V1(this);
		}
		return super.getDataReader(writerVersion);
	}
	
	
	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		
		config.addParam("alpha", Integer.toString(this.alpha));
		config.addParam("deltaContrast", Integer.toString(this.deltaContrast));
		config.addParam("deltaBrightness", Integer.toString(this.deltaBrightness));
		config.addParam("toGrayScale", Boolean.toString(this.toGrayScale));
		// Enums are stored by constant name, not by display label, to match valueOf in the
		// loaders.
		config.addParam("location", this.location.name());
		config.addParam("fit", this.fit.name());
	}

	
	@Override
	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);
		
		String param = config.getParamValue("alpha");
		// A missing key keeps the current value; a malformed number or unknown enum name throws
		// from parseInt or valueOf.
		if (param != null) {
			this.alpha = Integer.parseInt(param);
		}
		
		param = config.getParamValue("deltaContrast");
		if (param != null) {
			this.deltaContrast = Integer.parseInt(param);
		}
		
		param = config.getParamValue("deltaBrightness");
		if (param != null) {
			this.deltaBrightness = Integer.parseInt(param);
		}
		
		param = config.getParamValue("toGrayScale");
		if (param != null) {
			this.toGrayScale = Boolean.parseBoolean(param);
		}
		
		param = config.getParamValue("location");
		if (param != null) {
			this.location = LocationType.valueOf(param);
		}
		
		param = config.getParamValue("fit");
		if (param != null) {
			this.fit = FitType.valueOf(param);
		}
		
		if (this.settingsPanel != null) {
			this.settingsPanel.updateForm();
		}
		
		// Without a pixel cache there is nothing to process; the loaded values take effect once a
		// dataset is set.
		if (this.pixelArrayCache != null) {
			// force processing with new parameters
			createProcessedImage();
		}
		
	}
	
	@Override
	public void saveStyle(Group style) {
		style.addParam("alpha", Integer.toString(this.alpha));
		style.addParam("deltaContrast", Integer.toString(this.deltaContrast));
		style.addParam("deltaBrightness", Integer.toString(this.deltaBrightness));
		style.addParam("toGrayScale", Boolean.toString(this.toGrayScale));
		style.addParam("location", this.location.name());
		style.addParam("fit", this.fit.name());
	}
	
	@Override
	public void loadStyle(Group style) {
		// Unlike loadConfiguration, every key is read unconditionally, and a rebuild is started
		// afterwards.
		this.alpha = Integer.parseInt(style.getParamValue("alpha"));
		this.deltaContrast = Integer.parseInt(style.getParamValue("deltaContrast"));
		this.deltaBrightness = Integer.parseInt(style.getParamValue("deltaBrightness"));
		this.toGrayScale = Boolean.parseBoolean(style.getParamValue("toGrayScale"));
		this.location = LocationType.valueOf(style.getParamValue("location"));
		this.fit = FitType.valueOf(style.getParamValue("fit"));
		
		createProcessedImage();
	}
	
}
