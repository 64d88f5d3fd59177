package ch.randelshofer.media.avi;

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
 * Stand-in for Werner Randelshofer's {@code ch.randelshofer.media.avi.AVIOutputStream} (served by no
 * registry here): writes an AVI movie of Motion-JPEG or PNG frames at a constant frame rate, through
 * javacv's FFmpegFrameRecorder.
 */
public class AVIOutputStream {

	public enum VideoFormat {
		JPG, PNG
	}

	private final File file;
	private final VideoFormat format;
	private int timeScale = 1;
	private int frameRate = 30;
	private float quality = 0.9f;
	private int width = -1;
	private int height = -1;
	private FFmpegFrameRecorder recorder = null;
	private final Java2DFrameConverter converter = new Java2DFrameConverter();
	private final ColorConvertOp toArgb = new ColorConvertOp(ColorModel.getRGBdefault().getColorSpace(), null);

	/**
	 * @param depth the colour depth of the frames; only 24 bit colour is written
	 */
	public AVIOutputStream(File file, VideoFormat format, int depth) throws IOException {
		if (depth != 24) {
			throw new IllegalArgumentException("Only a depth of 24 bits is supported, not " + depth);
		}
		this.file = file;
		this.format = format;
	}

	/**
	 * The frame rate is {@code frameRate / timeScale} frames per second.
	 */
	public void setTimeScale(int timeScale) {
		this.timeScale = timeScale;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * @param quality 0 (smallest) to 1 (best) for JPG; PNG is lossless. Takes effect only before the
	 *                first frame.
	 */
	public void setVideoCompressionQuality(float quality) {
		this.quality = quality;
	}

	/**
	 * Sets the size of the movie; frames of another size are scaled to it. Without it the first frame
	 * sets the size.
	 */
	public void setVideoDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void writeFrame(BufferedImage image) throws IOException {
		if (recorder == null) {
			start(width > 0 ? width : image.getWidth(), height > 0 ? height : image.getHeight());
		}
		try {
			// as ARGB, since javacv reads the bytes of an int image in the pixel format it is told
			BufferedImage argb = toArgb.filter(image, new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB));
			recorder.record(converter.convert(argb), avutil.AV_PIX_FMT_ARGB);
		} catch (FFmpegFrameRecorder.Exception e) {
			throw new IOException("Cannot write a frame to " + file + ": " + e.getMessage(), e);
		}
	}

	private void start(int w, int h) throws IOException {
		FFmpegFrameRecorder r = new FFmpegFrameRecorder(file, w, h);
		r.setFormat("avi");
		r.setFrameRate(frameRate / (double) timeScale);
		if (format == VideoFormat.JPG) {
			r.setVideoCodec(avcodec.AV_CODEC_ID_MJPEG);
			r.setPixelFormat(avutil.AV_PIX_FMT_YUVJ420P);
			// FFmpeg's JPEG scale runs from 2 (best) to 31 (smallest)
			r.setVideoQuality(2 + (1 - quality) * 29);
		} else {
			r.setVideoCodec(avcodec.AV_CODEC_ID_PNG);
			r.setPixelFormat(avutil.AV_PIX_FMT_RGB24);
		}
		try {
			r.start();
		} catch (FFmpegFrameRecorder.Exception e) {
			throw new IOException("Cannot create " + file + ": " + e.getMessage(), e);
		}
		recorder = r;
	}

	/**
	 * Finishes the file. A movie without frames writes no file.
	 */
	public void close() throws IOException {
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
			} catch (FFmpegFrameRecorder.Exception e) {
				throw new IOException("Cannot finish " + file + ": " + e.getMessage(), e);
			} finally {
				recorder = null;
			}
		}
	}
}
