package ch.randelshofer.media.quicktime;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Stand-in for Werner Randelshofer's {@code ch.randelshofer.media.quicktime.QuickTimeWriter} (served
 * by no registry here): writes a QuickTime movie with one video track of Photo-JPEG, PNG or
 * Animation (RLE) frames, each shown for its own duration, through javacv's FFmpegFrameRecorder.
 */
public class QuickTimeWriter {

	public enum VideoFormat {
		JPG, PNG, RLE
	}

	private final File file;
	private VideoFormat format = null;
	private long timeScale;
	private int width;
	private int height;
	private int syncInterval = 30;
	private float quality = 0.9f;
	private FFmpegFrameRecorder recorder = null;
	private final Java2DFrameConverter converter = new Java2DFrameConverter();
	private final ColorConvertOp toArgb = new ColorConvertOp(ColorModel.getRGBdefault().getColorSpace(), null);
	/** the start of the next frame, in units of the time scale */
	private long time = 0;
	private BufferedImage lastImage = null;
	private long lastDuration = 0;

	public QuickTimeWriter(File file) throws IOException {
		this.file = file;
	}

	/**
	 * Adds the video track, track 0; only one track is supported.
	 *
	 * @param timeScale the units a second has for the frame durations
	 */
	public void addVideoTrack(VideoFormat format, long timeScale, int width, int height) throws IOException {
		if (this.format != null) {
			throw new IllegalStateException("Only one track is supported");
		}
		this.format = format;
		this.timeScale = timeScale;
		this.width = width;
		this.height = height;
	}

	/**
	 * @param interval every how many frames a key frame is written; JPG, PNG and the first RLE frame
	 *                 are key frames anyway. Takes effect only before the first frame.
	 */
	public void setSyncInterval(int track, int interval) {
		checkTrack(track);
		this.syncInterval = interval;
	}

	/**
	 * @param quality 0 (smallest) to 1 (best) for JPG; PNG and RLE are lossless. Takes effect only
	 *                before the first frame.
	 */
	public void setCompressionQuality(int track, float quality) {
		checkTrack(track);
		this.quality = quality;
	}

	/**
	 * @param duration how long the frame is shown, in units of the time scale
	 */
	public void writeFrame(int track, BufferedImage image, long duration) throws IOException {
		checkTrack(track);
		if (recorder == null) {
			start();
		}
		record(image, time);
		time += duration;
		lastImage = image;
		lastDuration = duration;
	}

	/**
	 * Finishes the file. The last frame is written once more at the end of its duration, as a movie
	 * frame lasts until the next one starts.
	 */
	public void close() throws IOException {
		if (recorder == null) {
			return;
		}
		try {
			if (lastImage != null && lastDuration > 1) {
				record(lastImage, time - 1);
			}
			recorder.stop();
			recorder.release();
		} catch (FFmpegFrameRecorder.Exception e) {
			throw new IOException("Cannot finish " + file + ": " + e.getMessage(), e);
		} finally {
			recorder = null;
		}
	}

	private void checkTrack(int track) {
		if (track != 0 || format == null) {
			throw new IllegalArgumentException("No track " + track);
		}
	}

	private void record(BufferedImage image, long start) throws IOException {
		try {
			// the frame number counts units of the time scale, since that is the frame rate
			recorder.setFrameNumber((int) start);
			// as ARGB, since javacv reads the bytes of an int image in the pixel format it is told
			BufferedImage argb = toArgb.filter(image, new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB));
			recorder.record(converter.convert(argb), avutil.AV_PIX_FMT_ARGB);
		} catch (FFmpegFrameRecorder.Exception e) {
			throw new IOException("Cannot write a frame to " + file + ": " + e.getMessage(), e);
		}
	}

	private void start() throws IOException {
		FFmpegFrameRecorder r = new FFmpegFrameRecorder(file, width, height);
		r.setFormat("mov");
		r.setFrameRate(timeScale);
		r.setGopSize(syncInterval);
		switch (format) {
			case JPG:
				r.setVideoCodec(avcodec.AV_CODEC_ID_MJPEG);
				r.setPixelFormat(avutil.AV_PIX_FMT_YUVJ420P);
				// FFmpeg's JPEG scale runs from 2 (best) to 31 (smallest)
				r.setVideoQuality(2 + (1 - quality) * 29);
				break;
			case PNG:
				r.setVideoCodec(avcodec.AV_CODEC_ID_PNG);
				r.setPixelFormat(avutil.AV_PIX_FMT_RGB24);
				break;
			default:
				r.setVideoCodec(avcodec.AV_CODEC_ID_QTRLE);
				r.setPixelFormat(avutil.AV_PIX_FMT_RGB24);
		}
		try {
			r.start();
		} catch (FFmpegFrameRecorder.Exception e) {
			throw new IOException("Cannot create " + file + ": " + e.getMessage(), e);
		}
		recorder = r;
	}
}
