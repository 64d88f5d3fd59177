/*
 * Drives the geo-referencing layer through its own settings panel and actions. A PNG opens as an
 * image data set and a "georef-image" layer is made for it. Points of the image are assigned to
 * model coordinates, and "Create Transformation" fits an affine transform from the assignments
 * that are switched on. That transform sets the layer's extent and where the view draws the image;
 * the layer's export action then writes a TIFF with a world file, which the "geotiff" layer
 * reopens with the same extent. A second test checks that loading a saved style resets the gray
 * scale flag and its checkbox.
 */
package com.welrania.via.extensions.rasterimage.georeference;

import static com.welrania.via.TestDialogs.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaView;
import com.welrania.via.extensions.rasterimage.RasterImageDataset;
import com.welrania.via.extensions.rasterimage.RasterTestSupport;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.image.ImageDataset;

import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.geotools.geometry.Position2D;
import org.geotools.referencing.operation.builder.MappedPosition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Geo-referencing an image with the plug-in started as the program starts it: points of the image
 * are assigned to model coordinates, the transformation is fitted from the active assignments, and
 * the image is exported as a GeoTIFF that opens again in place.
 */
class GeoReferenceLayerTest {

	/**
	 * RGB without alpha, compared against setRGB input and against getRGB output after masking.
	 */
	private static final int RED = 0xff0000;
	private static final int BLUE = 0x0000ff;

	/**
	 * Stays null until a test has built its setup, so the cleanup skips a test that failed
	 * earlier.
	 */
	private ViaTestSetup s;

	@AfterEach
	void close() {
		if (s != null) {
			RasterTestSupport.close(s);
		}
	}

	/** The transformation the assignments describe: x' = 10x + 2y + 1000, y' = x - 10y + 2000. */
	private static double[] model(double x, double y) {
		// Example: image corner (40, 20) maps to (10·40 + 2·20 + 1000, 40 − 10·20 + 2000) = (1440,
		// 1840).
		return new double[] { 10 * x + 2 * y + 1000, x - 10 * y + 2000 };
	}

	private static MappedPosition assignment(double x, double y, double[] target) {
		// Pairs the image point (source) with the model point (target); neither position carries a
		// coordinate reference system.
		return new MappedPosition(new Position2D(null, x, y), new Position2D(null, target[0], target[1]));
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, and fails at once if an error dialog
	 * shows. It then asserts the condition once more, so that a timeout fails with the given
	 * message.
	 */
	private static void await(BooleanSupplier condition, String what) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			RasterTestSupport.assertNoErrorDialog();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	@Test
	void fourAssignmentsGiveTheTransformAndTheGeoTiffOpensInPlace(@TempDir Path dir) throws Exception {
		// 40 x 20 pixels, red on the left half, blue on the right
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				img.setRGB(x, y, x < 20 ? RED : BLUE);
			}
		}
		Path png = dir.resolve("photo.png");
		ImageIO.write(img, "png", png.toFile());

		s = RasterTestSupport.setupWithPlugin();
		ImageDataset image = RasterTestSupport.open(s, png, ImageDataset.class);
		GeoReferenceLayer layer = (GeoReferenceLayer) RasterTestSupport.createLayer(s, "georef-image", Map.of("Image", image));
		s.model.addLayer(layer);
		// Waits until the layer has built the image it shows before any assignments are made.
		await(() -> layer.getImageForExport() != null, "the image is shown");

		CoordinateAssignment assignments = ((SettingsPanel) layer.getSettingsPanel()).getCoordinateAssignment();
		MappedPositionsPanel positions = assignments.getMappedPositionsPanel();
		// Four corners are more than the three points an affine transform needs. Because all of
		// them lie on model(), a fit through them gives that transform exactly, which is checked
		// to 1e-9 below.
		positions.addMappedPosition(assignment(0, 0, model(0, 0)), "A", true);
		positions.addMappedPosition(assignment(40, 0, model(40, 0)), "B", true);
		positions.addMappedPosition(assignment(0, 20, model(0, 20)), "C", true);
		positions.addMappedPosition(assignment(40, 20, model(40, 20)), "D", true);
		// a wrong assignment that is switched off takes no part in the fit
		positions.addMappedPosition(assignment(20, 10, new double[] { 0, 0 }), "E", false);

		// The button is found by its text inside the assignment panel. It is clicked on the event
		// thread while the test thread waits on isGeoReferenced.
		AbstractButton create = find(assignments.getSettingsPanel(), AbstractButton.class, b -> "Create Transformation".equals(b.getText()));
		SwingUtilities.invokeLater(create::doClick);
		await(layer::isGeoReferenced, "the transformation is created");
		AffineTransform t = layer.getTransformation();
		// AffineTransform maps x' = scaleX·x + shearX·y + translateX and y' = shearY·x + scaleY·y
		// + translateY, so each coefficient of model() is checked once.
		assertEquals(10, t.getScaleX(), 1e-9);
		assertEquals(2, t.getShearX(), 1e-9);
		assertEquals(1000, t.getTranslateX(), 1e-9);
		assertEquals(1, t.getShearY(), 1e-9);
		assertEquals(-10, t.getScaleY(), 1e-9);
		assertEquals(2000, t.getTranslateY(), 1e-9);
		AbstractLayer.Extent extent = layer.getExtent();
		// The corners map to (1000, 2000), (1400, 2040), (1040, 1800) and (1440, 1840); the extent
		// is their bounding box.
		assertEquals(1000, extent.minX, 1e-3);
		assertEquals(1440, extent.maxX, 1e-3);
		assertEquals(1800, extent.minY, 1e-3);
		assertEquals(2040, extent.maxY, 1e-3);

