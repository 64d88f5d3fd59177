/*
 * Drives the "Images to Movie…" dialog opened from the converter tool's menu entry: it picks an
 * image folder, selects AVI, optionally ticks scaling, then converts to a chosen file. The movie
 * is read back with FFmpeg, counting only frames of the expected size. The test does not join the
 * conversion, so framesOf is polled through await until the count matches; it gives -1 while the
 * file cannot be read. choose waits for a chooser to show, approves the file on the event thread
 * and waits for it to close, so the next step never finds the same chooser again.
 */
package com.welrania.via.extensions.movieCreator.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.movieCreator.MovieCreatorPlugin;
import com.welrania.via.io.config.Group;
import com.welrania.via.tools.ViaTool;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 'Images to Movie…' turns a chosen folder of images into a scaled AVI movie, one frame per image,
 * and keeps the image and movie folders in the recorder preferences for the next start; a file in
 * the folder that is no image is left out.
 */
class ConverterDialogTest {

	/**
	 * Disposes every window still open once all tests have run, the converter dialogs included.
	 */
	@AfterAll
	static void close() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	void imagesBecomeScaledFramesAndTheFoldersAreRemembered(@TempDir Path dir) throws Exception {
		ViaTestSetup s = setup();
		Path images = Files.createDirectory(dir.resolve("images"));
		for (int i = 0; i < 3; i++) {
			// Three 40 by 30 images, so three frames are expected.
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", images.resolve("f" + i + ".png").toFile());
		}
		ConverterDialog dialog = showDialog(s);

		TestDialogs.click(dialog, "Choose…");
		choose(images.toFile());
		SwingUtilities.invokeAndWait(() -> {
			// Scaling to 80 % turns 40 by 30 into 32 by 24, the size the frames are counted at
			// below.
			TestDialogs.find(dialog, JRadioButton.class, b -> "AVI".equals(b.getText())).doClick();
			// scaled to the first offered size, 80 %
			TestDialogs.find(dialog, JCheckBox.class, b -> "Scale Images".equals(b.getText())).doClick();
		});
		// Convert opens a file chooser, so the click is queued and the test thread answers the
		// chooser in choose.
		SwingUtilities.invokeLater(() -> TestDialogs.find(dialog, JButton.class, b -> "Convert…".equals(b.getText())).doClick());
		File movie = dir.resolve("movie.avi").toFile();
		choose(movie);

		int[] frames = new int[1];
		// Only 32 by 24 frames count, so unscaled frames would keep the count short of 3 and the
		// await would go on.
		ViaTestSteps.await(() -> (frames[0] = framesOf(movie, 32, 24)) == 3);
		// The image folder and the movie's parent folder are stored in the "movieRecorder" group
		// of the preferences' custom data.
		Group prefs = s.model.getPreferences().getCustomData().get("movieRecorder");
		assertEquals(images.toString(), prefs.getParamValue("convertInputDir"));
		assertEquals(dir.toString(), prefs.getParamValue("convertOutputDir"));
	}

	@Test
	void aFileThatIsNoImageIsLeftOutOfTheMovie(@TempDir Path dir) throws Exception {
		ViaTestSetup s = setup();
		// a note kept between the images
		Path images = Files.createDirectory(dir.resolve("images"));
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", images.resolve("f0.png").toFile());
		// The text file sits between the two images; only two frames, at the unscaled 40 by 30,
		// are expected.
		Files.writeString(images.resolve("f1.txt"), "taken at noon");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", images.resolve("f2.png").toFile());
		ConverterDialog dialog = showDialog(s);

		TestDialogs.click(dialog, "Choose…");
		choose(images.toFile());
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(dialog, JRadioButton.class, b -> "AVI".equals(b.getText())).doClick());
		SwingUtilities.invokeLater(() -> TestDialogs.find(dialog, JButton.class, b -> "Convert…".equals(b.getText())).doClick());
		File movie = dir.resolve("movie.avi").toFile();
		choose(movie);

		int[] frames = new int[1];
		ViaTestSteps.await(() -> (frames[0] = framesOf(movie, 40, 30)) == 2);
	}

	private static ViaTestSetup setup() {
		ViaTestSetup s = new ViaTestSetup();
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		for (ViaExtension e : new MovieCreatorPlugin().getExtensions()) {
			e.init(s.model);
		}
		return s;
	}

	/** the dialog 'Images to Movie…' opens */
	private static ConverterDialog showDialog(ViaTestSetup s) throws InterruptedException {
		// The first registered ConverterTool is used, and orElseThrow fails the test when there is
		// none; its first menu entry opens the dialog.
		JMenuItem item = s.model.registry().findAll(ViaTool.class).stream().filter(ConverterTool.class::isInstance)
				.findFirst().orElseThrow().getMenuEntries()[0];
		SwingUtilities.invokeLater(item::doClick);
		return TestDialogs.showing(ConverterDialog.class);
	}

	private static void choose(File file) throws InterruptedException {
		JFileChooser[] chooser = new JFileChooser[1];
		ViaTestSteps.await(() -> (chooser[0] = fileChooser()) != null);
		SwingUtilities.invokeLater(() -> {
			chooser[0].setSelectedFile(file);
			chooser[0].approveSelection();
		});
		// Waiting for the chooser to close stops a following choose from finding and answering
		// this same chooser again.
		ViaTestSteps.await(() -> fileChooser() == null);
	}

	/** the file chooser showing in a dialog, or null */
	private static JFileChooser fileChooser() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JFileChooser c = TestDialogs.find((JDialog) w, JFileChooser.class, x -> true);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/** the number of frames of the given size in the movie, -1 while it cannot be read */
	private static int framesOf(File movie, int width, int height) {
		// Any exception, such as a movie not yet written in full, gives -1, so the await above
		// simply tries again.
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(movie)) {
			grabber.start();
			int n = 0;
			for (Frame f = grabber.grabImage(); f != null; f = grabber.grabImage()) {
				// Frames of any other size are read but not counted.
				n += f.imageWidth == width && f.imageHeight == height ? 1 : 0;
			}
			return n;
		} catch (Exception e) {
			return -1;
		}
	}
}
