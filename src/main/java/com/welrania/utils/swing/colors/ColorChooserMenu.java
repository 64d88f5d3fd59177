package com.welrania.utils.swing.colors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A menu for choosing a colour: a palette, optionally the user's custom colours, the colours
 * chosen lately, an opacity slider and a full colour chooser ("More Colors..."). Each choice
 * fires an action event from the menu; {@link #getColor()} then holds the chosen colour.
 */
public class ColorChooserMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	/**
	 * At most this many recent colours are kept; older ones drop off the end.
	 */
	private static final int MAX_RECENT = 9;
	/**
	 * Static, so all colour menus share one recent list. It is guarded by its own lock.
	 */
	private static final LinkedList<Color> recentColors = new LinkedList<>();
	private static CustomColors defaultCustomColors = null;

	/** The colours offered in the grid of a colour menu. */
	public interface ColorPalette {
		Color[] getColors();

		int getColumns();
	}

	/**
	 * 63 colours: a grey scale and eight hues, each in seven shades from dark to light.
	 */
	public static final class Default63ColorPalette implements ColorPalette {
		/**
		 * Hues are fractions of a full turn, which is what Color.getHSBColor takes; e.g. 120f /
		 * 360 = 1/3 is green.
		 */
		private static final float[] HUES = { 0f, 30f / 360, 55f / 360, 120f / 360, 175f / 360, 215f / 360, 270f / 360, 315f / 360 };
		// after HUES, which the constructor reads
		public static final Default63ColorPalette INSTANCE = new Default63ColorPalette();

		private final Color[] colors;

		private Default63ColorPalette() {
			// 7 rows times 9 columns (grey plus eight hues) gives the 63 colours.
			int rows = 7;
			this.colors = new Color[rows * (HUES.length + 1)];
			int i = 0;
			for (int row = 0; row < rows; row++) {
				// the grey column: black to white
				int grey = Math.round(255f * row / (rows - 1));
				this.colors[i++] = new Color(grey, grey, grey);
				for (float hue : HUES) {
					// dark shades at the top, full colours in the middle, pale ones at the bottom
					float saturation = row <= 3 ? 1f : 1f - (row - 3) * 0.25f;
					float brightness = row <= 3 ? 0.4f + row * 0.2f : 1f;
					this.colors[i++] = Color.getHSBColor(hue, saturation, brightness);
				}
			}
		}

		@Override
		public Color[] getColors() {
			// A copy, so callers cannot change the shared palette.
			return this.colors.clone();
		}

		@Override
		public int getColumns() {
			return HUES.length + 1;
		}
	}

	private final ColorPalette palette;
	private final boolean showAlpha;
	private final boolean showRecent;
	private final boolean showMore;
	private Color color = Color.BLACK;

	/**
	 * @param showAlpha whether the menu offers an opacity slider
	 * @param showRecent whether the menu offers the colours chosen lately
	 * @param showMore whether the menu offers a full colour chooser
	 */
	public ColorChooserMenu(final String title, final ColorPalette palette, final boolean showAlpha,
			final boolean showRecent, final boolean showMore) {
		super(title);
		this.palette = palette;
		this.showAlpha = showAlpha;
		this.showRecent = showRecent;
		this.showMore = showMore;
		// The content is rebuilt each time the popup opens, so it shows the current custom
		// colours, recent colours and alpha.
		getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				buildContent();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		// Built once here as well, so the menu has items before it first opens.
		buildContent();
	}

	/**
	 * Sets the colours that all colour menus offer as custom colours.
	 */
	public static void setDefaultCustomColors(final CustomColors customColors) {
		defaultCustomColors = customColors;
	}

	public Color getColor() {
		return this.color;
	}

	public void setColor(final Color color) {
		this.color = color;
	}

	/** Takes the colour the user chose, remembers it and tells the listeners. */
	private void choose(Color chosen, boolean closeMenu) {
		this.color = chosen;
		// The recent colour is stored opaque, so one colour picked at different opacities is
		// listed once.
		rememberRecent(new Color(chosen.getRed(), chosen.getGreen(), chosen.getBlue()));
		if (closeMenu) {
			getPopupMenu().setVisible(false);
		}
		// Listeners read the new colour through getColor().
		fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
	}

	/**
	 * Puts an opaque colour first in the list of recent colours, dropping the oldest beyond
	 * the limit.
	 */
	static void rememberRecent(final Color color) {
		synchronized (recentColors) {
			// Removing it first moves a colour already listed to the front instead of listing it
			// twice.
			recentColors.remove(color);
			recentColors.addFirst(color);
			while (recentColors.size() > MAX_RECENT) {
				recentColors.removeLast();
			}
		}
	}

	static List<Color> getRecentColors() {
		synchronized (recentColors) {
			// A copy, so callers can iterate it without holding the lock.
			return new ArrayList<>(recentColors);
		}
	}

	/** @return the colour with the red, green and blue of <code>rgb</code> and the given alpha */
	static Color withAlpha(final Color rgb, final int alpha) {
		// Alpha is clamped to 0..255; e.g. 300 gives 255 and -5 gives 0.
		return new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), Math.max(0, Math.min(255, alpha)));
	}

	private void buildContent() {
		JPopupMenu popup = getPopupMenu();
		// Clears the previous build, so rebuilding does not stack copies.
		popup.removeAll();
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		content.setOpaque(false);

		// The slider is created even when it is not shown, because the swatch grids read it. It
		// starts at the current colour's alpha.
		final JSlider alphaSlider = new JSlider(0, 255, this.color.getAlpha());
		content.add(swatchGrid(this.palette.getColors(), this.palette.getColumns(), alphaSlider));

		List<Color> custom = new ArrayList<>();
		if (defaultCustomColors != null) {
			for (CustomColors.ColorEntry entry : defaultCustomColors.getEntries()) {
				custom.add(entry.getColor());
			}
		}
		if (!custom.isEmpty()) {
			content.add(caption("Custom colors"));
			content.add(swatchGrid(custom.toArray(new Color[0]), this.palette.getColumns(), alphaSlider));
		}
		List<Color> recent = getRecentColors();
		if (this.showRecent && !recent.isEmpty()) {
			content.add(caption("Recent colors"));
			content.add(swatchGrid(recent.toArray(new Color[0]), this.palette.getColumns(), alphaSlider));
		}
		if (this.showAlpha) {
			content.add(caption("Opacity"));
			alphaSlider.setOpaque(false);
			alphaSlider.setAlignmentX(LEFT_ALIGNMENT);
			alphaSlider.addChangeListener(e -> {
				// Fires only once dragging ends and the alpha really changed. The colour keeps its
				// RGB and is not added to the recent list.
				if (!alphaSlider.getValueIsAdjusting() && alphaSlider.getValue() != this.color.getAlpha()) {
					this.color = withAlpha(this.color, alphaSlider.getValue());
					fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
				}
			});
			content.add(alphaSlider);
		}
		popup.add(content);
		if (this.showMore) {
			JMenuItem more = new JMenuItem("More Colors...");
			more.addActionListener(e -> {
				// Returns null when cancelled. The dialog offers alpha only when the menu does.
				Color chosen = JColorChooser.showDialog(getInvokerOrThis(), getText(), this.color, this.showAlpha);
				if (chosen != null) {
					choose(chosen, false);
				}
			});
			popup.addSeparator();
			popup.add(more);
		}
	}

	private java.awt.Component getInvokerOrThis() {
		// The dialog is placed relative to the component that opened the popup, or to this menu if
		// there is none.
		java.awt.Component invoker = getPopupMenu().getInvoker();
		return invoker != null ? invoker : this;
	}

	private static JComponent caption(String text) {
		JLabel label = new JLabel(text);
		label.setBorder(BorderFactory.createEmptyBorder(6, 0, 2, 0));
		label.setAlignmentX(LEFT_ALIGNMENT);
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.setOpaque(false);
		p.setAlignmentX(LEFT_ALIGNMENT);
		p.add(label);
		return p;
	}

	private JComponent swatchGrid(Color[] colors, int columns, final JSlider alphaSlider) {
		JPanel grid = new JPanel(new GridLayout(0, columns, 2, 2));
		grid.setOpaque(false);
		grid.setAlignmentX(LEFT_ALIGNMENT);
		for (final Color c : colors) {
			Swatch swatch = new Swatch(c);
			swatch.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					// Without the slider, swatches always give opaque colours.
					int alpha = ColorChooserMenu.this.showAlpha ? alphaSlider.getValue() : 255;
					choose(withAlpha(c, alpha), true);
				}
			});
			grid.add(swatch);
		}
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.setOpaque(false);
		wrapper.setAlignmentX(LEFT_ALIGNMENT);
		// WEST keeps the swatches at their preferred 16x16 size instead of stretching the grid to
		// the popup's width.
		wrapper.add(grid, BorderLayout.WEST);
		return wrapper;
	}

	private static class Swatch extends JComponent {
		private static final long serialVersionUID = 1L;
		private final Color color;

		Swatch(Color color) {
			this.color = color;
			setPreferredSize(new Dimension(16, 16));
			// The tooltip shows the RGB in hex, e.g. "#FF8000". Alpha is not shown.
			setToolTipText(String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue()));
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(this.color);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.GRAY);
			// Minus 1 so the outline stays inside the component's bounds.
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}
}