		// the view draws the image where the transformation puts it
		await(() -> layer.getImageForExport().getWidth() == 40, "the geo-referenced image is built");
		ViaView view = s.model.getView();
		// The zoom window holds the extent 1000–1440 by 1800–2040 with some margin.
		view.zoomTo(950f, 1750f, 1500f, 2100f);
		// Centres of the two halves: pixel (10, 10) is red and maps to (1120, 1910); pixel (30,
		// 10) is blue and maps to (1320, 1930).
		double[] red = model(10, 10);
		double[] blue = model(30, 10);
		// Frames are taken until red shows at its spot, which shows that the transformed image has
		// been drawn.
		BufferedImage frame = RasterTestSupport.frameWhere(s, dir,
				f -> RasterTestSupport.near(f, view.modelToScreenX(red[0], red[1]), view.modelToScreenY(red[0], red[1]), RED));
		assertTrue(RasterTestSupport.near(frame, view.modelToScreenX(red[0], red[1]), view.modelToScreenY(red[0], red[1]), RED));
		assertTrue(RasterTestSupport.near(frame, view.modelToScreenX(blue[0], blue[1]), view.modelToScreenY(blue[0], blue[1]), BLUE));

		// export through the layer's action, choosing the file in its dialog
		Action export = null;
		// The export action is picked by its type, not by its name.
		for (Action a : layer.getLayerActions()) {
			if (a instanceof ExportAsGeoTiffAction) {
				export = a;
			}
		}
		assertNotNull(export);
		Action exportAction = export;
		// Run later on the event thread, so that the test thread stays free to find and answer the
		// file dialog the action opens.
		SwingUtilities.invokeLater(() -> exportAction.actionPerformed(null));
		File tif = dir.resolve("photo.tif").toFile();
		JFileChooser chooser = null;
		// Searches every showing window, not only dialogs, for up to about five seconds.
		for (int i = 0; i < 500 && chooser == null; i++) {
			Thread.sleep(10);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && find(w, JFileChooser.class, c -> true) != null) {
					chooser = find(w, JFileChooser.class, c -> true);
				}
			}
		}
		if (chooser == null) {
			fail("no file dialog opened");
		}
		JFileChooser fileChooser = chooser;
		// Selecting and approving on the event thread closes the dialog with photo.tif as the
		// choice.
		SwingUtilities.invokeAndWait(() -> {
			fileChooser.setSelectedFile(tif);
			fileChooser.approveSelection();
		});
		File tfw = dir.resolve("photo.tfw").toFile();
		// Both the TIFF and the world file photo.tfw beside it must be non-empty before reading.
		await(() -> tfw.length() > 0 && tif.length() > 0, "the GeoTIFF is written");
		// An empty task that is waited for, so that events queued before it, such as an error
		// dialog, have run before the check.
		SwingUtilities.invokeAndWait(() -> { });
		RasterTestSupport.assertNoErrorDialog();

		BufferedImage written = ImageIO.read(tif);
		assertEquals(40, written.getWidth());
		assertEquals(20, written.getHeight());
		// Masking drops the alpha byte that getRGB returns.
		assertEquals(RED, written.getRGB(10, 10) & 0xffffff);
		assertEquals(BLUE, written.getRGB(30, 10) & 0xffffff);

		// the GeoTIFF opens through the plug-in's creator and covers the area of the layer
		RasterImageDataset raster = RasterTestSupport.open(s, tif.toPath(), RasterImageDataset.class);
		AbstractLayer.Extent opened = RasterTestSupport.createLayer(s, "geotiff", Map.of("Raster Image", raster)).getExtent();
		// The reopened GeoTIFF must cover the same area the geo-referenced layer reported.
		assertEquals(extent.minX, opened.minX, 1e-3);
		assertEquals(extent.maxX, opened.maxX, 1e-3);
		assertEquals(extent.minY, opened.minY, 1e-3);
		assertEquals(extent.maxY, opened.maxY, 1e-3);
	}

	/** "Use Style" brings the layer's controls in line with the style it applies. */
	@Test
	void usingAStyleUpdatesTheControls(@TempDir Path dir) throws Exception {
		Path png = dir.resolve("photo.png");
		// A 4 × 4 black image; only the style controls matter here.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
		s = RasterTestSupport.setupWithPlugin();
		ImageDataset image = RasterTestSupport.open(s, png, ImageDataset.class);
		GeoReferenceLayer layer = (GeoReferenceLayer) RasterTestSupport.createLayer(s, "georef-image", Map.of("Image", image));
		s.model.addLayer(layer);
		// Saved while gray scale is still off.
		layer.saveStyle("colour");
		JCheckBox gray = find(layer.getSettingsPanel(), JCheckBox.class, c -> "Gray scale".equals(c.getText()));
		// Clicked on the event thread; this turns gray scale on in the layer as well as in the
		// box.
		SwingUtilities.invokeAndWait(gray::doClick);
		assertTrue(layer.convertToGrayScale());

		// Loading the saved style must switch both the layer's flag and the checkbox back off.
		layer.loadStyle("colour");
		assertFalse(layer.convertToGrayScale());
		assertFalse(gray.isSelected());
	}
}
