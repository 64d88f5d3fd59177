package org.geotools.image;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for GeoTools' {@code org.geotools.image.ImageWorker} (GeoTools is served by no registry
 * here): writes an image as TIFF with the TIFF writer of Java's ImageIO.
 */
public class ImageWorker {

	private final RenderedImage image;

	public ImageWorker(RenderedImage image) {
		this.image = image;
	}

	/**
	 * Writes the image to the stream, which stays open.
	 *
	 * @param compression     an ImageIO TIFF compression type such as "LZW" or "Deflate", or null for
	 *                        none
	 * @param compressionRate the quality of lossy compressions, 0 to 1; lossless ones ignore it
	 * @param tileSizeX       the tile width, or 0 for no tiles
	 * @param tileSizeY       the tile height, or 0 for no tiles
	 */
	public void writeTIFF(ImageOutputStream destination, String compression, float compressionRate, int tileSizeX, int tileSizeY)
			throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
		if (!writers.hasNext()) {
			throw new IOException("No TIFF writer available");
		}
		ImageWriter writer = writers.next();
		try {
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (compression != null) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionType(compression);
				if (!param.isCompressionLossless()) {
					param.setCompressionQuality(compressionRate);
				}
			}
			if (tileSizeX > 0 && tileSizeY > 0) {
				param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
				param.setTiling(tileSizeX, tileSizeY, 0, 0);
			}
			writer.setOutput(destination);
			writer.write(null, new IIOImage(image, null, null), param);
			destination.flush();
		} finally {
			writer.dispose();
		}
	}
}
