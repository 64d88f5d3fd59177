/*
 * Checks that a 2 × 2 TIFF placed either by a world file or by GeoTIFF tags opens through the
 * plug-in's data set creator and gives a "geotiff" layer whose extent spans 0 to 200 on both axes.
 * Each test builds its own setup through RasterTestSupport and keeps it in a field, so that the
 * cleanup after it can stop the view's drawing thread and close the windows. The first test also
 * reads back a drawn frame to check that each pixel lands where the world file puts it.
 */
package com.welrania.via.extensions.rasterimage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaView;
import com.welrania.via.layers.AbstractLayer;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The map background plug-in started as the program starts plug-ins: a TIFF image with a world
 * file, or with GeoTIFF tags, opens through the registered data set creator and the raster image
 * layer draws it in place.
 */
class RasterImageLayerTest {

	/**
	 * Colours as 24-bit RGB without alpha: the form setRGB takes for TYPE_INT_RGB images, and the
	 * form RasterTestSupport.near compares channel by channel.
	 */
	private static final int RED = 0xff0000;
	private static final int BLUE = 0x0000ff;
	private static final int GREEN = 0x00ff00;
	private static final int WHITE = 0xffffff;

	/**
	 * Stays null until a test has built its setup, so the cleanup skips a test that failed before
	 * that point.
	 */
	private ViaTestSetup s;

	@AfterEach
	void close() {
		if (s != null) {
			RasterTestSupport.close(s);
		}
	}

	@Test
	void tiffWithWorldFileOpensAndIsDrawnInPlace(@TempDir Path dir) throws Exception {
		// 2 x 2 pixels of 100 m; the centre of the top left pixel lies at (50, 150)
		BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, RED);
		img.setRGB(1, 0, BLUE);
		img.setRGB(0, 1, GREEN);
		img.setRGB(1, 1, WHITE);
		Path tif = dir.resolve("map.tif");
		assertTrue(ImageIO.write(img, "tiff", tif.toFile()));
		// The world file lines are, in order: x pixel size, two rotation terms, y pixel size
		// (negative because rows go down), then x and y of the centre of the top left pixel. Pixel
		// edges lie half a pixel outside the centres: left 50 − 50 = 0, top 150 + 50 = 200, right
		// 0 + 2 × 100 = 200, bottom 200 − 2 × 100 = 0.
		Files.writeString(dir.resolve("map.tfw"), "100\n0\n0\n-100\n50\n150\n");

		s = RasterTestSupport.setupWithPlugin();
		RasterImageDataset dataset = RasterTestSupport.open(s, tif, RasterImageDataset.class);
		AbstractLayer layer = RasterTestSupport.createLayer(s, "geotiff", Map.of("Raster Image", dataset));
		AbstractLayer.Extent extent = layer.getExtent();
		assertEquals(0, extent.minX, 1e-3);
		assertEquals(0, extent.minY, 1e-3);
		assertEquals(200, extent.maxX, 1e-3);
		assertEquals(200, extent.maxY, 1e-3);

		s.model.addLayer(layer);
		ViaView view = s.model.getView();
		// Leaves 50 m of margin around the 0–200 square, so that a point just outside the image
		// still falls on screen.
		view.zoomTo(-50f, -50f, 250f, 250f);
		// Each entry is (model x, model y, expected colour): the centre of each of the four
		// pixels.
		double[][] points = { { 50, 150, RED }, { 150, 150, BLUE }, { 50, 50, GREEN }, { 150, 50, WHITE } };
		// Frames are taken until the top left pixel's centre shows red, which shows that the layer
		// has been drawn; only then are all four centres checked in that frame.
		BufferedImage frame = RasterTestSupport.frameWhere(s, dir, f -> RasterTestSupport.near(f,
				view.modelToScreenX(50, 150), view.modelToScreenY(50, 150), RED));
		for (double[] p : points) {
			int rgb = (int) p[2];
			// The comparison allows a difference of up to 40 in each channel rather than an exact
			// match.
			assertTrue(RasterTestSupport.near(frame, view.modelToScreenX(p[0], p[1]), view.modelToScreenY(p[0], p[1]), rgb),
					"the pixel at (" + p[0] + ", " + p[1] + ") shows " + Integer.toHexString(rgb));
		}
		// outside the image the view's background shows
		assertFalse(RasterTestSupport.near(frame, view.modelToScreenX(225, 100), view.modelToScreenY(225, 100), BLUE));
	}

	@Test
	void geoTiffTagsPlaceTheImage(@TempDir Path dir) throws Exception {
		// the same 2 x 2 pixels of 100 m as GeoTIFF: raster point (0, 0), the outer corner of the
		// top left pixel, lies at (0, 200)
		BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		// The directory starts from the baseline tag set. The two GeoTIFF tags are then added as
		// fields with explicit tag numbers and double type, so that they travel in the metadata
		// given to the writer.
		TIFFDirectory tags = new TIFFDirectory(new TIFFTagSet[] { BaselineTIFFTagSet.getInstance() }, null);
		// ModelPixelScaleTag gives the size of one pixel in x, y and z. ModelTiepointTag ties
		// raster point (0, 0, 0) to model point (0, 200, 0). With 100 m pixels and y falling down
		// the rows, the two pixels span x from 0 to 200 and y from 200 down to 0, the same extent
		// as in the world file test.
		tags.addTIFFField(new TIFFField(new TIFFTag("ModelPixelScaleTag", 33550, 1 << TIFFTag.TIFF_DOUBLE),
				TIFFTag.TIFF_DOUBLE, 3, new double[] { 100, 100, 0 }));
		tags.addTIFFField(new TIFFField(new TIFFTag("ModelTiepointTag", 33922, 1 << TIFFTag.TIFF_DOUBLE),
				TIFFTag.TIFF_DOUBLE, 6, new double[] { 0, 0, 0, 0, 200, 0 }));
		Path tif = dir.resolve("map.tif");
		// A plain ImageWriter is used because write(IIOImage) is what takes the metadata carrying
		// the tags. The dispose in the finally block frees the writer even when writing fails.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tif.toFile())) {
			writer.setOutput(out);
			writer.write(new IIOImage(img, null, tags.getAsMetadata()));
		} finally {
			writer.dispose();
		}

		s = RasterTestSupport.setupWithPlugin();
		RasterImageDataset dataset = RasterTestSupport.open(s, tif, RasterImageDataset.class);
		AbstractLayer.Extent extent = RasterTestSupport.createLayer(s, "geotiff", Map.of("Raster Image", dataset)).getExtent();
		assertEquals(0, extent.minX, 1e-3);
		assertEquals(0, extent.minY, 1e-3);
		assertEquals(200, extent.maxX, 1e-3);
		assertEquals(200, extent.maxY, 1e-3);
	}
}
