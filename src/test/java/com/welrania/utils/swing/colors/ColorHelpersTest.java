/*
 * Checks the colour helpers: Colors.darker multiplies red, green and blue by a factor, and
 * ColorButton.toInt packs a colour into an ARGB int. ColorChooserMenu keeps a static list of
 * recent colours and a default 63-colour palette, and CustomColors holds editable entries.
 */
package com.welrania.utils.swing.colors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.swing.Colors;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ColorHelpersTest {

	@Test
	void darkerScalesTheComponentsAndKeepsAlpha() {
		// Each colour part is scaled by 0.9, so 100, 50 and 0 become 90, 45 and 0, while alpha 128
		// is kept.
		assertEquals(new Color(90, 45, 0, 128), Colors.darker(new Color(100, 50, 0, 128), 0.9));
		// factors above 1 lighten, capped at 255
		assertEquals(new Color(255, 240, 0), Colors.darker(new Color(200, 160, 0), 1.5));
	}

	@Test
	void colorButtonsDropTransparencyUnlessSupported() {
		Color halfRed = new Color(255, 0, 0, 128);
		// Alpha 128 is 0x80 in the top byte; when transparency is not supported, the top byte
		// becomes 0xff.
		assertEquals(0x80ff0000, ColorButton.toInt(halfRed, true));
		assertEquals(0xffff0000, ColorButton.toInt(halfRed, false));
	}

	@Test
	void recentColorsListTheLastChoicesOnceEach() {
		// The recent list is static, and these twelve distinct reds overfill it: only the newest
		// nine, reds 11 down to 3, stay.
		for (int i = 0; i < 12; i++) {
			ColorChooserMenu.rememberRecent(new Color(i, 0, 0));
		}
		// Choosing red 5 again moves it to the front instead of adding it twice, so the list reads
		// 5, 11, 10, 9, 8, 7, 6, 4, 3.
		ColorChooserMenu.rememberRecent(new Color(5, 0, 0));
		List<Color> recent = ColorChooserMenu.getRecentColors();
		assertEquals(9, recent.size());
		assertEquals(new Color(5, 0, 0), recent.get(0));
		assertEquals(new Color(11, 0, 0), recent.get(1));
		// the oldest ones dropped out
		assertEquals(new Color(3, 0, 0), recent.get(8));
	}

	@Test
	void theDefaultPaletteHas63DistinctColors() {
		Color[] colors = ColorChooserMenu.Default63ColorPalette.INSTANCE.getColors();
		assertEquals(63, colors.length);
		// A set of the same size as the array shows that no colour repeats.
		assertEquals(63, new HashSet<>(List.of(colors)).size());
		assertEquals(Color.BLACK, colors[0]);
	}

	@Test
	void customColorsCanBeChangedAndRemoved() {
		CustomColors custom = new CustomColors();
		CustomColors.ColorEntry red = custom.add(Color.RED);
		CustomColors.ColorEntry blue = custom.add(Color.BLUE);
		// The entry changes its colour in place and stays in the list; removing the other entry
		// leaves only this one.
		red.change(Color.GREEN);
		custom.remove(blue);
		assertEquals(1, custom.getEntries().size());
		assertEquals(Color.GREEN, custom.getEntries().get(0).getColor());
	}
}
