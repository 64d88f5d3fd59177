package com.welrania.via.utils.colors;

import java.awt.Color;

/**
 * Helpers for colors held as ARGB ints (alpha in the highest byte, as {@link Color#getRGB()}
 * gives them) and for {@link Color} objects.
 * <p>
 * Transparencies are percentages: 0 is opaque, 100 fully transparent.
 */
public final class ColorUtils
{
	/**
	 * No instances are made; every member is static.
	 */
	private ColorUtils()
	{
	}

	/**
	 * Each channel is masked to its low 8 bits, so 256 becomes 0 instead of spilling into the next
	 * byte. Arguments run red, green, blue, alpha, while the int holds alpha in the highest byte.
	 */
	public static int color2int(final int red, final int green, final int blue, final int alpha)
	{
		return ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
	}

	public static int color2int(final Color color)
	{
		return color.getRGB();
	}

	/** The color with its alpha. */
	public static Color int2color(final int argb)
	{
		return new Color(argb, true);
	}

	/** The alpha of the color, 0 (invisible) to 255 (opaque). */
	public static int getAlpha(final int argb)
	{
		// The mask keeps the result within 0 to 255 even when alpha is 128 or more and the int is
		// negative.
		return (argb >>> 24) & 0xFF;
	}

	/** Whether the color can be seen at all, that is its alpha is not 0. */
	public static boolean isVisible(final int argb)
	{
		return getAlpha(argb) != 0;
	}

	/**
	 * The color with its alpha replaced by the one the transparency gives: 0 gives alpha 255, 100
	 * gives alpha 0, 50 gives alpha 128. Transparencies outside 0 to 100 count as the nearer end.
	 */
	public static int applyTransparency(final int argb, final float transparency)
	{
		final float t = Math.max(0f, Math.min(100f, transparency));
		// Example: transparency 25 gives round(191.25) = 191.
		final int alpha = Math.round(255f * (100f - t) / 100f);
		return (argb & 0x00FFFFFF) | (alpha << 24);
	}

	/**
	 * The color between the two, channel by channel (alpha included): weight 0 gives the first
	 * color, weight 1 the second, 0.5 the middle.
	 */
	public static int mix(final int argb1, final int argb2, final double weight)
	{
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8)
		{
			final int c1 = (argb1 >>> shift) & 0xFF;
			final int c2 = (argb2 >>> shift) & 0xFF;
			// Weights outside 0 to 1 extrapolate, so each channel is clamped. For example, 0 and
			// 200 at weight 1.5 give 300, which becomes 255 and cannot bleed into the next
			// channel.
			final int c = (int) Math.round(c1 + (c2 - c1) * weight);
			result |= (Math.max(0, Math.min(255, c)) << shift);
		}
		return result;
	}

	/**
	 * The perceived brightness, 0 (black) to 255 (white), weighting red, green and blue as the eye
	 * does (0.299, 0.587, 0.114); alpha is ignored.
	 */
	public static int brightness(final int argb)
	{
		final int r = (argb >> 16) & 0xFF;
		final int g = (argb >> 8) & 0xFF;
		final int b = argb & 0xFF;
		return (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
	}

	public static int brightness(final Color color)
	{
		return brightness(color.getRGB());
	}

	/**
	 * Each of red, green and blue multiplied by the factor: 1 keeps the color, 0.5 halves it, 0
	 * gives black. Alpha is kept.
	 */
	public static Color darker(final Color color, final double factor)
	{
		return new Color(scale(color.getRed(), factor), scale(color.getGreen(), factor), scale(color.getBlue(), factor),
			color.getAlpha());
	}

	/**
	 * Each of red, green and blue moved towards 255 by the factor: 0 keeps the color, 0.5 goes half
	 * the way, 1 gives white. Alpha is kept.
	 */
	public static Color lighter(final Color color, final double factor)
	{
		return new Color(lighten(color.getRed(), factor), lighten(color.getGreen(), factor), lighten(color.getBlue(), factor),
			color.getAlpha());
	}

	private static int scale(final int channel, final double factor)
	{
		// Factors above 1 would overshoot, so the result is clamped to 255.
		return (int) Math.max(0, Math.min(255, Math.round(channel * factor)));
	}

	private static int lighten(final int channel, final double factor)
	{
		return (int) Math.max(0, Math.min(255, Math.round(channel + (255 - channel) * factor)));
	}

	/**
	 * The given number of opaque colors that are easy to tell apart: hues evenly spread around the
	 * color circle, every second one a little darker.
	 */
	public static Color[] createColors(final int count)
	{
		final Color[] colors = new Color[count];
		for (int i = 0; i < count; i++)
		{
			// Hues run from 0 up to but not including 1, so the first and last colors differ. A
			// count of 0 gives an empty array.
			final float hue = (float) i / count;
			final float brightness = (i % 2 == 0) ? 0.95f : 0.75f;
			colors[i] = Color.getHSBColor(hue, 0.8f, brightness);
		}
		return colors;
	}
}
