package com.objectplanet.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for ObjectPlanet's {@code com.objectplanet.image.PngEncoder} (served by no registry
 * here): encodes images as PNG, compressed with java.util.zip's Deflater.
 */
public class PngEncoder {

	/** 24 bit colour, no alpha (the PNG colour type of that number) */
	public static final int COLOR_MODE = 2;
	/** 24 bit colour with 8 bit alpha (the PNG colour type of that number) */
	public static final int COLOR_ALPHA_MODE = 6;

	private static final byte[] SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
	/** each row is stored as its difference to the pixel on the left */
	private static final int FILTER_SUB = 1;

	private final int mode;
	private final int compression;

	/**
	 * @param mode        {@link #COLOR_MODE} or {@link #COLOR_ALPHA_MODE}
	 * @param compression the Deflater level, 0 (none) to 9 (best)
	 */
	public PngEncoder(int mode, int compression) {
		if (mode != COLOR_MODE && mode != COLOR_ALPHA_MODE) {
			throw new IllegalArgumentException("Unsupported mode " + mode);
		}
		if (compression < Deflater.NO_COMPRESSION || compression > Deflater.BEST_COMPRESSION) {
			throw new IllegalArgumentException("Compression must be 0 to 9, not " + compression);
		}
		this.mode = mode;
		this.compression = compression;
	}

	/**
	 * Writes the image as PNG to the stream, which stays open.
	 */
	public void encode(Image image, OutputStream out) throws IOException {
		BufferedImage img = toBufferedImage(image);
		int width = img.getWidth();
		int height = img.getHeight();
		int bytesPerPixel = mode == COLOR_ALPHA_MODE ? 4 : 3;

		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		Deflater deflater = new Deflater(compression);
		try (DeflaterOutputStream z = new DeflaterOutputStream(compressed, deflater, 65536)) {
			int[] argb = new int[width];
			byte[] row = new byte[1 + width * bytesPerPixel];
			byte[] raw = new byte[width * bytesPerPixel];
			row[0] = FILTER_SUB;
			for (int y = 0; y < height; y++) {
				img.getRGB(0, y, width, 1, argb, 0, width);
				for (int x = 0, i = 0; x < width; x++) {
					int p = argb[x];
					raw[i++] = (byte) (p >> 16);
					raw[i++] = (byte) (p >> 8);
					raw[i++] = (byte) p;
					if (bytesPerPixel == 4) {
						raw[i++] = (byte) (p >>> 24);
					}
				}
				for (int i = 0; i < raw.length; i++) {
					row[1 + i] = (byte) (raw[i] - (i >= bytesPerPixel ? raw[i - bytesPerPixel] : 0));
				}
				z.write(row);
			}
		} finally {
			deflater.end();
		}

		DataOutputStream data = new DataOutputStream(out);
		data.write(SIGNATURE);
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.writeByte(8); // bits per sample
		h.writeByte(mode);
		h.writeByte(0); // deflate
		h.writeByte(0); // adaptive filtering
		h.writeByte(0); // no interlace
		chunk(data, "IHDR", header.toByteArray());
		chunk(data, "IDAT", compressed.toByteArray());
		chunk(data, "IEND", new byte[0]);
		data.flush();
	}

	private static void chunk(DataOutputStream out, String type, byte[] content) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(content);
		out.writeInt(content.length);
		out.write(name);
		out.write(content);
		out.writeInt((int) crc.getValue());
	}

	private static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		BufferedImage img = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return img;
	}
}
