/*
 * Builds and caches tinted copies of one image, keyed by an ARGB colour. Each copy takes its
 * colour wholly from the tint and its alpha from tint alpha times pixel alpha, so the source image
 * acts as a mask. Caffeine builds a copy on first get and evicts entries once more than cacheSize
 * are held.
 */
package com.welrania.via.utils;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import processing.core.PApplet;
import processing.core.PImage;

public class TintedPImageCache {

	private final LoadingCache<Integer, PImage> cache;

	private final PImage image;

	public TintedPImageCache(PImage image, int cacheSize) {
		this.image = image;
		this.cache = Caffeine.newBuilder().maximumSize(cacheSize).build(this::tintImage);
	}

	public PImage get(int argb) {
		return cache.get(argb);
	}

	private PImage tintImage(int argb) {
		PImage img2 = new PImage(image.width, image.height, PApplet.ARGB);

		int[] pixels = image.pixels;
		int[] pixels2 = img2.pixels;

		int tintRGB = argb & 0x00FFFFFF;
		int tintA = (argb >> 24) & 0xFF;
		int n = pixels.length;
		for (int i = 0; i < n; i++) {
			int argb1 = pixels[i];
			int alpha = (argb1 >> 24) & 0xFF;

			// For example, tint alpha 128 with pixel alpha 255 gives 128, and pixel alpha 0 gives
			// 0.
			pixels2[i] = (((tintA * alpha) / 255) << 24) | tintRGB;
		}

		return img2;
	}
}
