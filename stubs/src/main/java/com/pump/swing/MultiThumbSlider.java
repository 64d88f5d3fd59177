package com.pump.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Stand-in for Pump's {@code com.pump.swing.MultiThumbSlider} (served by no registry here): a
 * horizontal slider with several thumbs, each at a position from 0 to 1 and carrying a value. Thumbs
 * are dragged with the mouse and cannot pass each other, so the positions stay in ascending order.
 * Listeners hear of every change.
 */
public class MultiThumbSlider<T> extends JComponent {

	private static final long serialVersionUID = 1L;

	private static final int INSET = 8;
	private static final int THUMB_WIDTH = 10;
	private static final int THUMB_HEIGHT = 16;
	private static final int TICKS = 10;

	private float[] positions;
	private T[] values;
	private boolean autoAdding = true;
	private boolean thumbRemovalAllowed = true;
	private boolean paintTicks = false;
	private int selected = -1;

	/**
	 * @param thumbPositions the thumbs' positions, 0 to 1, ascending
	 * @param values         one value per thumb
	 */
	public MultiThumbSlider(float[] thumbPositions, T[] values) {
		setValues(thumbPositions, values);
		setFocusable(true);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!isEnabled()) {
					return;
				}
				requestFocusInWindow();
				selected = thumbAt(e.getX());
				if (selected < 0 && autoAdding) {
					addThumb(toPosition(e.getX()));
				}
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (isEnabled() && selected >= 0) {
					moveThumb(selected, toPosition(e.getX()));
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (isEnabled() && thumbRemovalAllowed && selected >= 0 && positions.length > 1
						&& (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
					removeThumb(selected);
				}
			}
		});
	}

	/**
	 * @param b whether a click on the track away from the thumbs adds a thumb there, with the value
	 *          of the nearest thumb
	 */
	public void setAutoAdding(boolean b) {
		autoAdding = b;
	}

	/**
	 * @param b whether the selected thumb is removed by the delete key; the last thumb stays
	 */
	public void setThumbRemovalAllowed(boolean b) {
		thumbRemovalAllowed = b;
	}

	public void setPaintTicks(boolean b) {
		paintTicks = b;
		revalidate();
		repaint();
	}

	/**
	 * @return a copy of the thumbs' positions, ascending
	 */
	public float[] getThumbPositions() {
		return positions.clone();
	}

	/**
	 * Replaces all thumbs.
	 */
	public void setValues(float[] thumbPositions, T[] values) {
		if (thumbPositions.length != values.length) {
			throw new IllegalArgumentException(thumbPositions.length + " positions for " + values.length + " values");
		}
		for (int i = 0; i < thumbPositions.length; i++) {
			if (!(thumbPositions[i] >= 0 && thumbPositions[i] <= 1) || (i > 0 && thumbPositions[i] < thumbPositions[i - 1])) {
				throw new IllegalArgumentException("Positions must ascend from 0 to 1: " + Arrays.toString(thumbPositions));
			}
		}
		this.positions = thumbPositions.clone();
		this.values = values.clone();
		if (selected >= positions.length) {
			selected = -1;
		}
		fireStateChanged();
		repaint();
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	private void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
			l.stateChanged(e);
		}
	}

	private int trackWidth() {
		return Math.max(1, getWidth() - 2 * INSET);
	}

	private float toPosition(int x) {
		return Math.max(0f, Math.min(1f, (x - INSET) / (float) trackWidth()));
	}

	private int toX(float position) {
		return INSET + Math.round(position * trackWidth());
	}

	/**
	 * @return the thumb nearest to x within reach of the pointer, or -1
	 */
	private int thumbAt(int x) {
		int best = -1;
		int bestDistance = THUMB_WIDTH;
		for (int i = 0; i < positions.length; i++) {
			int d = Math.abs(toX(positions[i]) - x);
			// of thumbs on top of each other, the one on the side of the pointer is taken
			if (d < bestDistance || (d == bestDistance && best >= 0 && x > toX(positions[i]))) {
				best = i;
				bestDistance = d;
			}
		}
		return best;
	}

	private void moveThumb(int i, float position) {
		float min = i > 0 ? positions[i - 1] : 0f;
		float max = i < positions.length - 1 ? positions[i + 1] : 1f;
		float p = Math.max(min, Math.min(max, position));
		if (p != positions[i]) {
			positions[i] = p;
			fireStateChanged();
			repaint();
		}
	}

	private void addThumb(float position) {
		int i = 0;
		while (i < positions.length && positions[i] < position) {
			i++;
		}
		int nearest = i == 0 ? 0 : i == positions.length ? i - 1
				: (position - positions[i - 1] <= positions[i] - position ? i - 1 : i);
		float[] p = new float[positions.length + 1];
		T[] v = Arrays.copyOf(values, values.length + 1);
		System.arraycopy(positions, 0, p, 0, i);
		System.arraycopy(positions, i, p, i + 1, positions.length - i);
		System.arraycopy(values, i, v, i + 1, values.length - i);
		p[i] = position;
		v[i] = values[nearest];
		positions = p;
		values = v;
		selected = i;
		fireStateChanged();
	}

	private void removeThumb(int i) {
		float[] p = new float[positions.length - 1];
		T[] v = Arrays.copyOf(values, values.length - 1);
		System.arraycopy(positions, 0, p, 0, i);
		System.arraycopy(positions, i + 1, p, i, p.length - i);
		System.arraycopy(values, i + 1, v, i, v.length - i);
		positions = p;
		values = v;
		selected = -1;
		fireStateChanged();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		return new Dimension(200, THUMB_HEIGHT + 4 + (paintTicks ? 6 : 0));
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color line = isEnabled() ? color("Slider.foreground", Color.DARK_GRAY) : Color.LIGHT_GRAY;
		int trackY = 2 + THUMB_HEIGHT / 2;
		int x0 = toX(0);
		int x1 = toX(1);
		g.setColor(Color.LIGHT_GRAY);
		g.fillRoundRect(x0, trackY - 2, x1 - x0, 4, 4, 4);
		if (positions.length > 1) {
			// the range between the outer thumbs
			g.setColor(isEnabled() ? color("Slider.focus", new Color(0x4a90d9)) : Color.GRAY);
			int a = toX(positions[0]);
			g.fillRect(a, trackY - 2, toX(positions[positions.length - 1]) - a, 4);
		}
		if (paintTicks) {
			g.setColor(line);
			for (int i = 0; i <= TICKS; i++) {
				int x = toX(i / (float) TICKS);
				g.drawLine(x, THUMB_HEIGHT + 3, x, THUMB_HEIGHT + 7);
			}
		}
		for (int i = 0; i < positions.length; i++) {
			int x = toX(positions[i]) - THUMB_WIDTH / 2;
			g.setColor(isEnabled() ? (i == selected ? color("Slider.focus", new Color(0x4a90d9)) : Color.WHITE) : Color.LIGHT_GRAY);
			g.fillRoundRect(x, 2, THUMB_WIDTH, THUMB_HEIGHT, 4, 4);
			g.setColor(line);
			g.drawRoundRect(x, 2, THUMB_WIDTH, THUMB_HEIGHT, 4, 4);
		}
		g.dispose();
	}

	private static Color color(String key, Color fallback) {
		Color c = UIManager.getColor(key);
		return c == null ? fallback : c;
	}
}
