/*
 * Standalone program that draws 3600 frames of a 40x30 grid of colour blocks that drift slowly and
 * randomly. Every frame goes to two FFmpeg recorders that differ only in the quality value passed
 * to MovieWriter.calculateH264Bitrate. Each block owns a seeded Random, so every run produces the
 * same frames. The single image is repainted in place each frame and converted separately for each
 * recorder.
 */
package com.welrania.via.extensions.movieCreator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

public class MovieWriterConfigurationUtil {


	public static void main(String[] args) throws Exception {

		int fps = 25;
		int blockSizeX = 25;
		int blockSizeY = 25;
		int nBlocksX = 40;
		int nBlocksY = 30;
		// 25 * 40 = 1000 by 25 * 30 = 750 pixels.
		int sizeX = blockSizeX * nBlocksX;
		int sizeY = blockSizeY * nBlocksY;
		// Incremented once per block, so the blocks get consecutive seeds 19876497, 19876498, and
		// so on.
		long seed = 19876497;

		BufferedImage bufferedImage = new BufferedImage(sizeX, sizeY,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = bufferedImage.createGraphics();

		Java2DFrameConverter j2dfc = new Java2DFrameConverter();

		List<FFmpegFrameRecorder> recorders = new ArrayList<>();

		FFmpegFrameRecorder recorderMinQuality = FFmpegFrameRecorder
				.createDefault("output_h264_min_quality.avi", sizeX, sizeY);
		recorderMinQuality.setVideoCodec(27);
		recorderMinQuality.setPixelFormat(0);
		recorderMinQuality.setFrameRate(fps);
		// Only this last argument differs between the two recorders: 0 here, 1.0f below.
		recorderMinQuality.setVideoBitrate(MovieWriter.calculateH264Bitrate(sizeX, sizeY, fps, 0));
		recorders.add(recorderMinQuality);

		FFmpegFrameRecorder recorderMaxQuality = FFmpegFrameRecorder
				.createDefault("output_h264_max_quality.avi", sizeX, sizeY);
		recorderMaxQuality.setVideoCodec(27);
		recorderMaxQuality.setPixelFormat(0);
		recorderMaxQuality.setFrameRate(fps);
		recorderMaxQuality.setVideoBitrate(MovieWriter.calculateH264Bitrate(sizeX, sizeY, fps, 1.0f));
		recorders.add(recorderMaxQuality);

		Block[] blocks = new Block[nBlocksX * nBlocksY];
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = new Block(seed++);
		}

		// Every recorder is started before the first frame is recorded.
		for (FFmpegFrameRecorder fmr : recorders) {
			fmr.start();
		}

		// 3600 frames at 25 fps make 144 seconds of video.
		for (int k = 0; k < 3600; k++) {
			for (int i = 0; i < nBlocksX; i++) {
				for (int j = 0; j < nBlocksY; j++) {
					// Row-major index: block (i=2, j=1) is blocks[1 * 40 + 2] = blocks[42].
					Block block = blocks[j * nBlocksX + i];
					block.shiftColor();
					graphics.setPaint(new Color(block.r, block.g, block.b));
					graphics.fillRect(i * blockSizeX, j * blockSizeY, blockSizeX, blockSizeY);
				}
			}
			System.out.println("Frame: " + k);
			for (FFmpegFrameRecorder fmr : recorders) {
				fmr.record(j2dfc.convert(bufferedImage));
			}
		}

		// Stops each recorder only after all frames have been recorded.
		for (FFmpegFrameRecorder fmr : recorders) {
			fmr.stop();
		}

		j2dfc.close();
	}

	/**
	 * A colour cell whose channels take a bounded random walk driven by its own seeded Random.
	 */
	private static class Block {

		int r;
		int g;
		int b;

		private final Random random;

		public Block(long seed) {
			this.random = new Random(seed);
			r = random.nextInt(256);
			g = random.nextInt(256);
			b = random.nextInt(256);
		}

		public void shiftColor() {
			// nextInt(11) - 5 moves a channel by -5 to +5 per frame. The clamps below keep it
			// within 0..255, so r = 253 plus 5 gives 258, which becomes 255.
			r += random.nextInt(11) - 5;
			b += random.nextInt(11) - 5;
			g += random.nextInt(11) - 5;

			r = Math.max(0, r);
			g = Math.max(0, g);
			b = Math.max(0, b);

			r = Math.min(255, r);
			g = Math.min(255, g);
			b = Math.min(255, b);
		}

	}
}
