package com.welrania.utils.symbols;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Symbols as outlines: each is the list of the corners of one polygon, {x, y} in a box from -1
 * to 1 around the symbol's centre, y pointing up, in drawing order. Symbols of moving things point
 * (or drive) towards +y, except the side views, which face +x.
 */
public final class Symbols {

	private Symbols() {
	}

	// plain figures

	public static final float[][] TRIANGLE = regularPolygon(3, 1f);
	public static final float[][] SQUARE = { { -0.8f, 0.8f }, { 0.8f, 0.8f }, { 0.8f, -0.8f }, { -0.8f, -0.8f } };
	/**
	 * Corners clockwise from the top: (0, 1), (0.951, 0.309), (0.588, -0.809), (-0.588, -0.809),
	 * (-0.951, 0.309).
	 */
	public static final float[][] PENTAGON = regularPolygon(5, 1f);
	public static final float[][] HEXAGON = regularPolygon(6, 1f);
	public static final float[][] DIAMOND = { { 0f, 1f }, { 0.6f, 0f }, { 0f, -1f }, { -0.6f, 0f } };

	/**
	 * Eight corners: the points at radius 1 on the axes, the inner corners at radius 0.35 on the
	 * diagonals.
	 */
	public static final float[][] QUAD_STAR = star(4, 1f, 0.35f);
	public static final float[][] PENTA_STAR = star(5, 1f, 0.4f);
	public static final float[][] HEXA_STAR = star(6, 1f, 0.5f);

	/**
	 * CROSS is made from this array, so it must stay declared above CROSS: static fields are set
	 * in textual order. Turned by 45 degrees, its farthest corners lie at radius 0.934, still
	 * inside the box.
	 */
	public static final float[][] PLUS = { { -0.25f, 0.9f }, { 0.25f, 0.9f }, { 0.25f, 0.25f }, { 0.9f, 0.25f },
			{ 0.9f, -0.25f }, { 0.25f, -0.25f }, { 0.25f, -0.9f }, { -0.25f, -0.9f }, { -0.25f, -0.25f },
			{ -0.9f, -0.25f }, { -0.9f, 0.25f }, { -0.25f, 0.25f } };
	/** The plus turned by 45 degrees. */
	public static final float[][] CROSS = rotate(PLUS, Math.PI / 4);
	public static final float[][] MINUS = { { -0.9f, 0.25f }, { 0.9f, 0.25f }, { 0.9f, -0.25f }, { -0.9f, -0.25f } };
	/** An upright bar. */
	public static final float[][] BAR = { { -0.25f, 0.9f }, { 0.25f, 0.9f }, { 0.25f, -0.9f }, { -0.25f, -0.9f } };

	// arrows, all pointing up

	public static final float[][] ARROW_UP = mirrored(new float[][] { { 0f, 1f }, { 0.7f, 0.2f }, { 0.25f, 0.2f },
			{ 0.25f, -1f }, { 0f, -1f } });
	/** An arrow head with a notch at its back. */
	public static final float[][] ARROW1 = { { 0f, 1f }, { 0.7f, -0.8f }, { 0f, -0.4f }, { -0.7f, -0.8f } };
	/** A slim arrow. */
	public static final float[][] ARROW2 = mirrored(new float[][] { { 0f, 1f }, { 0.5f, 0.3f }, { 0.15f, 0.3f },
			{ 0.15f, -1f }, { 0f, -1f } });
	/** A chevron. */
	public static final float[][] ARROW4 = mirrored(new float[][] { { 0f, 1f }, { 0.8f, 0.2f }, { 0.8f, -0.3f },
			{ 0f, 0.5f } });
	/** A broad block arrow. */
	public static final float[][] ARROW5 = mirrored(new float[][] { { 0f, 1f }, { 1f, 0f }, { 0.5f, 0f },
			{ 0.5f, -1f }, { 0f, -1f } });

	// people

	public static final float[][] MAN = person(false);
	public static final float[][] WOMAN = person(true);

	// vehicles, top views pointing up

