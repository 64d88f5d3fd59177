package com.welrania.via.extensions.rasterimage;

import com.welrania.utils.UncheckedIOException;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A geo-referenced raster image: the image, the transformation from pixel coordinates (the centre
 * of pixel column i, row j is at (i, j)) to map coordinates, and the map extent the image covers.
 *
 * The georeference is read from a world file beside the image (for "map.tif": "map.tfw", also
 * "map.tifw" or "map.wld"), else from the GeoTIFF tags of the image (ModelTransformation, or
 * ModelTiepoint with ModelPixelScale).
 */
public class RasterImageDataset extends FileBasedDataset {

	private static final Logger log = LogManager.getLogger(RasterImageDataset.class);

	private static final int TAG_MODEL_PIXEL_SCALE = 33550;
	private static final int TAG_MODEL_TIEPOINT = 33922;
	private static final int TAG_MODEL_TRANSFORMATION = 34264;

	BufferedImage img = null;
	AffineTransform transform = null;
	float minX;
	float minY;
	float maxX;
	float maxY;

	public RasterImageDataset(String filename) {
		super(filename);
	}

	@Override
	public void load() {
		File file = new File(this.filename);
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			if (in == null) {
				throw new IOException("Cannot open " + this.filename);
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				throw new IOException("No image reader for " + this.filename);
			}
			// Only the first reader found is used, and only the first image of the file is read.
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				this.img = reader.read(0);
				// A world file takes precedence; the GeoTIFF tags are only read when no world file
				// is found.
				AffineTransform t = readWorldFile(file);
				if (t == null) {
					t = readGeoTiffTags(reader.getImageMetadata(0));
				}
				if (t == null) {
					// Without a georeference the image is placed in pixel units, upright, with its
					// top left pixel at (0, 0).
					log.warn("No georeference found for " + this.filename + ", the image is placed in pixel units.");
					// The y scale is -1 because image rows grow downward while map y grows upward,
					// so the image extends into negative y.
					t = new AffineTransform(1, 0, 0, -1, 0, 0);
				}
				setTransform(t);
			} finally {
				// Disposed in finally so the reader is released even when reading or the
				// georeference fails.
				reader.dispose();
			}
		} catch (IOException e) {
			log.error("Could not read raster image " + this.filename, e);
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Sets the pixel-to-map transformation and computes the extent from the outer edges of the
	 * image's corner pixels.
	 */
	void setTransform(AffineTransform transform) {
		this.transform = transform;
		double w = this.img.getWidth();
		double h = this.img.getHeight();
		// Pixel centres sit on whole numbers, so the outer edges lie half a pixel beyond them: a
		// 100 pixel wide image spans -0.5 to 99.5 in pixel x.
		Point2D[] corners = {
				new Point2D.Double(-0.5, -0.5), new Point2D.Double(w - 0.5, -0.5),
				new Point2D.Double(-0.5, h - 0.5), new Point2D.Double(w - 0.5, h - 0.5) };
		double x0 = Double.POSITIVE_INFINITY;
		double y0 = Double.POSITIVE_INFINITY;
		double x1 = Double.NEGATIVE_INFINITY;
		double y1 = Double.NEGATIVE_INFINITY;
		// All four corners are transformed because rotation or a negative scale can put any of
		// them at the minimum or maximum of the extent.
		for (Point2D corner : corners) {
			Point2D p = transform.transform(corner, null);
			x0 = Math.min(x0, p.getX());
			y0 = Math.min(y0, p.getY());
			x1 = Math.max(x1, p.getX());
			y1 = Math.max(y1, p.getY());
		}
		this.minX = (float) x0;
		this.minY = (float) y0;
		this.maxX = (float) x1;
		this.maxY = (float) y1;
	}

	/**
	 * A world file holds six numbers, one a line: A (x size of a pixel), D and B (rotation terms),
	 * E (y size of a pixel, negative for north-up images), C and F (map coordinates of the centre
	 * of the top left pixel).
	 */
	private static AffineTransform readWorldFile(File imageFile) throws IOException {
		String name = imageFile.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot + 1);
		List<String> candidates = new ArrayList<>();
		if (ext.length() >= 2) {
			// First and last letter of the extension plus w: "tif" and "tiff" both give "tfw". An
			// extension under two letters skips this candidate.
			candidates.add(base + "." + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w");
		}
		candidates.add(base + "." + ext + "w");
		candidates.add(base + ".wld");
		for (String candidate : candidates) {
			File worldFile = new File(imageFile.getParentFile(), candidate);
			if (!worldFile.isFile()) {
				// file systems may be case sensitive, world files are often written in upper case
				worldFile = new File(imageFile.getParentFile(), base + candidate.substring(base.length()).toUpperCase());
			}
			if (worldFile.isFile()) {
				List<Double> values = new ArrayList<>(6);
				for (String line : Files.readAllLines(worldFile.toPath(), StandardCharsets.UTF_8)) {
					if (!line.trim().isEmpty()) {
						values.add(Double.parseDouble(line.trim()));
					}
				}
				// Blank lines are skipped and lines after the sixth number are ignored. A short
				// file is an error, not a fallback to the GeoTIFF tags.
				if (values.size() < 6) {
					throw new IOException("World file " + worldFile + " holds fewer than six numbers.");
				}
				// The world file order A, D, B, E, C, F matches the constructor's m00, m10, m01,
				// m11, m02, m12, so the values go in unchanged.
				return new AffineTransform(values.get(0), values.get(1), values.get(2), values.get(3), values.get(4), values.get(5));
			}
		}
		return null;
	}

	/**
	 * GeoTIFF georeferences raster space, where (0, 0) is the top left corner of the top left
	 * pixel, so half a pixel is added to reach the pixel centres used here.
	 */
	private static AffineTransform readGeoTiffTags(IIOMetadata metadata) {
		TIFFDirectory dir;
		try {
			dir = TIFFDirectory.createFromMetadata(metadata);
		} catch (Exception e) {
			// not a TIFF image
			return null;
		}
		TIFFField transformation = dir.getTIFFField(TAG_MODEL_TRANSFORMATION);
		// ModelTransformation is a 4x4 row-major matrix, hence the 16 values. It takes precedence
		// over tiepoint and scale.
		if (transformation != null && transformation.getCount() >= 16) {
			double[] m = transformation.getAsDoubles();
			// Row 0 holds the x scale, x shear and x offset at indices 0, 1 and 3. Row 1 holds the
			// y terms at 4, 5 and 7.
			AffineTransform raster = new AffineTransform(m[0], m[4], m[1], m[5], m[3], m[7]);
			// translate applies before the matrix, so pixel centre (0, 0) is mapped like raster
			// point (0.5, 0.5).
			raster.translate(0.5, 0.5);
			return raster;
		}
		TIFFField tiepoint = dir.getTIFFField(TAG_MODEL_TIEPOINT);
		TIFFField scale = dir.getTIFFField(TAG_MODEL_PIXEL_SCALE);
		if (tiepoint != null && scale != null && tiepoint.getCount() >= 6 && scale.getCount() >= 2) {
			double[] tp = tiepoint.getAsDoubles();
			double[] s = scale.getAsDoubles();
			// raster (I, J) lies at map (X, Y); x grows with the column, y falls with the row
			double i = tp[0];
			double j = tp[1];
			double x = tp[3];
			double y = tp[4];
			// Example: tiepoint (0, 0) at map (1000, 2000) with scale 10 puts the centre of pixel
			// (0, 0) at (1005, 1995).
			return new AffineTransform(s[0], 0, 0, -s[1], x + (0.5 - i) * s[0], y - (0.5 - j) * s[1]);
		}
		return null;
	}

	@Override
	public Class<? extends Dataset> getCharacteristicClass() {
		return RasterImageDataset.class;
	}
}
