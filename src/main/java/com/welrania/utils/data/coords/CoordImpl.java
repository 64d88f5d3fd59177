package com.welrania.utils.data.coords;

/**
 * Immutable {@link Coord}.
 */
public class CoordImpl implements Coord {

	private final double x;
	private final double y;

	public CoordImpl(final double x, final double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * @param x the x-coordinate as text, e.g. from a file
	 * @param y the y-coordinate as text
	 * @throws NumberFormatException if one of the texts is no number
	 */
	public CoordImpl(final String x, final String y) {
		// parseDouble ignores surrounding whitespace and also takes forms like "1e3" or "NaN". A
		// null text throws NullPointerException.
		this(Double.parseDouble(x), Double.parseDouble(y));
	}

	@Override
	public double getX() {
		return this.x;
	}

	@Override
	public double getY() {
		return this.y;
	}

	@Override
	public String toString() {
		return "[x=" + this.x + " | y=" + this.y + "]";
	}

}