	public static final float[][] AIRPLANE_1 = mirrored(new float[][] { { 0f, 1f }, { 0.07f, 0.9f },
			{ 0.08f, 0.35f }, { 0.95f, -0.1f }, { 0.95f, -0.25f }, { 0.08f, 0f }, { 0.07f, -0.6f }, { 0.35f, -0.8f },
			{ 0.35f, -0.92f }, { 0.05f, -0.85f }, { 0f, -0.95f } });
	/** A jet with swept wings. */
	public static final float[][] AIRPLANE_2 = mirrored(new float[][] { { 0f, 1f }, { 0.1f, 0.8f }, { 0.1f, 0.2f },
			{ 0.9f, -0.4f }, { 0.9f, -0.55f }, { 0.1f, -0.25f }, { 0.08f, -0.7f }, { 0.3f, -0.9f }, { 0.3f, -1f },
			{ 0f, -0.95f } });
	/**
	 * Six half corners, both ends on the axis, give ten.
	 */
	public static final float[][] SHIP_TOP = mirrored(new float[][] { { 0f, 1f }, { 0.25f, 0.6f }, { 0.3f, 0.2f },
			{ 0.3f, -0.9f }, { 0.2f, -1f }, { 0f, -1f } });
	public static final float[][] BICYCLE_THICK = mirrored(new float[][] { { 0f, 1f }, { 0.08f, 0.95f },
			{ 0.08f, 0.55f }, { 0.45f, 0.55f }, { 0.45f, 0.45f }, { 0.08f, 0.45f }, { 0.08f, -1f }, { 0f, -1f } });
	public static final float[][] MOTORBIKE = mirrored(new float[][] { { 0f, 1f }, { 0.1f, 0.95f }, { 0.1f, 0.6f },
			{ 0.5f, 0.6f }, { 0.5f, 0.5f }, { 0.15f, 0.45f }, { 0.22f, 0.1f }, { 0.2f, -0.5f }, { 0.1f, -0.6f },
			{ 0.1f, -1f }, { 0f, -1f } });

	// vehicles, side views facing right

	public static final float[][] CAR_SIDE = concat(new float[][] { { -0.95f, 0.05f }, { -0.95f, -0.45f } },
			arc(-0.55f, -0.45f, 0.22f, 180, 360, 6), arc(0.55f, -0.45f, 0.22f, 180, 360, 6),
			new float[][] { { 0.95f, -0.45f }, { 0.95f, 0f }, { 0.75f, 0.08f }, { 0.45f, 0.1f }, { 0.25f, 0.45f },
					{ -0.45f, 0.45f }, { -0.65f, 0.1f } });
	/** A cruise ship. */
	public static final float[][] SHIP_LARGE = { { -0.85f, -0.55f }, { 0.75f, -0.55f }, { 1f, -0.15f },
			{ 0.55f, -0.15f }, { 0.55f, 0.15f }, { 0.35f, 0.15f }, { 0.35f, 0.4f }, { -0.45f, 0.4f }, { -0.45f, 0.15f },
			{ -0.65f, 0.15f }, { -0.65f, -0.15f }, { -0.95f, -0.15f } };
	/** A cargo ship: containers on deck, the bridge at the stern. */
	public static final float[][] SHIP_CARGO = { { -0.9f, -0.5f }, { 0.75f, -0.5f }, { 1f, -0.1f }, { 0.7f, -0.1f },
			{ 0.7f, 0.2f }, { -0.45f, 0.2f }, { -0.45f, -0.1f }, { -0.55f, -0.1f }, { -0.55f, 0.5f }, { -0.8f, 0.5f },
			{ -0.8f, -0.1f }, { -0.95f, -0.1f } };
	/** A sailing boat with main sail and jib. */
	public static final float[][] SHIP_SAIL = { { -0.85f, -0.25f }, { -0.7f, -0.6f }, { 0.6f, -0.6f },
			{ 0.9f, -0.25f }, { 0.05f, -0.25f }, { 0.05f, -0.15f }, { 0.6f, -0.15f }, { 0.05f, 0.8f }, { 0.05f, 1f },
			{ -0.05f, 1f }, { -0.05f, 0.85f }, { -0.7f, -0.15f }, { -0.05f, -0.15f }, { -0.05f, -0.25f } };
	/** A small boat with a covered deck. */
	public static final float[][] SHIP_TOURIST = { { -0.9f, -0.2f }, { -0.75f, -0.5f }, { 0.7f, -0.5f },
			{ 0.95f, -0.2f }, { 0.6f, -0.2f }, { 0.6f, 0.25f }, { 0.7f, 0.3f }, { -0.7f, 0.3f }, { -0.6f, 0.25f },
			{ -0.6f, -0.2f } };

