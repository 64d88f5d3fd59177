package com.welrania.scharts.api;

import com.welrania.utils.UncheckedIOException;
import com.welrania.via.gui.chartInfoWindow.Swing2PDF;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Utilities for exporting SChart charts to different output formats
 */
public final class SChartUtils {

	// Eliminate default constructor
	private SChartUtils() {
	}

	/**
	 * Write a schart as a PNG image 
	 * 
	 * @param file
	 * @param chart
	 * @param width
	 * @param height
	 * @throws UncheckedIOException 
	 */
	public static void saveAsPNG(final File file, final SChart chart,
			final int width, final int height) throws UncheckedIOException {
		// ARGB keeps any area the chart leaves unpainted transparent in the PNG.
		BufferedImage bImg = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = bImg.createGraphics();
		// The chart must be fully painted into the image before the image is encoded.
		chart.paint(g2, width, height);
		
		try {
			ImageIO.write(bImg, "png", file);
		}
		catch (final IOException e) {
			throw new UncheckedIOException(e);
		}

	}
	
	/**
	 * Write a schart as a PDF file
	 * 
	 * @param file
	 * @param chart
	 * @param width
	 * @param height
	 * @throws UncheckedIOException 
	 */
    public static void saveAsPDF(final File file, final SChart chart,
            final int width, final int height) throws UncheckedIOException {
		try {
			// A 32768-byte buffer groups the many small writes the PDF output makes.
			final BufferedOutputStream output = new BufferedOutputStream(
					new FileOutputStream(file), 32768);
			
			final Swing2PDF pdf = new Swing2PDF(output, width, height);
			chart.paint(pdf.getGraphics2D(), width, height);
			
			// Closing the PDF completes the document; the file is written only after the chart has
			// painted into it.
			pdf.close();

		}
		catch (Exception e) {
			// Any failure while writing the PDF is wrapped as unchecked
			throw new UncheckedIOException(e);
		}
	}

}
