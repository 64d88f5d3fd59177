package com.welrania.via.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestNetwork;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaWindow;
import com.welrania.via.tools.multiformat.MultiFormatExporter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PDF and PNG export of the view through the tools {@code Via.run} registers, with a network
 * loaded in the main window.
 */
class ViewExportTest {

	@Test
	void pdfAndPngExportsHoldTheDrawnNetwork(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));

			File pdf = dir.resolve("view.pdf").toFile();
			((PdfExport) s.model.registry().find(PdfExport.class)).doRecord(pdf.getAbsolutePath());
			assertOnePagePdf(pdf);

			File png = dir.resolve("view.png").toFile();
			((ScreenshotRecorder) s.model.registry().find(ScreenshotRecorder.class)).saveSingleFrame(png.getAbsolutePath());
			assertPngShowsTheLink(s, png);

			// PNG, PDF and legend, as the multi-format exporter's defaults ask, named after the chosen file
			((MultiFormatExporter) s.model.registry().find(MultiFormatExporter.class)).save(dir.resolve("multi.PNG").toString());
			assertPngShowsTheLink(s, dir.resolve("multi.png").toFile());
			// drawn with caching off, so with the vector logo, 150 by 40 pixels 10 from the corner
			BufferedImage multi = readPng(dir.resolve("multi.png").toFile());
			// The logo spans w-160 to w-10 across and h-50 to h-10 down. Column w-85 is its
			// middle, h-30 lies inside it and h-70 lies 20 above it.
			int x = multi.getWidth() - 85;
			assertNotEquals(multi.getRGB(x, multi.getHeight() - 70), multi.getRGB(x, multi.getHeight() - 30), "the logo is not drawn");
			assertOnePagePdf(dir.resolve("multi.pdf").toFile());
			assertNotNull(readPng(dir.resolve("multi_legend.png").toFile()));
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** Waits until the file holds a whole PNG image, and reads it. */
	private static BufferedImage readPng(File file) throws InterruptedException {
		// This tries up to 100 times, 100 ms apart, about 10 s in all. Afterwards it gives null,
		// which callers assert against.
		for (int i = 0; i < 100; i++) {
			try {
				// ImageIO.read gives null when no reader recognises the bytes, as with an empty
				// file.
				BufferedImage image = file.exists() ? ImageIO.read(file) : null;
				if (image != null) {
					return image;
				}
			} catch (IOException e) {
				// still being written
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** The middle of link 23 differs from the empty inside of the L, as on the screen. */
	private static void assertPngShowsTheLink(ViaTestSetup s, File file) throws InterruptedException {
		BufferedImage image = readPng(file);
		assertNotNull(image, file + " not written");
		int w = image.getWidth();
		int h = image.getHeight();
		// (1000, 500) is the middle of link 23, which runs from (1000, 0) to (1000, 1000). (500,
		// 500) lies inside the L.
		assertTrue(TestWindow.showsLink(image.getRGB(0, 0, w, h, null, 0, w), w, h, s.model.getView(), 1000, 500, 500, 500),
				file + " does not show the link");
	}

	private static void assertOnePagePdf(File file) throws InterruptedException, IOException {
		String text = "";
		// This polls for up to about 10 s until the file ends with the PDF end marker.
		for (int i = 0; i < 100 && !text.trim().endsWith("%%EOF"); i++) {
			Thread.sleep(100);
			// ISO-8859-1 maps each byte to one char, so binary streams do not break the text
			// matching.
			text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
		}
		assertTrue(text.startsWith("%PDF"), file + " is no PDF");
		assertTrue(text.trim().endsWith("%%EOF"), file + " is not complete");
		// A character other than "s" must follow, so page objects count but the /Pages tree node
		// does not.
		Matcher pages = Pattern.compile("/Type\\s*/Page[^s]").matcher(text);
		int count = 0;
		while (pages.find()) {
			count++;
		}
		assertEquals(1, count);
	}
}