	// feet, toes pointing up

	public static final float[][] FOOT_RIGHT = rotate(foot(), -Math.PI / 18);
	/**
	 * Must stay below FOOT_RIGHT, which it is made from; FEET must follow both.
	 */
	public static final float[][] FOOT_LEFT = mirror(FOOT_RIGHT);
	/** A left foot a step ahead of a right one. */
	public static final float[][] FEET = bridge(translate(scale(FOOT_LEFT, 0.6f), -0.35f, 0.3f),
			translate(scale(FOOT_RIGHT, 0.6f), 0.35f, -0.3f));

	// places

	public static final float[][] SHELTER = { { -1f, 0.6f }, { 1f, 0.6f }, { 1f, 0.4f }, { 0.8f, 0.4f },
			{ 0.8f, -0.9f }, { 0.65f, -0.9f }, { 0.65f, 0.4f }, { -0.65f, 0.4f }, { -0.65f, -0.9f }, { -0.8f, -0.9f },
			{ -0.8f, 0.4f }, { -1f, 0.4f } };
	public static final float[][] HOUSE = { { 0f, 1f }, { 1f, 0.1f }, { 0.7f, 0.1f }, { 0.7f, -0.9f },
			{ -0.7f, -0.9f }, { -0.7f, 0.1f }, { -1f, 0.1f } };
	/** A hall with a saw-tooth roof and a chimney. */
	public static final float[][] FACTORY = { { -1f, -0.9f }, { 1f, -0.9f }, { 1f, 0.35f }, { 0.5f, 0.05f },
			{ 0.5f, 0.35f }, { 0f, 0.05f }, { 0f, 0.35f }, { -0.5f, 0.05f }, { -0.6f, 0.05f }, { -0.6f, 1f },
			{ -0.85f, 1f }, { -0.85f, 0.05f }, { -1f, 0.05f } };
	public static final float[][] SHOPPING_CART = { { -1f, 0.8f }, { -0.68f, 0.8f }, { -0.6f, 0.5f },
			{ 0.95f, 0.5f }, { 0.75f, -0.2f }, { -0.3f, -0.2f }, { -0.25f, -0.35f }, { 0.8f, -0.35f }, { 0.8f, -0.5f },
			{ 0.45f, -0.5f }, { 0.45f, -0.9f }, { 0.28f, -0.9f }, { 0.28f, -0.5f }, { -0.15f, -0.5f },
			{ -0.15f, -0.9f }, { -0.32f, -0.9f }, { -0.32f, -0.5f }, { -0.42f, -0.5f }, { -0.8f, 0.65f },
			{ -1f, 0.65f } };
	/** A tree with a round crown. */
	public static final float[][] TREE_1 = concat(new float[][] { { 0.12f, -1f }, { 0.12f, -0.3f } },
			arc(0f, 0.3f, 0.65f, -80, 260, 24), new float[][] { { -0.12f, -0.3f }, { -0.12f, -1f } });
	/** A fir tree. */
	public static final float[][] TREE_2 = mirrored(new float[][] { { 0f, 1f }, { 0.45f, 0.35f }, { 0.25f, 0.35f },
			{ 0.65f, -0.25f }, { 0.4f, -0.25f }, { 0.8f, -0.65f }, { 0.12f, -0.65f }, { 0.12f, -1f }, { 0f, -1f } });

	// helpers building the outlines

