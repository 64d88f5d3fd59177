/*
 * Draws the shapes of a shape-file dataset as a map layer, styling each shape from a cached array
 * of per-shape visual data. On every display call the shapes' modification count is compared with
 * the last one seen. On a change, the attributes, the spatial extent, the convex hull and the time
 * extent are recomputed, and a background thread rebuilds the visual data. Otherwise the cached
 * data goes to a painter chosen by shape type, optionally wrapped in a time filter, which is run
 * over the shapes in the visible rectangle. Legend entries, styles and configuration are built or
 * stored from the same display settings, and loading a style or configuration triggers a rebuild.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.swing.IconCreator;
import com.welrania.utils.symbols.Symbols;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.data.symbols.painters.SymbolPainterImpl;
import com.welrania.via.data.symbols.painters.SymbolPainterOptions;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.data.ShapeFileDataset;
import com.welrania.via.extensions.shapeFile.data.Shapes;
import com.welrania.via.extensions.shapeFile.layer.attributes.DiscreteShapeAttributeImpl;
import com.welrania.via.extensions.shapeFile.layer.attributes.IndirectAttributeFactory;
import com.welrania.via.extensions.shapeFile.layer.attributes.NumericShapeAttributeImpl;
import com.welrania.via.extensions.shapeFile.layer.attributes.ShapeAttribute;
import com.welrania.via.extensions.shapeFile.layer.attributes.ShapesAttributesManager;
import com.welrania.via.extensions.shapeFile.layer.shapePainter.AbstractShapePainter;
import com.welrania.via.extensions.shapeFile.layer.shapePainter.AreaLabelPainter;
import com.welrania.via.extensions.shapeFile.layer.shapePainter.AreaShapePainter;
import com.welrania.via.extensions.shapeFile.layer.shapePainter.LineShapePainter;
import com.welrania.via.extensions.shapeFile.layer.shapePainter.PointShapePainter;
import com.welrania.via.extensions.shapeFile.layer.shapePainter.TimeFilter;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendEntryCreator;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;

import processing.core.PApplet;
import processing.core.PFont;

public class ShapeFileLayer extends AbstractLayer implements StylesLayer {
	/**
	 * Passed to the superclass as this layer's type name; the layer's own name comes from the
	 * shapes.
	 */
	public static final String LAYER_TYPE_NAME = "Shape File";

	ShapeFileDataset shapesDataSet;

	/**
	 * Starts as the dataset's shapes but can be replaced through setShapes, which reloads the
	 * attributes at once.
	 */
	Shapes shapes;

	/**
	 * Stays null until calcExtent finishes a pass over the shapes without a
	 * ConcurrentModificationException.
	 */
	private Extent extent = null;

	/**
	 * NaN until calcTimeExtent finds a finite time; getMinTime and getMaxTime fall back to the
	 * superclass while these stay non-finite.
	 */
	private float minTimeExtent = Float.NaN;
	private float maxTimeExtent = Float.NaN;

	private final SettingsPanel settingsPanel;
	final SetupTimeAction timeAction;

	/**
	 * attributes cache may be not updated if
	 * Shapes.getModificationCount() is not changed
	 */
	private long shapesModCount = -1;

	ShapeDisplaySettingsData displaySettingsData;

	final BuiltinAttributesFactory builtinFactory = new BuiltinAttributesFactory();
	/**
	 * Receives this layer so the attributes it creates can read this layer's shapes.
	 */
	private final IndirectAttributeFactory indirectAttributeFactory = new IndirectAttributeFactory(this);
	/**
	 * Null until setIdAttribute is called.
	 */
	private ShapeAttribute idAttribute = null;

	/**
	 * The id attribute is passed as a supplier, so a later setIdAttribute call takes effect
	 * without rebuilding the manager.
	 */
	private final AttributesManager<ShapeAttribute> attributes =
		new ShapesAttributesManager(
			indirectAttributeFactory,
			() -> this.idAttribute
		);

	/**
	 * Keyed by factory key; the constructor adds registry factories last, so one with the same key
	 * as the builtin or indirect factory replaces it.
	 */
	private final Map<String, AttributeFactory> attributeFactories = new ConcurrentHashMap<>();

	/**
	 * Indexed by Shape.getIndex(); null until the first background rebuild succeeds, then replaced
	 * as a whole array by each later rebuild.
	 */
	private ShapeVisualData[] visualData;

	/**
	 * Field initializers run before this body, so the attribute manager and builtin factory
	 * already exist when setShapes loads the attributes. The settings panel is created only after
	 * that load.
	 */
	public ShapeFileLayer(ViaModel model, ShapeFileDataset shapesDataSet) {
		super(model, LAYER_TYPE_NAME, shapesDataSet.getShapes().getName());
		this.displaySettingsData = new ShapeDisplaySettingsData(this);
		this.shapesDataSet = shapesDataSet;
		setShapes(this.shapesDataSet.getShapes());
		this.settingsPanel = new SettingsPanel(this);
		this.timeAction = new SetupTimeAction(model);
		this.attributeFactories.put(builtinFactory.getKey(), builtinFactory);
		this.attributeFactories.put(indirectAttributeFactory.getKey(), indirectAttributeFactory);
		for (final AttributeFactory factory : this.model.registry().findAll(AttributeFactory.class)) {
			this.attributeFactories.put(factory.getKey(), factory);
		}
	}

	public Shapes getShapes() {
		return this.shapes;
	}

	public void setShapes(Shapes shapes) {
		this.shapes = shapes;
		loadShapeAttributes();
	}

	/**
	 *  Recreates the attributes from the attribute names and types of the shapes
	 */
	private void loadShapeAttributes() {
		// Attribute names and types are parallel arrays; entry i of each describes the same
		// column.
		final String[] attributeNames = shapes.getAttributeNames();
		final Class<?>[] attributeTypes = shapes.getAttributeTypes();
		final int attributesCount = attributeNames.length;
		// Remove all previously loaded attributes
		final List<ShapeAttribute> oldAttributes = new ArrayList<>(attributes.getAttributes());
		for (final ShapeAttribute attr : oldAttributes) {
			if (!attr.isRemovable()) {
				attributes.removeAttribute(attr);
			}
		}

		for (int i = 0; i < attributesCount; i++) {
			final String name = attributeNames[i];
			final Class<?> type = attributeTypes[i];
			final Attribute attribute;
			// Columns whose type DoubleUtils accepts as double-compatible become numeric
			// attributes; every other type becomes a discrete attribute. Each uses the column name
			// as both attribute name and source.
			if (DoubleUtils.isDoubleCompatibleClass(type)) {
				attribute = new NumericShapeAttributeImpl(this.builtinFactory, name, this, name);
			} else {
				attribute = new DiscreteShapeAttributeImpl(this.builtinFactory, name, this, name);
			}
			attributes.addAttribute(attribute);
		}
	}

	ShapeDisplaySettingsData getDisplaySettingsData() {
		return this.displaySettingsData;
	}

	public Action[] getLayerActions() {
		return new Action[]{timeAction};
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		// Returns before the modification check, so changes to the shapes are picked up only at a
		// time the time action shows.
		if (!timeAction.isVisible(time)) {
			return;
		}

		boolean rebuildDisplayCache = false;

		// When the count changed, the full recompute runs on this call. calcExtent stores the new
		// count only if its pass over the shapes succeeds.
		if (shapes.getModificationCount()!=shapesModCount) {
			loadShapeAttributes();
			calcExtent();
			calcTimeExtent();
			model.recalcExtent();
			rebuildDisplayCache = true;
		}

		// A rebuild call draws nothing itself; drawing resumes on the redraw the background thread
		// requests when it ends.
		if (rebuildDisplayCache) {
			rebuildDisplayCache(drawer, time);
			return;
		}

		// Null until the first rebuild thread has published its array.
		if (visualData == null) {
			return;
		}

		PApplet p = drawer.getPGraphics();
		p.noFill();
		p.noStroke();

		final Rectangle2D r = drawer.getPainter().getVisibleRect();

		final CoordinateTransformation ct;
		// With either CRS missing, painters get a null transformation and the target CRS is not
		// applied.
		if (drawer.getPainter().getBaseCrs() == null || drawer.getPainter().getTargetCrs() == null) {
			ct = null;
		} else {
			ct = CoordinateTransformationFactory.getTransformation(
				drawer.getPainter().getBaseCrs().getDescription(),
				drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
		}
		//<Fontsize> set and scale label size
		PFont font;
		// With no font name in the label settings, the font name from the painter's preferences is
		// used at the same size.
		if (displaySettingsData.labelFontGroup.fontName != null) {
			font = drawer.getPainter().createFont(displaySettingsData.labelFontGroup.fontName, displaySettingsData.labelFontGroup.fontSize);
		} else {
			font = drawer.getPainter().createFont(drawer.getPainter().getPreferences().getFontname(), displaySettingsData.labelFontGroup.fontSize);
		}
		p.textFont(font);
		p.textAlign(PApplet.CENTER);
		// Dividing by the zoom level keeps labels at a steady screen size: fontSize 12 at zoom 2
		// gives 6 drawing units. Math.abs makes a negative size positive.
		p.textSize(Math.abs(displaySettingsData.labelFontGroup.fontSize) / drawer.getPainter().getZoomLevel());
		//</Fontsize>
		final float scale = displaySettingsData.scale;

		AbstractShapePainter shapePainter = null;
		AbstractShapePainter labelPainter = null;

		//<Shapepainter> type and scale
		if (shapes.getType() == Shape.ShapeType.POLYGON || shapes.getType() == Shape.ShapeType.MULTI_POLYGON) {
				shapePainter = new AreaShapePainter(drawer, ct, visualData, shapes, scale);
			if (displaySettingsData.showLabel) {
				labelPainter = new AreaLabelPainter(drawer, ct, visualData, shapes, scale);
			}
		} else if (shapes.getType() == Shape.ShapeType.MULTI_LINESTRING) {
				shapePainter = new LineShapePainter(drawer, ct, visualData, scale);
		} else if (shapes.getType() == Shape.ShapeType.POINT || shapes.getType() == Shape.ShapeType.MULTI_POINT) {
				shapePainter = new PointShapePainter(drawer, ct, visualData, scale);
		}
		// Either time bound wraps both painters in a TimeFilter, which receives the current time
		// and the time settings.
		if ((displaySettingsData.timeGroup.useStartTime) || (displaySettingsData.timeGroup.useEndTime)) {
			if (shapePainter != null) {
				shapePainter = new TimeFilter(time, displaySettingsData.timeGroup, shapePainter);
			} if (labelPainter != null) {
				labelPainter = new TimeFilter(time, displaySettingsData.timeGroup, labelPainter);
			}
		}
		//</Shapepainter>
		try {
			// The shape pass runs before the label pass, so labels are painted over the areas. An
			// exception during the shape pass also skips the label pass.
			if (shapePainter != null) {
				shapes.forAllShapesInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), shapePainter);
			} if (labelPainter != null) {
				shapes.forAllShapesInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), labelPainter);
			}
		} catch (ArrayIndexOutOfBoundsException e2) {
			// painting of the remaining shapes is skipped
		}
		// Restores the left alignment after the CENTER alignment set for labels.
		p.textAlign(PApplet.LEFT);
	}

	/**
	 * Rebuild without a drawer or time. The thread it starts may still be running when the time
	 * extent below is recomputed.
	 */
	void rebuildDisplayCache() {
		rebuildDisplayCache(null, Float.NaN);
		//If filtered by time recalculate the extent as well as the time extent
		if ((displaySettingsData.timeGroup.useStartTime) || (displaySettingsData.timeGroup.useEndTime)) {
			calcTimeExtent();
			model.recalcExtent();
		}
	}

	/**
	 * Each call starts a new thread. The array is filled into a local and published with one
	 * assignment, so display never draws a half-filled cache. updateLegend runs right away on the
	 * calling thread and does not wait for the thread.
	 */
	private void rebuildDisplayCache(ViaDrawer drawer, float time) {
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (settingsPanel != null) {
					// Busyness is raised here and lowered in the finally block, so the counter
					// stays balanced when the rebuild fails.
					getGuiDelegate().incBusyness();
				}

				try {
					double maxPointSize = Double.NEGATIVE_INFINITY;
					double maxLineWidth = Double.NEGATIVE_INFINITY;
					// Each shape's index must lie within 0 to size-1 for the slot assignment
					// below.
					final ShapeVisualData[] visualData = new ShapeVisualData[shapes.getAllShapes().size()];

					final ShapeCacheVisitorImpl visitor = new ShapeCacheVisitorImpl(drawer, ShapeFileLayer.this, time);
					for (final Shape shape : shapes.getAllShapes()) {
						final ShapeVisualData data = visitor.visit(shape);

						maxPointSize = Math.max(maxPointSize, data.pointSize);
						maxLineWidth = Math.max(maxLineWidth, data.lineSize);

						visualData[shape.getIndex()] = data;
					}

					// If size is taken relative we have to normalize the size of all points according to the max value
					if (displaySettingsData.pointSizeGroup.type == SelectorGroup.PropertyType.ATTRIBUTE) {
						for (final ShapeVisualData data : visualData) {
							data.pointSize = (float) (data.pointSize / maxPointSize);
						}
					}
					if (displaySettingsData.lineWidthGroup.type == SelectorGroup.PropertyType.ATTRIBUTE) {
						for (final ShapeVisualData data : visualData) {
							data.lineSize = (float) (data.lineSize / maxLineWidth);
						}
					}

					// A failure above returns before this line, so the previous cache stays in
					// use. The finally block still requests a redraw.
					ShapeFileLayer.this.visualData = visualData;
				} catch (ClassCastException e) {
					// the cache is left unchanged
					return;
				} catch (ConcurrentModificationException e) {
					// the shapes changed meanwhile, the cache is left unchanged
					return;
				} finally {
					if (settingsPanel != null) {
						getGuiDelegate().decBusyness();
					}
					requestRedraw();
				}
			}
		}, "ShapeFileLayer.rebuildDisplayCache: " + getName());
		t.start();
		updateLegend();
	}

	private void requestRedraw() {
		model.requestRedraw();
	}

	public AttributesManager<ShapeAttribute> attributes() {
		return attributes;
	}

	public Map<String, AttributeFactory> getAttributeFactories() {
		return this.attributeFactories;
	}

	/**
	 * Empty shapes leave the bounds at the infinities, giving an extent with min above max.
	 */
	private void calcExtent() {
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;

		final long modCount;
			// Read before the pass, so a change made during the pass leaves an older count stored,
			// and the next display call recomputes.
			modCount = shapes.getModificationCount();
			try {
				// The hull is built inside the try, so a concurrent change during the hull build
				// is also caught here.
				createConvexHull();
				for(Shape s:shapes.getAllShapes()) {
					minX = Math.min(minX, s.getExtent().minX);
					maxX = Math.max(maxX, s.getExtent().maxX);
					minY = Math.min(minY, s.getExtent().minY);
					maxY = Math.max(maxY, s.getExtent().maxY);
				}
			} catch (ConcurrentModificationException e) {
				//in this case we can't do anything reasonable,
				//but also no damage is done.
				//we just quietly quit this method to
				//prepare for the next possible detection
				//of the shape changed event.
				return;
			}

		// Stored only after a complete pass; after a ConcurrentModificationException the old count
		// stays, and the next display call retries.
		shapesModCount = modCount;
		extent = new Extent(minX, minY, maxX, maxY);
	}

	/**
	 * The start bound is the smallest finite start time. The end bound is the largest of the start
	 * times, start plus duration, or end times. Duration takes precedence over the end-time
	 * attribute when both are set.
	 */
	private void calcTimeExtent() {
		float startTime = Float.NaN;
		float endTime = Float.NaN;

		if (displaySettingsData.timeGroup.useStartTime) {

			//Check for parsable Start time
			for (final Shape s : shapes.getAllShapes()) {
				final float time = ShapeUtils.extractTime(s, displaySettingsData.timeGroup.startTimeAttribute, Float.NaN);
				if (Float.isFinite(time)) {
					if (Float.isNaN(startTime) || time < startTime) {
						startTime = time;
					}
					if (Float.isNaN(endTime) || time > endTime) {
						endTime = time;
					}
				}
			}
		}

		if (displaySettingsData.timeGroup.useDuration) {
			//Check for parsable duration and recalculate
			for (final Shape s : shapes.getAllShapes()) {
				// The duration branch reads the start-time attribute even when useStartTime is
				// off; only shapes with both values finite count.
				final float time = ShapeUtils.extractTime(s, displaySettingsData.timeGroup.startTimeAttribute, Float.NaN);
				final float dur = ShapeUtils.extractTime(s, displaySettingsData.timeGroup.durationAttribute, Float.NaN);
				if (Float.isFinite(time) && Float.isFinite(dur)) {
					if (Float.isNaN(endTime) || time+dur > endTime) {
						endTime = time + dur;
					}
				}
			}
		} else if (displaySettingsData.timeGroup.useEndTime) {
			//Check for parsable End time
			for (final Shape s : shapes.getAllShapes()) {
				final float time = ShapeUtils.extractTime(s, displaySettingsData.timeGroup.endTimeAttribute, Float.NaN);
				if (Float.isFinite(time)) {
					if (Float.isNaN(endTime) || time > endTime) {
						endTime = time;
					}
				}
			}
		}

		// Start is moved back 60 only when it is above 60, so 30 stays 30 and 100 becomes 40. A
		// finite end always gains 60.
		if (Float.isFinite(startTime) && (startTime > 60f)) {
			startTime = startTime - 60f;
		}
		if (Float.isFinite(endTime)) {
			endTime = endTime + 60f;
		}

		minTimeExtent = startTime;
		maxTimeExtent = endTime;

	}

	/**
	 * Stores the hull of every coordinate of every shape in convexHullPoints.
	 */
	protected void createConvexHull() {
		final ConvexHull convexHull = new ConvexHull();
		if (shapes != null && !shapes.getAllShapes().isEmpty()) {
			for (final Shape s : shapes.getAllShapes()) {
				for (final Shape.Coordinates coordinates : s.getCoordinates()) {
					final float[] xys = coordinates.getCoordinates();
					final int n = xys.length;
					// Coordinates are flat x,y pairs, so each array must have even length.
					for (int i = 0; i < n; i += 2) {
						convexHull.addPoint(xys[i], xys[i + 1]);
					}
				}
			}
		}

		final ConvexHull.PointIterator pti = convexHull.getHull();
		// The array is sized from pointsCount and filled in iteration order; next() advances
		// before x() and y() are read.
		convexHullPoints = new Point2D[pti.pointsCount()];
		int i = 0;
		while (pti.hasNext()) {
			pti.next();
			convexHullPoints[i] = new Point2D.Double(pti.x(), pti.y());
			i++;
		}
	}

	public Extent getExtent() {
		return this.extent;
	}

	@Override
	public float getMinTime() {
		// While the time action is enabled, its range widened by 600 is used: fromTime 1000 gives
		// 400, and fromTime 300 is clamped to 0.
		if (timeAction.isEnabled) {
			return Math.max(0, timeAction.fromTime - 600);
		} else if (Float.isFinite(minTimeExtent)) {
			return minTimeExtent;
		} else {
			return super.getMinTime();
		}
	}

	@Override
	public float getMaxTime() {
		if (timeAction.isEnabled) {
			// The enabled range ends 600 past toTime, with no upper clamp.
			return timeAction.toTime + 600;
		} else if (Float.isFinite(maxTimeExtent)) {
			return maxTimeExtent;
		} else {
			return super.getMaxTime();
		}
	}

	public JPanel getSettingsPanel() {
		return this.settingsPanel;
	}

	@Override
	public void removeData() {
		// The settings panel is disposed before the superclass removes the layer data.
		if (settingsPanel != null) {
			settingsPanel.dispose();
		}
		super.removeData();
	}

	public void updateLegend() {
		final ViaLegend legend = model.getLegend();
		// Clearing this layer's entries first keeps repeated calls from adding duplicates.
		legend.removeAll(this);

		// The layer UUID keeps keys distinct between layers; polygons add .line and .fill suffixes
		// for their two entry sets.
		final String key = "shapeLayer:" + getUUID();

		final Shape.ShapeType shapeType = shapes.getType();
		if (shapeType == Shape.ShapeType.POINT || shapeType == Shape.ShapeType.MULTI_POINT) {
			final ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
			groupProvider.colorGroup = displaySettingsData.fillColorGroup;
			groupProvider.transparencyGroup = displaySettingsData.fillTransparencyGroup;
			groupProvider.sizeGroup = displaySettingsData.pointSizeGroup;
			groupProvider.optionGroup = displaySettingsData.pointOptionGroup;

			final ViaLegendEntryCreator.LegendIconCreator iconCreator = new ViaLegendEntryCreator.LegendIconCreator() {

				@Override
				public Icon createIcon(int color, float size, float width, float angle) {
					final int iconWidth = 16;
					final int iconHeight = 16;
					final boolean fill = true;

					final SymbolPainter psp;
					// A fixed point option supplies its own symbol; any other selector type draws
					// the legend icon as a circle.
					if (displaySettingsData.pointOptionGroup.type == SelectorGroup.PropertyType.FIXED) {
						psp = displaySettingsData.pointOptionGroup.optionFixed.get();
					} else {
						psp = SymbolPainterOptions.getOptionFinder().getOption("circle").get();
					}
					return psp.getIcon(iconWidth, iconHeight, color, size, fill, angle);
						}
			};
			ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key, getName(), groupProvider);
		} else if (shapeType == Shape.ShapeType.MULTI_LINESTRING) {

			final ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
			groupProvider.colorGroup = displaySettingsData.lineColorGroup;
			groupProvider.transparencyGroup = displaySettingsData.lineTransparencyGroup;
			groupProvider.widthGroup = displaySettingsData.lineWidthGroup;

			final ViaLegendEntryCreator.LegendIconCreator iconCreator = new ViaLegendEntryCreator.LegendIconCreator() {
				@Override
				public Icon createIcon(int color, float size, float width, float angle) {
					return createLineIcon(color, 16, 16, width);
						}
			};

			ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key, getName(), groupProvider);
		} else if (shapeType == Shape.ShapeType.POLYGON || shapeType == Shape.ShapeType.MULTI_POLYGON) {

			{
				final ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
				groupProvider.colorGroup = displaySettingsData.lineColorGroup;
				groupProvider.transparencyGroup = displaySettingsData.lineTransparencyGroup;
				groupProvider.widthGroup = displaySettingsData.lineWidthGroup;

				final ViaLegendEntryCreator.LegendIconCreator iconCreator = new ViaLegendEntryCreator.LegendIconCreator() {
					@Override
					public Icon createIcon(int color, float size, float width, float angle) {
						return createLineIcon(color, 16, 16, width);
					}
				};

				ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key + ".line", getName(), groupProvider);
			}

			{
				final ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
				groupProvider.colorGroup = displaySettingsData.fillColorGroup;
				groupProvider.transparencyGroup = displaySettingsData.fillTransparencyGroup;

				final ViaLegendEntryCreator.LegendIconCreator iconCreator = new ViaLegendEntryCreator.LegendIconCreator() {
					@Override
					public Icon createIcon(int color, float size, float width, float angle) {
						boolean paintFill = true;
						float rotation = 0f;
						// Fill entries use a filled square of size 7 with no rotation, whatever
						// size the legend passes in.
						return new SymbolPainterImpl("square", "Square", Symbols.SQUARE).getIcon(16, 16, color, 7.f, paintFill, rotation);
					}
				};
				ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key + ".fill", getName(), groupProvider);
			}
		}

	}

	private Icon createLineIcon(final int color, final int width, final int height, final float lineWidth) {

		final Icon icon = IconCreator.createIcon(width, height, new IconCreator.IconPainter() {

			@Override
			public void paint(Graphics2D g) {
				g.setColor(ColorUtils.int2color(color));
				g.setStroke(new BasicStroke(lineWidth));
				// Draws a diagonal from (2, width-2) to (height-2, 2), bottom-left to top-right in
				// the 16 by 16 icons used here.
				g.drawLine(2, width - 2, height - 2, 2);
			}

		});

		return icon;
	}

	@Override
	public LayerDataWriter getDataWriter() {
		// Data is always written in the version 2 format; getDataReader still reads version 1.
		return new ShapeFileLayerIO.ShapeDataWriter_V2(this);
	}

	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		// Versions 2 and 1 get this layer's own readers; any other version goes to the superclass.
		if (writerVersion == 2) {
			return new ShapeFileLayerIO.ShapesDataReader_V2(this);
		} else if (writerVersion == 1) {
			return new ShapeFileLayerIO.ShapesDataReader_V1(this);
		}
		return super.getDataReader(writerVersion);
	}

	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		ShapeStylesIO.storeConfiguration(config, this);
	}

	@Override
	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);
		ShapeStylesIO.loadConfiguration(config, this);
		// The cache is rebuilt so the loaded settings take effect. The immediate redraw still uses
		// the old cache until the rebuild thread requests its own redraw.
		rebuildDisplayCache();
		requestRedraw();
	}

	@Override
	public void saveStyle(Group style) {
		ShapeStylesIO.saveStyle(style, this);
	}

	@Override
	public void loadStyle(Group style) {
		ShapeStylesIO.loadStyle(style, this);
		// A loaded style changes the display settings, so the cache is rebuilt just as after
		// loading a configuration.
		rebuildDisplayCache();
		requestRedraw();
	}

	void setIdAttribute(final ShapeAttribute attribute) {
		// The attribute manager reads this field through its supplier, so the new id attribute
		// applies from its next lookup.
		this.idAttribute = attribute;
	}

	ShapeAttribute getIdAttribute() {
		return this.idAttribute;
	}

	/**
	 * Styling computed per shape by ShapeCacheVisitorImpl. When size or width is attribute-driven,
	 * pointSize and lineSize hold fractions of the largest value across all shapes rather than
	 * absolute sizes.
	 */
	public static class ShapeVisualData {
		public Option<SymbolPainter> style;
		public float pointSize;
		public int lineColor;
		public int fillColor;
		public float lineSize;
		public float lineTransparency;
		public float fillTransparency;
		public String label = null;
		public int labelColor;
		public float labelTransparency;

	}


}
