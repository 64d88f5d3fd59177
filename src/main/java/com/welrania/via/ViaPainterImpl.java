/*
 * Paints a map view one frame at a time with Processing, redrawing only on demand: the constructor
 * and setup call noLoop, requestRedraw starts the loop, and draw stops it again unless something
 * asked for another frame. Each draw reloads the tools if the registry reported a change and calls
 * their before hooks. It then paints active layers, animations and active query results in world
 * coordinates, and overlays, the active query overlay and fixed overlays in screen pixels,
 * followed by the tools' after hooks. A base-to-target CRS pair can be set to derive a target
 * transformation of similar scale; whatever is set at frame end is passed to the view. Canvas
 * input goes to replaceable mouse delegates, and menu shortcuts go to the menu bar.
 */
package com.welrania.via;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.animations.AnimationsLayer;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.layers.Layer;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.tools.ViaTool;

import java.awt.Canvas;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.ConcurrentModificationException;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;

import processing.awt.PGraphicsJava2D;
import processing.awt.PSurfaceAWT;
import processing.core.PApplet;

public class ViaPainterImpl extends ViaPainter implements RegistryListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Boolean.getBoolean reads the system property; in headless mode the Toolkit shortcut query
	 * would throw HeadlessException, so Ctrl is used instead.
	 */
	private static final int MENU_MASK = Boolean.getBoolean("java.awt.headless")
			? InputEvent.CTRL_DOWN_MASK
			: Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

	private static final Logger log = LogManager.getLogger(ViaPainterImpl.class);
	
	private final ViaDrawer drawer;
	/**
	 * The 800x600 rectangle only serves until the first draw; all four transformations start as
	 * this one object.
	 */
	private Transformation screenTransformation = new Transformation(0, 0, 1, 0, new Rectangle2D.Double(0, 0, 800, 600));
	/**
	 * Base is the world transformation rebuilt from the view each frame; target is its counterpart
	 * in the target CRS or null; current is whichever was applied last and backs getZoomLevel and
	 * getVisibleRect.
	 */
	private Transformation baseTransformation = screenTransformation;
	private Transformation targetTransformation = screenTransformation;
	private Transformation currentTransformation = screenTransformation;
	private final ViaModelImpl model;
	private final ViaViewImpl view;
	/**
	 * Starting at -1 makes the first display error always pass the five-second throttle in draw.
	 */
	private long lastDisplayErrorShownAtMillis = -1;
	private PSurfaceAWT.SmoothCanvas canvas = null;
	private JMenuBar menuBar = null;
	/**
	 * Cleared at the start of draw; anything that sets it during the frame keeps the loop running
	 * for another frame.
	 */
	private boolean needsRedraw = true;
	/**
	 * Starts true so the first draw loads the tools, because tools is null until then.
	 */
	private boolean toolsChanged = true;
	private Collection<? extends ViaTool> tools = null; // list of ViaTool
	private Overlay activeQueryOverlay = null;

	/**
	 * While a delegate is null, its canvas events are dropped.
	 */
	private MouseListener mouseListenerDelegate = null;
	private MouseMotionListener mouseMotionListenerDelegate = null;
	private MouseWheelListener mouseWheelListenerDelegate = null;

	private Preferences.KnownCrs baseCrs = null;
	private Preferences.KnownCrs targetCrs = null;
	private CoordinateTransformation targetCoordinateTransformation = null;
	/**
	 * Reprojects from the target CRS back to the base CRS; it is null whenever no target CRS is in
	 * effect.
	 */
	private CoordinateTransformation target2modelCoordinateTransformation = null;

	/**
	 * Registers for registry changes to ViaTool entries so that draw knows to query the tools
	 * again.
	 */
	public ViaPainterImpl(final ViaDrawer drawer, final ViaModelImpl model, final Preferences prefs) {
		super(prefs);
		noLoop();
		this.drawer = drawer;
		this.model = model;
		view = model.getView();
		setSize(view.getWidth(), view.getHeight());
		
		this.model.registry().addRegistryListener(this, new Class[]{ViaTool.class});
	}


	/**
	 * Creates the surface and assigns the Graphics2D from checkImage, so drawing can run without a
	 * displayed canvas.
	 */
	public void initForTest() {
		initSurface();
		PGraphicsJava2D p2d = (PGraphicsJava2D) g;
		p2d.g2 = p2d.checkImage();
	}

	public void setMenuBar(final JMenuBar menuBar) {
		this.menuBar = menuBar;
	}

	public void requestRedraw() {
		needsRedraw = true;
		// Starting the loop lets Processing call draw, and draw stops the loop again once
		// needsRedraw stays false.
		if (!looping) {
			loop();
		}
	}

	/**
	 * Builds the canvas on first call and reuses it after that; it is detached from Processing's
	 * own frame so the caller can embed it.
	 */
	public Canvas getCanvas() {
		if (canvas == null) {
			initSurface();
			sketchPath();
			final PSurfaceAWT awtSurface = (PSurfaceAWT) getSurface();
			awtSurface.setResizable(true);
			canvas = (PSurfaceAWT.SmoothCanvas) awtSurface.getNative();
			canvas.getFrame().remove(canvas);
			canvas.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(final KeyEvent e) {
					// All bits of the menu mask must be held, and only then is the key passed to
					// the menu bar to trigger its accelerators.
					if ((e.getModifiersEx() & MENU_MASK) == MENU_MASK) {
						if (menuBar != null) {
							menuBar.dispatchEvent(e);
						}
					}
				}

				@Override
				public void keyTyped(final KeyEvent e) {
					if (e.getKeyChar() == '-')
						view.zoomOut();
					if (e.getKeyChar() == '+')
						view.zoomIn();
					// A redraw is requested for every typed key, not only for '+' and '-'.
					requestRedraw();
				}
			});
			canvas.addMouseListener(new MouseListener() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					if (mouseListenerDelegate != null) {
						mouseListenerDelegate.mouseClicked(e);
					}
				}
				@Override
				public void mousePressed(final MouseEvent e) {
					if (mouseListenerDelegate != null) {
						mouseListenerDelegate.mousePressed(e);
					}
				}
				@Override
				public void mouseReleased(final MouseEvent e) {
					if (mouseListenerDelegate != null) {
						mouseListenerDelegate.mouseReleased(e);
					}
				}
				@Override
				public void mouseEntered(final MouseEvent e) {
					if (mouseListenerDelegate != null) {
						mouseListenerDelegate.mouseEntered(e);
					}
				}
				@Override
				public void mouseExited(final MouseEvent e) {
					if (mouseListenerDelegate != null) {
						mouseListenerDelegate.mouseExited(e);
					}
				}
			});
			canvas.addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseMoved(final MouseEvent e) {
					if (mouseMotionListenerDelegate != null) {
						mouseMotionListenerDelegate.mouseMoved(e);
					}
				}
				@Override
				public void mouseDragged(final MouseEvent e) {
					if (mouseMotionListenerDelegate != null) {
						mouseMotionListenerDelegate.mouseDragged(e);
					}
				}
			});
			canvas.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(final MouseWheelEvent e) {
					if (mouseWheelListenerDelegate != null) {
						mouseWheelListenerDelegate.mouseWheelMoved(e);
					}
				}
			});
		}
		return canvas;
	}

	/**
	 * Needs the surface created by initSurface, which getCanvas or initForTest provide.
	 */
	public void startAnimationThread() {
		final PSurfaceAWT awtSurface = (PSurfaceAWT) getSurface();
		awtSurface.startThread();
	}

	@Override
	public void setup() {
		size(view.getWidth(), view.getHeight(), "processing.awt.PGraphicsJava2D");
		noLoop();
	}

	/**
	 * Surface errors are swallowed; the flag is set but loop is not started, so the new size shows
	 * on the next frame that something triggers.
	 */
	public void resize(final int width, final int height) {
		try {
			getSurface().setSize(width, height);
		} catch (Exception e) {
			// ignore
		}
		needsRedraw = true;
	}

	public void draw() {
		draw(drawer);
	}

	/**
	 * Snapshots pan, zoom, angle and visible rectangle from the view into a new base
	 * transformation.
	 */
	Transformation calcAndSetBaseTransformation() {
		baseTransformation = new Transformation(
				view.getDeltaX(), view.getDeltaY(), view.getZoomLevel(), view.getAngle(),
				view.getVisibleRect());
		return baseTransformation;
	}

	/**
	 * Layers, tools and overlays draw through the drawer field; the parameter only supplies the
	 * graphics and the frame that owns the error dialog.
	 */
	public void draw(final ViaDrawer drawer) {
		super.setIsRecording(false);
		super.setAllowCaching(true);
		super.getMetadata().clear();
		needsRedraw = false;
		// Target CRS state is cleared each frame, so the target transformation passed to the view
		// at the end is whatever was set during this frame.
		setCoordinateTransformation(null, null);
		final boolean isManualControl = view.isManualControl();
		screenTransformation = new Transformation(view.getWidth() / 2f, view.getHeight() / 2f, 1, 0, new Rectangle2D.Double(0, 0, view.getWidth(), view.getHeight()));
		PApplet g = drawer.getPGraphics();
		// Without graphics, the time is not advanced and the loop state is left unchanged.
		if (g == null)
			return;

		g.resetMatrix();
		g.rectMode(PApplet.CENTER);
		g.ellipseMode(PApplet.CENTER);
		g.imageMode(PApplet.CENTER);
		g.textAlign(PApplet.LEFT, PApplet.BASELINE);
		g.textMode(PApplet.MODEL);

		if (toolsChanged) {
			tools = model.registry().findAll(ViaTool.class);
		}

		final float currentTime = model.timeModel().getCurrentTime();
		try {
			view.prepareFrame();

			currentTransformation = calcAndSetBaseTransformation();
			for (ViaTool tool : tools) {
				tool.beforeDisplay(this.drawer);
			}

			// draw all active layers
			applyBaseCrs();
			try {
				for (final Layer layer : model.getLayers()) {
					if (layer.isActive()) {
						applyBaseCrs();
						layer.display(this.drawer, currentTime);
					}
				}
				applyBaseCrs();
				final AnimationsLayer animations = model.getAnimations();
				if (animations != null) {
					animations.display(this.drawer, currentTime);
				}

				for (QueryResult query : model.queryResults().getActiveQueryResults()) {
					applyBaseCrs();
					query.display(this.drawer, currentTime);
				}

			} catch (ConcurrentModificationException e) {
				e.printStackTrace();
				needsRedraw = true;
			}

			// Overlays draw in pixel coordinates with an identity matrix.
			applyScreenCrs();

			for (final Overlay overlay : model.getOverlays()) {
				if (overlay.isActive()) {
					overlay.display(this.drawer);
				}
			}

			if (activeQueryOverlay != null) {
				activeQueryOverlay.display(this.drawer);
			}

			for (final Overlay overlay : model.getFixedOverlays()) {
				if (overlay.isActive()) {
					overlay.display(this.drawer);
				}
			}

			for (ViaTool tool : tools) {
				tool.afterDisplay(this.drawer);
			}
			view.finishFrame();
		} catch (final Exception e) {
			needsRedraw = true;
			final long currentMillis = System.currentTimeMillis();
			if (currentMillis - lastDisplayErrorShownAtMillis > 5000) {
				log.error("exception during display: ", e);
				JOptionPane.showMessageDialog(drawer.getPainter().frame, "There was an error during displaying all layers.\r\n" + e.getMessage(), "Error during Display", JOptionPane.ERROR_MESSAGE);
				lastDisplayErrorShownAtMillis = System.currentTimeMillis();
			}
			// Pops matrices until Processing throws on an empty stack, removing pushes left behind
			// by the display that failed.
			try {
				while (true) {
					popMatrix();
				}
			} catch (Exception ignored) {
			}
		}
		if (isManualControl) {
			view.manualRedrawDone();
			// In manual control the view decides whether another frame is needed.
			if (view.doManualRedraw()) {
				needsRedraw = true;
			}
		}
		// Time advances once per frame, even after a failed frame.
		model.timeModel().incrementTime();
		if (needsRedraw == false) {
			noLoop();
		}
		view.setTargetTransformation(targetTransformation, target2modelCoordinateTransformation);
	}

	@Override
	public void registryChanged(final RegistryChangeEvent event) {
		toolsChanged = true;
	}

	@Override
	public float getZoomLevel() {
		return currentTransformation.zoom;
	}

	@Override
	public Rectangle2D getVisibleRect() {
		return currentTransformation.visibleRect;
	}

	/**
	 * Only queries that are also overlays get drawn; any other query clears the active overlay.
	 */
	public void setActiveQuery(final QueryMouseListener query) {
		if (query instanceof Overlay) {
			activeQueryOverlay = (Overlay)query;
		} else {
			activeQueryOverlay = null;
		}
	}

	public void setMouseDelegates(
			final MouseListener mouseListener,
			final MouseMotionListener mouseMotionListener,
			final MouseWheelListener mouseWheelListener) {
		this.mouseListenerDelegate = mouseListener;
		this.mouseMotionListenerDelegate = mouseMotionListener;
		this.mouseWheelListenerDelegate = mouseWheelListener;
	}

	@Override
	public Preferences.KnownCrs getBaseCrs() {
		return baseCrs;
	}

	@Override
	public Preferences.KnownCrs getTargetCrs() {
		return targetCrs;
	}

	@Override
	public Transformation getBaseTransformation() {
		return baseTransformation;
	}

	@Override
	public Transformation getTargetTransformation() {
		return targetTransformation;
	}

	@Override
	public CoordinateTransformation getTargetCoordinateTransformation() {
		return targetCoordinateTransformation;
	}

	public CoordinateTransformation getTargetToModelCoordinateTransformation() {
		return target2modelCoordinateTransformation;
	}

	/**
	 * Setting both CRSs derives a target transformation; if either is null, all target state,
	 * including targetCrs, is cleared so applyTargetCrs falls back to base.
	 */
	public void setCoordinateTransformation(final Preferences.KnownCrs baseCrs, final Preferences.KnownCrs targetCrs) {
		this.baseCrs = baseCrs;
		this.targetCrs = targetCrs;
		if (this.baseCrs == null || this.targetCrs == null) {
			targetCoordinateTransformation = null;
			target2modelCoordinateTransformation = null;
			targetTransformation = null;
			this.targetCrs = null;
		} else {
			final CoordinateTransformation baseToTarget = CoordinateTransformationFactory.getTransformation(
					baseCrs.getDescription(),
					targetCrs.getDescription());
			targetCoordinateTransformation = baseToTarget;
			final CoordinateTransformation targetToBase = CoordinateTransformationFactory.getTransformation(
					targetCrs.getDescription(),
					baseCrs.getDescription());
			target2modelCoordinateTransformation = targetToBase;
			// The scale is found by reprojecting two points a tenth of the canvas width either
			// side of the base center; for example, width 800 and base zoom 2 give points 40 units
			// either side, an old width of 80, and if they land 160 apart, the view zoom is
			// halved.
			try {
				final double baseZ = baseTransformation.zoom;
				final double centerX = baseTransformation.deltaX;
				final double centerY = baseTransformation.deltaY;
				final double widthTenth = width / 10.;
				final Coordinate coord = new Coordinate();
				baseToTarget.reproject(centerX - widthTenth / baseZ, centerY, coord);
				final double x1 = coord.x;
				baseToTarget.reproject(centerX + widthTenth / baseZ, centerY, coord);
				final double x2 = coord.x;
				baseToTarget.reproject(centerX, centerY, coord);
				// coordCenter is the same object as coord, and here it holds the reprojected
				// center because this is the last reproject call.
				final Coordinate coordCenter = coord;

				final double oldWidth = 2 * widthTenth / baseZ;
				final double newWidth = Math.abs(x2 - x1);
				final double zoomFactor = oldWidth / newWidth;
				// use zoom level in view as base!
				final double zoom = view.getZoomLevel() * zoomFactor;

				final Rectangle2D.Double visRect = calcVisibleRect(coordCenter.x, coordCenter.y, zoom, baseTransformation.angle, width, height);
				final Transformation t = new Transformation((float)coordCenter.x, (float)coordCenter.y, (float)zoom, baseTransformation.angle, visRect);
				targetTransformation = t;
			} catch (Exception e) {
				targetCoordinateTransformation = null;
				target2modelCoordinateTransformation = null;
				targetTransformation = null;
				this.targetCrs = null;
			}
		}
	}

	/**
	 * Maps the four screen corners to world coordinates and returns their axis-aligned bounds,
	 * which are wider than the screen when the view is rotated; at angle 0, zoom 2, 800x600 and
	 * center (100,50), the result is x -100 to 300 and y -100 to 200.
	 */
	private Rectangle2D.Double calcVisibleRect(final double deltaX, final double deltaY,
			final double zoom, final double angle, final double width, final double height) {
		final double sin = Math.sin(angle);
		final double cos = Math.cos(angle);

		final double hWidth = width / 2;
		final double hHeigth = height / 2;

		// (x1, y1)    (x4, y4)
		// (x2, y2)    (x3, y3)

		final double x1 = transformX(0d, 0d, deltaX, deltaY, zoom, sin, cos, hWidth, hHeigth);
		final double y1 = transformY(0d, 0d, deltaX, deltaY, zoom, sin, cos, hWidth, hHeigth);
		final double x2 = transformX(0d, height, deltaX, deltaY, zoom, sin, cos, hWidth, hHeigth);
		final double y2 = transformY(0d, height, deltaX, deltaY, zoom, sin, cos, hWidth, hHeigth);
		final double x3 = transformX(width, height, deltaX, deltaY, zoom, sin, cos, hWidth, hHeigth);
		final double y3 = transformY(width, height, deltaX, deltaY, zoom, sin, cos, hWidth, hHeigth);
		final double x4 = transformX(width, 0d, deltaX, deltaY, zoom, sin, cos, hWidth, hHeigth);
		final double y4 = transformY(width, 0d, deltaX, deltaY, zoom, sin, cos, hWidth, hHeigth);

		final double minX = Math.min(Math.min(x1, x2), Math.min(x4, x3));
		final double maxX = Math.max(Math.max(x1, x2), Math.max(x4, x3));

		final double minY = Math.min(Math.min(y1, y2), Math.min(y4, y3));
		final double maxY = Math.max(Math.max(y1, y2), Math.max(y4, y3));

		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}

	private double transformX(final double x, final double y,
			final double deltaX, final double deltaY, final double zoom,
			final double sin, final double cos,
			final double hWidth, final double hHeigth) {
		// Shifts the screen point so the screen middle is the origin, divides by zoom, then
		// rotates by the angle and adds the center x.
		final double xi = (x - hWidth) / zoom;
		final double yi = (y - hHeigth) / zoom;
		
		final double x1 = (cos * xi - sin * yi);
		return deltaX + x1;
	}

	private double transformY(final double x, final double y,
			final double deltaX, final double deltaY, final double zoom,
			final double sin, final double cos,
			final double hWidth, final double hHeigth) {
		final double xi = (x - hWidth) / zoom;
		// Y is negated before rotating, matching the flipped y axis that applyTransformation uses
		// for world coordinates.
		final double yi = -(y - hHeigth) / zoom;
		
		final double y1 = (sin * xi + cos * yi);
		return deltaY + y1;
	}

	public void applyScreenCrs() {
		resetMatrix();
	}

	@Override
	public void applyBaseCrs() {
		currentTransformation = baseTransformation;
		applyTransformation();
	}

	/**
	 * With no target transformation, target-CRS drawing falls back to the base transformation.
	 */
	@Override
	public void applyTargetCrs() {
		if (targetTransformation == null) {
			currentTransformation = baseTransformation;
		} else {
			currentTransformation = targetTransformation;
		}
		applyTransformation();
	}

	/**
	 * Processing applies these steps to points in reverse order: subtract the center, rotate by
	 * minus the angle, scale with y flipped, then move to the screen middle, so the point (deltaX,
	 * deltaY) appears at the screen center.
	 */
	private void applyTransformation() {
		final float centerX = (float)view.getWidth() / 2f;
		final float centerY = (float)view.getHeight() / 2f;
		final float z = currentTransformation.zoom;
		resetMatrix();
		translate(centerX, centerY);
		scale(z, -z); // must flip y axis
		rotate(-currentTransformation.angle); // must negate rotation
		translate(-currentTransformation.deltaX, -currentTransformation.deltaY);
	}
}
