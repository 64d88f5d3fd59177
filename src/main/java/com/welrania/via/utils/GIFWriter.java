/*
 * Wraps an external animated-GIF streamer. A constructor opens a file output stream and starts an
 * animated GIF on it, addFrame appends images with a delay, and close finishes the stream. Any
 * failure is rethrown as UncheckedIOException. main writes a 30-frame test animation.
 */
package com.welrania.via.utils;

import com.welrania.utils.UncheckedIOException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GIFWriter {
	/** Log4j 2 logger. */
	private static final Logger log = LogManager.getLogger(GIFWriter.class);

	private final cafe.image.writer.GIFWriter.Streamer writer;

	private final FileOutputStream out;

	/**
	 * Any exception from opening the file or starting the GIF is wrapped in UncheckedIOException.
	 */
	public GIFWriter(String filename) throws UncheckedIOException {
		try {
			this.out = new FileOutputStream(filename);
			this.writer = new cafe.image.writer.GIFWriter().writeAnimatedGIF(out);
		} catch (Exception e) {
			throw new UncheckedIOException(e);
		}
	}

	public GIFWriter(File file) throws UncheckedIOException {
		try {
			this.out = new FileOutputStream(file);
			this.writer = new cafe.image.writer.GIFWriter().writeAnimatedGIF(out);
		} catch (Exception e) {
			throw new UncheckedIOException(e);
		}
	}

	public void addFrame(BufferedImage img, int delayMS) throws UncheckedIOException {
		try {
			writer.addFrame(img, delayMS);
		} catch (Exception e) {
			throw new UncheckedIOException(e);
		}
	}

	public void close() throws UncheckedIOException {
		try {
			writer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		final GIFWriter writer = new GIFWriter("test.gif");

		for (int i = 0; i < 30; i++) {
			final BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
			final Graphics g = img.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 800, 600);

			g.setColor(Color.BLACK);
			// Each frame moves the border in by one pixel per side; at i = 29 it starts at (29,
			// 29) and measures 742 by 542.
			g.drawRect(i, i, 800 - 2 * i, 600 - 2 * i);

			g.setColor(Color.BLUE);
			g.fillOval(i, i, 40, 40);

			g.dispose();
			// The value 3 is passed unchanged as the frame's delayMS.
			writer.addFrame(img, 3);
		}
		writer.close();
	}
}
