package com.welrania.via.extensions.movieCreator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaPainterImpl;
import com.welrania.via.ViaViewImpl;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.movieCreator.MovieWriter.Encoding;
import com.welrania.via.extensions.movieCreator.prefs.RecorderPrefs;
import com.welrania.via.extensions.movieCreator.prefs.RecorderPrefsPanel;
import com.welrania.via.extensions.movieCreator.recorder.RecorderTool;
import com.welrania.via.io.config.Group;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PSurfaceNone;

/**
 * The movie creator joined as {@code Via.loadPlugins} joins it: its recorder tool writes the
 * frames the view renders to the movie format the file name picks, and its preferences page keeps
 * the quality stored.
 */
class MovieCreatorPluginTest {

	/**
	 * The number of frames drawn into each movie and expected when it is read back.
	 */
	private static final int FRAMES = 5;

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void framesRenderedFromTheViewAreWrittenToMp4AndAvi(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new MovieCreatorPlugin().getExtensions()) {
			e.init(s.model);
		}
		RecorderTool recorder = s.model.registry().find(RecorderTool.class);

		// The frames are drawn here one by one, as the painter's animation thread draws them; that
		// thread is paused once the first frames are drawn, so it adds no frames of its own.
		ViaPainterImpl painter = s.view.getPainter();
		// Waits at most 500 × 10 ms = 5 s until a frame has been drawn and the painter no longer
		// loops; the loop ends either way.
		for (int i = 0; i < 500 && (painter.frameCount == 0 || painter.isLooping()); i++) {
			Thread.sleep(10);
		}
		((PSurfaceNone) painter.getSurface()).pauseThread();
		// Gives the animation thread time to stop before the test draws frames itself.
		Thread.sleep(100);

		File mp4 = dir.resolve("movie.mp4").toFile();
		File avi = dir.resolve("movie.avi").toFile();
		// The same recorder writes both movies; the file ending picks the format.
		for (File file : new File[] { mp4, avi }) {
			recorder.startRecording(file.getAbsolutePath());
			for (int i = 0; i < FRAMES; i++) {
				// Each handleDraw draws one frame, and the recorder takes each drawn frame into
				// the movie.
				painter.handleDraw();
			}
			recorder.stopRecording();
			assertTrue(file.length() > 0, file.getName());
		}

		// The MP4 frames are counted with the jcodec demuxer, the AVI frames with FFmpeg.
		try (SeekableByteChannel ch = NIOUtils.readableChannel(mp4)) {
			MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
			int frames = 0;
			while (demuxer.getVideoTrack().nextFrame() != null) {
				frames++;
			}
			assertEquals(FRAMES, frames, "mp4 frames");
		}

		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(avi)) {
			grabber.start();
			int frames = 0;
			while (grabber.grabImage() != null) {
				frames++;
			}
			grabber.stop();
			assertEquals(FRAMES, frames, "avi frames");
		}
	}

	/**
	 * The movie writer, as the recorder and the images-to-movie converter use it: AVI and QuickTime
	 * movies, in the JPEG encoding the recorder picks for their file endings, keep the frames' colours.
	 */
	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void aviAndQuickTimeMoviesKeepTheColoursRecorded(@TempDir Path dir) throws Exception {
		Color[] colours = { Color.WHITE, Color.BLUE };
		for (MovieWriter.Encoding encoding : new MovieWriter.Encoding[] { MovieWriter.Encoding.AVI_JPEG, MovieWriter.Encoding.MOV_JPEG }) {
			File file = dir.resolve(encoding == MovieWriter.Encoding.AVI_JPEG ? "movie.avi" : "movie.mov").toFile();
			// 25 frames per second.
			MovieWriter writer = new MovieWriter(encoding, 25, file);
			for (Color c : colours) {
				BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(c);
				g.fillRect(0, 0, 64, 48);
				g.dispose();
				writer.addFrame(img);
			}
			writer.close();

			try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file); Java2DFrameConverter converter = new Java2DFrameConverter()) {
				grabber.start();
				for (Color c : colours) {
					// (32, 24) is the centre of the 64 × 48 frame.
					Color read = new Color(converter.convert(grabber.grabImage()).getRGB(32, 24));
					// JPEG frames lose a little of each channel
					assertArrayEquals(c.getRGBColorComponents(null), read.getRGBColorComponents(null), 0.05f, encoding + ": " + read);
				}
				grabber.stop();
			}
		}
	}
	@Test
	void resizeMenuEntryForPalDvdResizesTheViewToItsSize() {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new MovieCreatorPlugin().getExtensions()) {
			e.init(s.model);
		}
		// The listener stores the width and height the view is resized to.
		int[] size = new int[2];
		((ViaViewImpl) s.model.getView()).addResizeListener((w, h) -> {
			size[0] = w;
			size[1] = h;
		});
		JMenu resize = (JMenu) s.model.registry().find(RecorderTool.class).getMenuEntries()[1];
		for (int i = 0; i < resize.getItemCount(); i++) {
			JMenuItem item = resize.getItem(i);
			// getItem gives null for entries such as separators, so those are skipped.
			if (item != null && item.getText().startsWith("720 x 576")) {
				item.doClick();
			}
		}
		assertArrayEquals(new int[] { 720, 576 }, size);
	}

	@Test
	void highestMp4QualityStaysWhenThePreferencesAreChangedAgain() throws Exception {
		// "Highest" of the MP4 quality, as the preferences page stored it
		Group stored = new Group("movieRecorder");
		stored.addParam("encoding", Encoding.FFMPEG_H264.toString());
		stored.addParam("quality", "0.95");
		RecorderPrefs prefs = new RecorderPrefs(stored);
		SwingUtilities.invokeAndWait(() -> {
			RecorderPrefsPanel panel = new RecorderPrefsPanel(prefs);
			// The first slider found sets the frames per second; the stored quality must not
			// change with it.
			TestDialogs.find(panel, JSlider.class, slider -> true).setValue(25);
		});
		assertEquals(25, prefs.getFps());
		// 0.95 stays exactly the value stored, not one rounded to a slider step.
		assertEquals(0.95f, prefs.getQuality());
	}
}