	/** A regular polygon with a corner at the top. */
	private static float[][] regularPolygon(int corners, float radius) {
		// Angles fall from 90 degrees, so the corners run clockwise; e.g. 3 corners give (0, 1),
		// (0.866, -0.5), (-0.866, -0.5).
		float[][] p = new float[corners][];
		for (int i = 0; i < corners; i++) {
			double a = Math.PI / 2 - 2 * Math.PI * i / corners;
			p[i] = new float[] { (float) (radius * Math.cos(a)), (float) (radius * Math.sin(a)) };
		}
		return p;
	}

	/** A star with a point at the top. */
	private static float[][] star(int points, float outer, float inner) {
		// Corners alternate between a point at the outer radius (even i) and a notch at the inner
		// one, 180/points degrees apart.
		float[][] p = new float[2 * points][];
		for (int i = 0; i < 2 * points; i++) {
			double a = Math.PI / 2 - Math.PI * i / points;
			float r = i % 2 == 0 ? outer : inner;
			p[i] = new float[] { (float) (r * Math.cos(a)), (float) (r * Math.sin(a)) };
		}
		return p;
	}

	/**
	 * Points on a circle from one angle to another (degrees, counter-clockwise from +x), both
	 * ends included.
	 */
	private static float[][] arc(float cx, float cy, float r, double fromDeg, double toDeg, int segments) {
		// Gives segments + 1 points; segments must be at least 1, as zero divides by zero and
		// gives NaN coordinates. E.g. 180 to 360 in 6 steps puts one point every 30 degrees along
		// the lower half circle.
		float[][] p = new float[segments + 1][];
		for (int i = 0; i <= segments; i++) {
			double a = Math.toRadians(fromDeg + (toDeg - fromDeg) * i / segments);
			p[i] = new float[] { (float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)) };
		}
		return p;
	}

	/**
	 * The whole outline of a figure symmetric to the y axis from its right half, given from top
	 * to bottom; end points on the axis are not doubled.
	 */
	private static float[][] mirrored(float[][] rightHalf) {
		// The half must not be empty. The mirrored points are added bottom to top, so a right half
		// given top to bottom comes out clockwise; e.g. ARROW_UP's five half corners, both ends on
		// the axis, give eight.
		List<float[]> p = new ArrayList<>(Arrays.asList(rightHalf));
		int last = rightHalf.length - 1;
		int from = rightHalf[last][0] == 0f ? last - 1 : last;
		int to = rightHalf[0][0] == 0f ? 1 : 0;
		for (int i = from; i >= to; i--) {
			p.add(new float[] { -rightHalf[i][0], rightHalf[i][1] });
		}
		return p.toArray(new float[0][]);
	}

	private static float[][] mirror(float[][] symbol) {
		float[][] p = new float[symbol.length][];
		for (int i = 0; i < symbol.length; i++) {
			// reversed, so that the outline keeps its sense of rotation
			float[] q = symbol[symbol.length - 1 - i];
			p[i] = new float[] { -q[0], q[1] };
		}
		return p;
	}

	private static float[][] rotate(float[][] symbol, double angle) {
		float[][] p = new float[symbol.length][];
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		for (int i = 0; i < symbol.length; i++) {
			float x = symbol[i][0];
			float y = symbol[i][1];
			// Turns counter-clockwise about the origin by the angle in radians; a negative angle
			// turns clockwise, e.g. -PI/18 is 10 degrees.
			p[i] = new float[] { (float) (x * cos - y * sin), (float) (x * sin + y * cos) };
		}
		return p;
	}

	private static float[][] scale(float[][] symbol, float factor) {
		float[][] p = new float[symbol.length][];
		for (int i = 0; i < symbol.length; i++) {
			p[i] = new float[] { symbol[i][0] * factor, symbol[i][1] * factor };
		}
		return p;
	}

	private static float[][] translate(float[][] symbol, float dx, float dy) {
		float[][] p = new float[symbol.length][];
		for (int i = 0; i < symbol.length; i++) {
			p[i] = new float[] { symbol[i][0] + dx, symbol[i][1] + dy };
		}
		return p;
	}

	private static float[][] concat(float[][]... parts) {
		List<float[]> p = new ArrayList<>();
		for (float[][] part : parts) {
			p.addAll(Arrays.asList(part));
		}
		return p.toArray(new float[0][]);
	}

	/**
	 * One outline of two separate figures, joined by a line from the first's corner nearest to
	 * the second to the second's corner nearest to the first, walked there and back.
	 */
	private static float[][] bridge(float[][] a, float[][] b) {
		int bestA = 0;
		int bestB = 0;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < b.length; j++) {
				double d = Math.hypot(a[i][0] - b[j][0], a[i][1] - b[j][1]);
				// Strictly less: on a tie the first pair found is kept.
				if (d < best) {
					best = d;
					bestA = i;
					bestB = j;
				}
			}
		}
		List<float[]> p = new ArrayList<>();
		// The <= walks all the way round back to the start corner, so a closes and the line to b
		// leaves from where a began; b closes the same way, and the outline's closing edge runs
		// back over the joining line. a and b of n and m corners give n + m + 2 points.
		for (int i = 0; i <= a.length; i++) {
			p.add(a[(bestA + i) % a.length]);
		}
		for (int j = 0; j <= b.length; j++) {
			p.add(b[(bestB + j) % b.length]);
		}
		return p.toArray(new float[0][]);
	}

	/** A sole, toes up, wider at the toes than at the heel. */
	private static float[][] foot() {
		int n = 20;
		float[][] p = new float[n][];
		for (int i = 0; i < n; i++) {
			// Starts at the toe tip and runs clockwise; 20 corners, y within plus and minus 0.9.
			double t = Math.PI / 2 - 2 * Math.PI * i / n;
			double y = 0.9 * Math.sin(t);
			// Below the centre the width is cut to three quarters: 0.38 at the toes, 0.285 at the
			// heel.
			double x = 0.38 * Math.cos(t) * (y < 0 ? 0.75 : 1.0);
			p[i] = new float[] { (float) x, (float) y };
		}
		return p;
	}

	/** A standing person seen from the front, in trousers or in a skirt. */
	private static float[][] person(boolean skirt) {
		// Centred at y 0.74 with radius 0.22, 13 points; the gap from 250 round to 290 degrees is
		// the neck, its right end at about (0.075, 0.533).
		float[][] head = arc(0f, 0.74f, 0.22f, -70, 250, 12);
		// Shoulder down the outside of the arm, up its inside to the armpit, then down the body to
		// the hip.
		float[][] rightSide = { { 0.42f, 0.45f }, { 0.42f, -0.1f }, { 0.28f, -0.1f }, { 0.28f, 0.25f },
				{ 0.26f, -0.15f } };
		// Both variants run right to left; the trouser legs meet at the crotch, (0, -0.3).
		float[][] legs = skirt
				? new float[][] { { 0.45f, -0.55f }, { 0.18f, -0.55f }, { 0.18f, -1f }, { 0.05f, -1f },
						{ 0.05f, -0.55f }, { -0.05f, -0.55f }, { -0.05f, -1f }, { -0.18f, -1f }, { -0.18f, -0.55f },
						{ -0.45f, -0.55f } }
				: new float[][] { { 0.26f, -1f }, { 0.04f, -1f }, { 0f, -0.3f }, { -0.04f, -1f }, { -0.26f, -1f } };
		float[][] leftSide = { { -0.26f, -0.15f }, { -0.28f, 0.25f }, { -0.28f, -0.1f }, { -0.42f, -0.1f },
				{ -0.42f, 0.45f } };
		// the head's arc runs counter-clockwise from the right of the neck to its left: walk it
		// backwards to go round the body clockwise
		float[][] headClockwise = new float[head.length][];
		for (int i = 0; i < head.length; i++) {
			headClockwise[i] = head[head.length - 1 - i];
		}
		// Over the head from the neck's left, then right side, legs and left side; the closing
		// edge runs from the left shoulder back to the neck.
		return concat(headClockwise, rightSide, legs, leftSide);
	}
}
