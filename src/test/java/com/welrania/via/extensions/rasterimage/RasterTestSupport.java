package com.welrania.via.extensions.rasterimage;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.tools.ScreenshotRecorder;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The plug-in started as the program starts it, files opened and layers made as the program does,
 * and pictures of the view taken as the program saves a screenshot: the registered
 * {@link ScreenshotRecorder} writes the next frame the view draws.
 */
public final class RasterTestSupport {

	/** numbers the frames, so that each is written to a new file */
	private static final AtomicInteger frames = new AtomicInteger();

	private RasterTestSupport() {
	}

	/** Starts the plug-in's extensions as {@code Via.loadPlugins} does. */
	public static ViaTestSetup setupWithPlugin() {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new RasterImagePlugin().getExtensions()) {
			e.init(s.model);
		}
		return s;
	}

	/** Opens the file as the program opens a file and waits until its data set is loaded. */
	public static <T extends Dataset> T open(ViaTestSetup s, Path file, Class<T> type) throws InterruptedException {
		Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(s.model, file.toString());
		assertNotNull(ds, "no data set creator accepts " + file);
		s.model.addDataSource(ds, false);
		ds.load();
		// Polls every 10 ms, 500 times, so for about five seconds.
		for (int i = 0; i < 500 && s.model.getDataManager().getDataSet(type) == null; i++) {
			Thread.sleep(10);
		}
		T loaded = s.model.getDataManager().getDataSet(type);
		assertNotNull(loaded, "the file was not loaded as " + type.getSimpleName());
		return loaded;
	}

	/** Creates a layer through the registered factory with the key. */
	public static AbstractLayer createLayer(ViaTestSetup s, String key, Map<String, Dataset> datasets) {
		for (LayerFactory factory : s.model.registry().findAll(LayerFactory.class)) {
			if (key.equals(factory.getKey())) {
				return factory.createLayer(datasets);
			}
		}
		throw new AssertionError("no layer factory " + key);
	}

	/**
	 * Saves frames until one satisfies the condition, for at most five seconds, and returns the
	 * last frame taken.
	 */
	public static BufferedImage frameWhere(ViaTestSetup s, Path dir, Predicate<BufferedImage> condition) throws Exception {
		ScreenshotRecorder recorder = s.model.registry().find(ScreenshotRecorder.class);
		BufferedImage image = null;
		long end = System.currentTimeMillis() + 5000;
		// At least one frame is always taken. When the deadline passes, the last frame is returned
		// even if it fails the condition, and the caller's assertions judge it.
		while (image == null || (!condition.test(image) && System.currentTimeMillis() < end)) {
			// Every frame gets a new file name, so an older file cannot be read as the new frame.
			File file = dir.resolve("frame" + frames.incrementAndGet() + ".png").toFile();
			recorder.saveSingleFrame(file.getPath());
			image = null;
			for (int i = 0; i < 500 && image == null; i++) {
				Thread.sleep(10);
				try {
					// An unreadable file, whether ImageIO.read returns null or throws, just keeps
					// the loop waiting.
					image = file.exists() ? ImageIO.read(file) : null;
				} catch (Exception e) {
					// the frame is still being written
				}
			}
			if (image == null) {
				fail("the view drew no frame");
			}
			// Every frame taken is also checked for an error dialog.
			assertNoErrorDialog();
		}
		return image;
	}

	/** The view shows a dialog when drawing failed; none may be open. */
	public static void assertNoErrorDialog() {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing()) {
				// The dialog is disposed before failing, so it does not outlive the test.
				w.dispose();
				fail("a dialog opened: " + ((Dialog) w).getTitle());
			}
		}
	}

	/** Stops the view's drawing thread and closes the windows the test made. */
	public static void close(ViaTestSetup s) {
		s.view.getPainter().noLoop();
		s.view.getPainter().getSurface().stopThread();
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	/** @return whether the pixel's colour lies within 40 of the RGB colour in every channel */
	public static boolean near(BufferedImage image, double x, double y, int rgb) {
		int p = image.getRGB((int) Math.round(x), (int) Math.round(y));
		// The shifts 0, 8 and 16 compare blue, green and red; alpha is ignored.
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs(((p >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 40) {
				return false;
			}
		}
		return true;
	}
}
