package com.welrania.via;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.app.preferences.Preferences.KnownCrs;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.data.PlaceholderDataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.rasterimage.RasterImagePlugin;
import com.welrania.via.extensions.rasterimage.webmap.CustomMapStyle;
import com.welrania.via.extensions.rasterimage.webmap.WebMapLayer;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.tools.ScreenshotRecorder;
import com.welrania.via.utils.DatabaseConnectionProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Steps of the program for tests on a {@link ViaTestSetup}: a file opened as {@code Via.magicLoad}
 * opens it, a layer made by its registered factory, and the view saved as the screenshot tool
 * saves it.
 */
public final class ViaTestSteps {

	private ViaTestSteps() {
	}

	/** Stops the view's animation thread and waits until the frame it may be drawing is done. */
	public static void stopAnimation(ViaPainterImpl p) throws InterruptedException {
		// noLoop stops further frames and stopThread ends the animation thread; a frame already
		// being drawn can still finish, hence the wait below.
		p.noLoop();
		p.getSurface().stopThread();
		// frame starts at -1 so the loop runs at least once; it ends when frameCount is unchanged
		// over one 200 ms sleep, e.g. reads 41, 42, 42 end it.
		for (int frame = -1; frame != p.frameCount;) {
			frame = p.frameCount;
			Thread.sleep(200);
		}
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 2000 times, 10 ms apart, so roughly 20 s plus the time the checks take.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		// Checks once more after the loop, so a condition that turns true during the last sleep
		// still passes.
		assertTrue(condition.getAsBoolean(), "not done in time");
	}

	/**
	 * Opens the file through the registered dataset creators and waits until the loaded dataset
	 * has replaced its placeholder in the model.
	 *
	 * @return the loaded dataset
	 */
	public static Dataset open(ViaModel model, Path file) throws InterruptedException {
		Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, file.toString());
		assertNotNull(ds, "no dataset creator accepts " + file);
		// The creator is expected to return a placeholder, and any other dataset type fails this
		// cast. The delegate is taken before loading because it replaces the placeholder among the
		// model's data sources.
		Dataset delegate = ((PlaceholderDataset) ds).getDelegate();
		model.addDataSource(ds, true);
		ds.load();
		await(() -> model.getDataSources().contains(delegate));
		return delegate;
	}

	/**
	 * Creates the layer through the registered factory with the given key and adds it to the model.
	 */
	public static AbstractLayer addLayer(ViaModel model, String key, Map<String, Dataset> datasets) {
		for (LayerFactory factory : model.registry().findAll(LayerFactory.class)) {
			// The first factory with the key wins; if none matches, an AssertionError is thrown.
			if (key.equals(factory.getKey())) {
				AbstractLayer layer = factory.createLayer(datasets);
				model.addLayer(layer);
				return layer;
			}
		}
		throw new AssertionError("no layer factory " + key);
	}

	/**
	 * Saves a frame of the view through the registered screenshot tool and reads it back. The tool
	 * saves the frame being drawn when it is asked, which may have begun before the caller's last
	 * change; so a first frame is saved and dropped, and the frame after it is returned.
	 */
	public static BufferedImage screenshot(ViaModel model, Path png) throws InterruptedException {
		// The dropped frame goes to a sibling file named earlier-<name>.
		saveFrame(model, png.resolveSibling("earlier-" + png.getFileName()).toFile());
		return saveFrame(model, png.toFile());
	}

	private static BufferedImage saveFrame(ViaModel model, File file) throws InterruptedException {
		// Every registered recorder writes to the same path; ViaTestSetup registers one.
		for (ScreenshotRecorder recorder : model.registry().findAll(ScreenshotRecorder.class)) {
			recorder.saveSingleFrame(file.getAbsolutePath());
		}
		BufferedImage[] image = new BufferedImage[1];
		// Retries until the file exists and reads as an image; a partly written file that throws
		// IOException counts as not ready.
		await(() -> (image[0] = readImage(file)) != null);
		return image[0];
	}

	/** the image once it is completely written, else null */
	private static BufferedImage readImage(File png) {
		try {
			return png.exists() ? ImageIO.read(png) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return the colour of the image at the screen position of the model coordinate
	 */
	public static int pixelAt(BufferedImage image, ViaView view, double x, double y) {
		// Screen coordinates are rounded to the nearest pixel; getRGB throws if the point falls
		// outside the image.
		return image.getRGB((int) Math.round(view.modelToScreenX(x, y)), (int) Math.round(view.modelToScreenY(x, y)));
	}

	/**
	 * A web map layer in CH1903+ (EPSG:2056), added as the raster plug-in adds it, with its tile
	 * cache in dir; its tiles (localhost:1) never load.
	 */
	public static WebMapLayer webMapIn2056(ViaTestSetup s, Path dir) {
		// The plug-in's extensions are initialised first; addLayer below fails unless one of them
		// registers the webmap factory.
		for (ViaExtension e : new RasterImagePlugin().getExtensions()) {
			e.init(s.model);
		}
		// A Linux helper is registered as the OSHelper whatever the platform, pointing the
		// application data directory, and with it the tile cache, at dir.
		s.model.registry().register(new LinuxHelper() {
			@Override
			public String getApplicationDataDirectory() {
				return dir.toString();
			}
		}, OSHelper.class);
		s.model.registry().register(new DatabaseConnectionProvider(), DatabaseConnectionProvider.class);
		WebMapLayer map = (WebMapLayer) addLayer(s.model, "webmap", Map.of());
		map.setMapStyle(new CustomMapStyle("http://localhost:1/{z}/{x}/{y}.png"));
		map.setCRS(new KnownCrs("CH1903+", "EPSG:2056"));
		return map;
	}
}
