package com.welrania.via.extensions.rasterimage;

import java.awt.image.BufferedImage;

/**
 * Pixel operations on ARGB images, for single pixels and for pixel arrays indexed [row][column].
 * The color channels are clamped to 0..255; alpha is only changed by the alpha operations.
 */
public class ImageUtils {

	/**
	 * Static helpers only.
	 */
	private ImageUtils() {
	}

	/**
	 * @return the ARGB pixels of the image, indexed [row][column]
	 */
	public static int[][] getPixelArray(BufferedImage image) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		int[][] result = new int[height][width];
		for (int y = 0; y < height; y++) {
			// Reads one row per call straight into result[y]; getRGB returns pixels in the default
			// ARGB model, whatever the image type.
			image.getRGB(0, y, width, 1, result[y], 0, width);
		}
		return result;
	}

	/**
	 * Converts the pixel to gray scale using weighted color channels; alpha is kept.
	 */
	public static int toGrayScale(int argb) {
		// The mask is needed because >> keeps the sign bit, so an opaque pixel would otherwise
		// give a negative alpha.
		int a = (argb >> 24) & 0xFF;
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;
		// Weighted luminance; the weights add up to 1, so the result stays in 0..255.
		int gray = (int) ((0.3 * r) + (0.59 * g) + (0.11 * b));
		return (a << 24) | (gray << 16) | (gray << 8) | gray;
	}

	/**
	 * width and height are not checked against the array. Each row needs at least width entries,
	 * and the array needs at least height rows.
	 */
	public static void toGrayScale(int[][] pixelArray, int width, int height) {
		for (int y = 0; y < height; y++) {
			int[] row = pixelArray[y];
			for (int x = 0; x < width; x++) {
				row[x] = toGrayScale(row[x]);
			}
		}
	}

	/**
	 * Adds the delta to R, G and B and clamps each to 0..255; alpha is kept.
	 */
	public static int modBrightness(int argb, int brightness) {
		int a = (argb >> 24) & 0xFF;
		// Example: red 250 with brightness 10 gives 255, and red 5 with -10 gives 0.
		int r = clamp(((argb >> 16) & 0xFF) + brightness);
		int g = clamp(((argb >> 8) & 0xFF) + brightness);
		int b = clamp((argb & 0xFF) + brightness);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	public static void modBrightness(int[][] pixelArray, int width, int height, int brightness) {
		for (int y = 0; y < height; y++) {
			int[] row = pixelArray[y];
			for (int x = 0; x < width; x++) {
				row[x] = modBrightness(row[x], brightness);
			}
		}
	}

	/**
	 * The contrast factor 259(c+255)/(255(259-c)) for a contrast delta c in -255..255: c=0 gives 1,
	 * c=128 about 2.0, c=-128 about 0.5.
	 */
	public static float getContrastFactor(int contrast) {
		return (259.0f * (contrast + 255.0f)) / (255.0f * (259.0f - contrast));
	}

	/**
	 * Scales the distance of R, G and B from the midpoint 128 by the factor, clamped to 0..255;
	 * alpha is kept.
	 */
	public static int modContrast(int argb, float contrastFactor) {
		int a = (argb >> 24) & 0xFF;
		// The cast truncates toward zero before clamping. Example: factor 2 turns red 200 into
		// 272, clamped to 255, and red 100 into 72.
		int r = clamp((int) ((contrastFactor * (((argb >> 16) & 0xFF) - 128.0f)) + 128.0f));
		int g = clamp((int) ((contrastFactor * (((argb >> 8) & 0xFF) - 128.0f)) + 128.0f));
		int b = clamp((int) ((contrastFactor * ((argb & 0xFF) - 128.0f)) + 128.0f));
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	public static void modContrast(int[][] pixelArray, int width, int height, int contrast) {
		float factor = getContrastFactor(contrast);
		for (int y = 0; y < height; y++) {
			int[] row = pixelArray[y];
			for (int x = 0; x < width; x++) {
				row[x] = modContrast(row[x], factor);
			}
		}
	}

	/**
	 * @param opacity the opacity in percent, 100 keeps the pixels' alpha
	 * @return the factor for {@link #modAlpha(int, float)}, e.g. 0.7 for 70 percent
	 */
	public static float getAlphaFactor(int opacity) {
		// Values above 100 raise alpha, which modAlpha clamps at 255.
		return opacity / 100.0f;
	}

	/**
	 * Scales the pixel's alpha by the factor; RGB is kept.
	 */
	public static int modAlpha(int argb, float alphaFactor) {
		// Truncates, so alpha 255 with factor 0.5 gives 127.
		int a = (int) (((argb >> 24) & 0xFF) * alphaFactor);
		return (clamp(a) << 24) | (argb & 0x00FFFFFF);
	}

	/**
	 * Scales each pixel's alpha by alpha/255; for example alpha 128 turns 255 into 128.
	 */
	public static void modAlpha(int[][] pixelArray, int width, int height, int alpha) {
		// This variant takes alpha in 0..255, unlike getAlphaFactor, which takes a percentage.
		float alphaFactor = alpha / 255.0f;
		for (int y = 0; y < height; y++) {
			int[] row = pixelArray[y];
			for (int x = 0; x < width; x++) {
				row[x] = modAlpha(row[x], alphaFactor);
			}
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
