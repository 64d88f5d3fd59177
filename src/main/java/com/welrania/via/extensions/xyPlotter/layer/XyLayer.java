package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.utils.swing.IconCreator;
import com.welrania.via.Transformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.extensions.xyPlotter.data.XyLayerIO_v1;
import com.welrania.via.extensions.xyPlotter.layer.actions.XyCutterAction;
import com.welrania.via.extensions.xyPlotter.layer.actions.export.XyExportAction;
import com.welrania.via.extensions.xyPlotter.layer.attributes.DiscreteXyAttributeImpl;
import com.welrania.via.extensions.xyPlotter.layer.attributes.NumericXyAttributeImpl;
import com.welrania.via.extensions.xyPlotter.layer.attributes.XyAttribute;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.CachePainter;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyDisplayCacheBuilder;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyLinesCache;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPointsCache;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendEntryCreator;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.mapping.option.OptionMapping;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.BasicStroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;

import processing.core.PConstants;

/**
 * Layer containing XY points.
 *  <p>
 * The points in this layer can be displayed in different ways: in SPATIAL coordinates
 * (with fixed size), or in SCREEN coordinates
 * (symbols have fixed screen size and are possibly shifted by translating the origin).
 *  <p>
 * Points can be shown using a raw {@link SymbolPainter}, or customized with color,
 * transparency, size, rotation, ..., changed by explicitly setting the options,
 * or using attribute mappings
 */
public class XyLayer extends AbstractLayer implements StylesLayer {
	private static final Logger log = LogManager.getLogger(XyLayer.class);

	/**
	 * Name of this layer type
	 */
	public static final String LAYER_TYPE_NAME = "XY Plotter";
	private SettingsPanel settingsPanel = null;
	private Extent extent = null;
	private float minTime = Float.NaN;
	private float maxTime = Float.NaN;
	XyDataset data = null;
	private int dataVersion = -99;

	private XyPointsCache visPointsCache = null;
	private XyLinesCache visLinesCache = null;

	boolean limitVoronoiShapesCircular = false;
	double voronoiShapeRadius = 0.01;
	private VoronoiData voronoiData;

	private final AtomicLong updateCounter = new AtomicLong(0); //NOPMD AvoidUsingVolatile
	private final AtomicBoolean isUpdating = new AtomicBoolean(false);
	private final AtomicBoolean updateRequested = new AtomicBoolean(false);

	final boolean limitedFeatures;


	private final AttributesManager<XyAttribute> attributes = new AttributesManager<XyAttribute>(){ //NOSONAR
		@Override
		public void addAttribute(Attribute attribute) {
			if(attribute instanceof XyAttribute) {
				this.add((XyAttribute) attribute);
			}
		}
	};

	// data managing this layer, that's being edited by the SettingsPanel
	XyDisplaySettingsData displaySettingsData; //NOPMD: Whish this was lombok's @Getter

	/**
	 * @param model	the model storing this layer
	 * @param limitedFeatures true if some features should be disabled
	 */
	public XyLayer(ViaModel model, boolean limitedFeatures) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		this.limitedFeatures = limitedFeatures;
		dataChanged();
		this.displaySettingsData = new XyDisplaySettingsData(this);
	}


	/**
	 * returns the display settings data of this layer
	 */
	public XyDisplaySettingsData getDisplaySettingsData() {
		return this.displaySettingsData;
	}


	public AttributesManager<XyAttribute> attributes() {
		return attributes;
	}

	/**
	 * Gets the underlying dataset.
	 *
	 * @return the dataset containing the data being show in this layer.
	 */
	public XyDataset getDataset() {
		return data;
	}

	/**
	 * Associates the passed dataset with this layer.
	 *
	 * @param dataset new dataset to associate.
	 */
	public void setXyDataset(XyDataset dataset) {
		this.data = dataset;

		if (dataset != null && !dataset.getCoordinateInfos().isEmpty()
				&& !dataset.getCoordinateInfos().contains(displaySettingsData.getShownCoordinate())) {
			displaySettingsData.setShownCoordinate(dataset.getCoordinateInfos().get(0));
		}

		dataChanged();
		rebuildDisplayCache();
	}

	public void display(ViaDrawer drawer, float time) {
		if (data == null) {
			return;
		}

		// A changed dataset version re-derives the attributes, extent and hull, starts an
		// asynchronous rebuild and skips this frame. The stale cache must not be drawn against the
		// new data.
		if (dataVersion != data.getDataVersion()) {
			displaySettingsData.checkDataTypes();
			dataChanged();
			rebuildDisplayCache();
			return;
		}

		// The field is read once into a local, because the rebuild thread may replace or clear
		// visPointsCache while this method runs.
		final XyPointsCache cache = visPointsCache;
		if (cache == null) {
			return;
		}

		boolean hasCT = drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null;
		boolean hasScreenCoordinates = displaySettingsData.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SCREEN;

		// Screen coordinates are drawn without applying the target CRS, even when the painter has
		// both a base and a target CRS.
		if(hasScreenCoordinates) {
			hasCT = false;
		}

		// update coordinates if layer targetCrs changed
		Preferences.KnownCrs targetCrs = drawer.getPainter().getTargetCrs();
		// The source CRS as the cache builder takes it: the shown coordinate's own, else the painter's.
		Preferences.KnownCrs baseCrs = displaySettingsData.getShownCoordinate().crs;
		if (baseCrs == null) {
			baseCrs = drawer.getPainter().getBaseCrs();
		}

		// The cache is tied to the CRS pair it was built for. When that pair differs from the
		// cache's, or the painter has no target and the cache's target differs from the layer
		// setting, the cache is rebuilt and nothing is drawn this frame.
		if ((targetCrs != null && targetCrs != cache.getTargetCrs()) ||
			(baseCrs != null && cache.getSourceCrs() != baseCrs)) {
			rebuildDisplayCache();
			return;
		} else if (targetCrs == null && cache.getTargetCrs() != this.displaySettingsData.targetCrs) {
			rebuildDisplayCache();
			return;
		}

		if(hasCT) {
			drawer.getPainter().applyTargetCrs();
		}

		Rectangle2D r2 = null;

		if (hasScreenCoordinates) {
			r2 = setupScreenDisplay(drawer);
		}

		if (voronoiData != null) {
			voronoiData.updateShapes(time);
		}

		ViaPainter p = drawer.getPainter();
		float size = getDisplayedSize(drawer, displaySettingsData.symbolGlobalSize,
				displaySettingsData.symbolSizeScaleFactor, displaySettingsData.symbolAbsoluteSize);

		if (r2 == null) {
			r2 = p.getVisibleRect();
		}

		// The visible rectangle is widened by the symbol size on every side, so symbols centred
		// just outside the view but overlapping its edge are still drawn. For example, a size of 5
		// turns a 100x80 rectangle at (0,0) into a 110x90 rectangle at (-5,-5).
		Rectangle2D r = new Rectangle2D.Double(r2.getX() - size, r2.getY() - size, r2.getWidth() + 2 * size,
				r2.getHeight() + 2 * size);
		// The fields are passed here rather than the local cache, so the rebuild thread may have
		// replaced them since the checks above.
		CachePainter.display(visPointsCache, visLinesCache, drawer, time, r);

		p.textAlign(PConstants.LEFT);
	}

	/**
	 * Prepare to draw in screen coordinates.
	 *
	 * @param drawer to init screen coordinates for
	 * @return r2 bounds of the visible screen
	 */
	private Rectangle2D setupScreenDisplay(ViaDrawer drawer) {
		ViaPainter p = drawer.getPainter();
		p.applyScreenCrs();
		// The y axis is flipped, so positive screen offsets and positions grow downward from the
		// chosen origin. That is why offsetY is subtracted below and y is negated in the
		// translation.
		p.scale(1.0f, -1.0f);

		float x = 0.0f;
		float y = 0.0f;

		// Only the horizontal part of the origin is chosen here: centre origins use half the
		// width, right origins use the full width, and left origins stay at 0.
		switch (displaySettingsData.screenDisplayOrigin) {
			case TOP_CENTER:
			case CENTER:
			case BOTTOM_CENTER:
				x = p.width/2.0f;
				break;
			case TOP_RIGHT:
			case RIGHT_CENTER:
			case BOTTOM_RIGHT:
				x = p.width;
				break;
			default:
				break;
		}

		// Only the vertical part is chosen here: centre rows use half the height, bottom rows use
		// the full height, and top rows stay at 0.
		switch (displaySettingsData.screenDisplayOrigin) {
			case LEFT_CENTER:
			case CENTER:
			case RIGHT_CENTER:
				y = p.height/2.0f;
				break;
			case BOTTOM_LEFT:
			case BOTTOM_CENTER:
			case BOTTOM_RIGHT:
				y = p.height;
				break;
			default:
				break;
		}

		x += displaySettingsData.offsetX;
		y -= displaySettingsData.offsetY;
		p.translate(x, -y);

		// The returned bounds are the screen rectangle in the translated frame. For example, with
		// width 800, height 600, a CENTER origin and no offsets, x=400 and y=300, which gives the
		// rectangle (-400,-300,800,600).
		return new Rectangle2D.Double(-x, y-p.height, p.width, p.height);
	}


	public JPanel getSettingsPanel() {
		if (settingsPanel == null) {
			settingsPanel = new SettingsPanel(this);
		}
		return settingsPanel;
	}

	/**
	 * Returns null without data or in SCREEN mode, so screen-placed points do not contribute to
	 * the model's combined extent. getUncheckedExtent ignores the display mode.
	 */
	public Extent getExtent() {
		if (data == null) {
			return null;
		}

		// The null check is needed because the constructor calls dataChanged before
		// displaySettingsData is assigned.
		if ((this.displaySettingsData != null) &&
				(this.displaySettingsData.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SCREEN) ) {
			// screen coordinates currently don't interact with the other data
			return null;
		}

		return this.extent;
	}

	public Extent getUncheckedExtent() {
		if (data == null) {
			return null;
		}

		return this.extent;
	}

	public float getMinTime() {
		return minTime;
	}

	public float getMaxTime() {
		return maxTime;
	}

	/**
	 * Rebuilds the the cache of displayed points.
	 */
	void rebuildDisplayCache() {
		/*
		 * Recalculation of cache is asynchronous. If a rebuild is already in progress,
		 * this method just marks that another rebuild is necessary once the current
		 * rebuild is done.
		 */

		if (data == null) {
			return;
		}

		updateRequested.set(true);
		// Only the caller that flips isUpdating from false to true starts a worker thread; any
		// other caller returns after setting updateRequested, and the running worker sees that
		// flag and runs the builder again.
		boolean doUpdate = isUpdating.compareAndSet(false, true);

		if (doUpdate) {
			// Clearing the cache makes display() draw nothing until the builder delivers a new
			// cache through setDisplayCache.
			visPointsCache = null;
			// dataVersion is recorded before the build starts, so display() will not trigger
			// another rebuild for the same data version while this build is still running.
			dataVersion = data.getDataVersion();
			long updateCount = updateCounter.incrementAndGet();

			final XyDisplayCacheBuilder builder = new XyDisplayCacheBuilder(this, dataVersion, updateCount);

			Thread t = new Thread(() -> {
				// The flag is cleared before each build, so a request that arrives while a build
				// runs causes one more pass rather than being lost. Several requests during one
				// build collapse into a single extra pass. A pass that fails, as when a style is
				// loaded into the settings while it reads them, is logged, and the pass that the
				// change requested still runs.
				while (updateRequested.get()) {
					updateRequested.set(false);
					try {
						builder.run();
					} catch (RuntimeException e) {
						log.error("Problem updating xy cache.", e);
					}
				}

				// reset updating flag
				isUpdating.set(false);
				updateLegend();
			}, "XYLayer.rebuildDisplayCache: " + this.getName());
			// If the thread dies of an error, isUpdating is still reset so later rebuild requests
			// can start a new thread. In that case updateLegend is not called.
			t.setUncaughtExceptionHandler((t1, e) -> {
				isUpdating.set(false);
				log.error("Problem updating xy cache.", e);
			});
			t.start();

		}
	}

	/**
	 * Sets the cache of displayed points to the passed cache.
	 * No validation is done on the passed cache.
	 *
	 * @param pointsCache new cache to be used.
	 * @param linesCache new cache to be used.
	 */
	public void setDisplayCache(XyPointsCache pointsCache, XyLinesCache linesCache) {
		// No null check is made. setDisplayCache must receive a non-null points cache, because its
		// time range is read right after the cache is assigned.
		this.visPointsCache = pointsCache;
		this.visLinesCache = linesCache;
		requestRedraw();

		// update times
		minTime = visPointsCache.getMinTime();
		maxTime = visPointsCache.getMaxTime();
		// The time range and extent are refreshed after the cache is assigned, so the model's
		// recalculation sees the new points.
		model.recalcExtent();
	}

	/**
	 * Gets the current points cache.
	 *
	 * @return the current points cache.
	 */
	XyPointsCache getDisplayCache() {
		return this.visPointsCache;
	}

	/**
	 * Gets the version number of the underlying dataset
	 * that is currently being shown in this layer.
	 *
	 * @return version number of current dataset.
	 */
	public int getDataVersion() {
		return dataVersion;
	}

	/**
	 * Gets an update counter, which is incremented each time an update is done.
	 */
	public long getUpdateCounter() {
		return updateCounter.get();
	}

	/**
	 * Gets the Voronoi data of this layer, if defined.
	 *
	 * @return Voronoi data of this layer, if defined.
	 */
	public VoronoiData getVoronoiData() {
		return voronoiData;
	}

	/**
	 * Sets the Voronoi data of this layer.
	 *
	 * @param voronoiData new Voronoi data of this layer
	 */
	public void setVoronoiData(VoronoiData voronoiData) {
		this.voronoiData = voronoiData;
	}

	@Override
	public void removeData() {
		if (settingsPanel != null) {
			settingsPanel.dispose();
		}
		super.removeData();
	}

	/**
	 * All entries this layer owns are removed first, so that repeated calls do not duplicate them.
	 * The keys include the layer UUID so that entries of different layers stay apart.
	 */
	public void updateLegend() {
		ViaLegend legend = model.getLegend();
		legend.removeAll(this);

		boolean symbolRotationInRadians = this.displaySettingsData.symbolRotationSettings.angleType == XyDisplaySettingsData.AngleType.RADIANS;
		final int iconWidth = 16;
		final int iconHeight = 16;

		// points
		final String key = "xylayer:" + this.getUUID() + ".points";

		ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
		groupProvider.optionGroup = this.displaySettingsData.symbolOptionGroup;
		groupProvider.colorGroup = this.displaySettingsData.symbolColorGroup;
		groupProvider.transparencyGroup = this.displaySettingsData.symbolTransparencyGroup;
		groupProvider.sizeGroup = this.displaySettingsData.symbolSizeGroup;
		groupProvider.rotationGroup = this.displaySettingsData.symbolRotationGroup;

		ViaLegendEntryCreator.LegendIconCreator iconCreator = new ViaLegendEntryCreator.LegendIconCreator() {
			@Override
			public Icon createIcon(int color, float size, float width, float angle) {
				boolean fill = true;

				SymbolPainter dp = null;
				// With a fixed option the legend uses the fixed symbol. Otherwise it uses the
				// default painter, even when symbols are mapped by attribute.
				if(XyLayer.this.displaySettingsData.symbolOptionGroup.type == SelectorGroup.PropertyType.FIXED) {
					dp = XyLayer.this.displaySettingsData.symbolOptionGroup.optionFixed.get();
				}
				else {
					dp = XyLayer.this.displaySettingsData.getDefaultDataPainter().get();
				}
				return dp.getIcon(iconWidth, iconHeight, color, size, fill, angle);
			}
		};

		ViaLegendEntryCreator.createEntries(legend, this, iconCreator, key, this.getName(), groupProvider, symbolRotationInRadians);

		// lines
		if(this.displaySettingsData.linesDisplay != XyDisplaySettingsData.LinesDisplay.NONE) {
			final String key2 = "xylayer:" + this.getUUID() + ".lines";

			ViaLegendEntryCreator.GroupProvider groupProvider2 = new ViaLegendEntryCreator.GroupProvider();
			groupProvider2.optionGroup = null;
			groupProvider2.colorGroup = this.displaySettingsData.linesColorGroup;
			groupProvider2.transparencyGroup = null;
			groupProvider2.widthGroup = this.displaySettingsData.linesWidthGroup;
			groupProvider2.rotationGroup = null;

			ViaLegendEntryCreator.LegendIconCreator iconCreator2 = (color, size, width, angle) -> {
				Icon icon = IconCreator.createIcon(iconWidth, iconHeight, g -> {
					g.setColor(ColorUtils.int2color(color));
					g.setStroke(new BasicStroke(width));
					g.drawLine(0, 0, iconWidth, iconHeight);
				});

				return icon;
			};

			ViaLegendEntryCreator.createEntries(legend, this, iconCreator2, key2, this.getName(), groupProvider2, symbolRotationInRadians);
		}

		// areas
		if(this.displaySettingsData.linesDisplay != XyDisplaySettingsData.LinesDisplay.NONE && isArea(displaySettingsData.linesCoordinates)) {
			final String key2 = "xylayer:" + this.getUUID() + ".areas";

			ViaLegendEntryCreator.GroupProvider groupProvider2 = new ViaLegendEntryCreator.GroupProvider();
			groupProvider2.optionGroup = null;
			groupProvider2.colorGroup = this.displaySettingsData.linesFillColorGroup;
			groupProvider2.transparencyGroup = this.displaySettingsData.linesFillTransparencyGroup;
			groupProvider2.sizeGroup = null;
			groupProvider2.rotationGroup = null;

			ViaLegendEntryCreator.LegendIconCreator iconCreator2 = (color, size, width, angle) -> {
				Icon icon = IconCreator.createIcon(iconWidth, iconHeight, g -> {
					g.setColor(ColorUtils.int2color(color));
					g.fillRect(0, 0, iconWidth, iconHeight);
				});

				return icon;
			};

			ViaLegendEntryCreator.createEntries(legend, this, iconCreator2, key2, this.getName(), groupProvider2, symbolRotationInRadians);
		}
	}

	/**
	 * Three or more coordinates are treated as an area, since two coordinates can only form a
	 * line.
	 */
	private boolean isArea(List<XyCoordinateInfo> coordinates) {
		return coordinates.size() > 2;
	}

	public Action[] getLayerActions() {
		return new Action[] { new XyCutterAction(this, model),
				new XyExportAction(this) };
	}

	/**
	 * Invoked when the underlying data for this layer changed.
	 * Any settings or cached data that depend on the raw input data
	 * should get reset.
	 */
	void dataChanged() {
		// Attributes are rebuilt only when the dataset version differs from the one last recorded.
		// A call with an unchanged version keeps the existing attributes.
		if((this.data != null) && (this.dataVersion != data.getDataVersion())) {
			this.updateAttributes();
		}

		calculateExtent();
		createConvexHull();
	}

	private void updateAttributes() {
		// The list is copied first, so removing attributes does not modify the collection being
		// iterated.
		final List<XyAttribute> attributes = new ArrayList<>(this.attributes.getAttributes());

		for(XyAttribute attr : attributes) {
			this.attributes.removeAttribute(attr);
		}

		final XyDataset data = this.data;

		if(data == null) {
			return;
		}

		final BuiltinAttributesFactory builtinFactory = new BuiltinAttributesFactory();

		final List<String> attributeNames = data.getAttributeNames();
		final List<Class<?>> attributeTypes = data.getAttributeTypes();

		final int attributesCount = attributeNames.size();

		for(int i = 0; i < attributesCount; i++) {
			final String name = attributeNames.get(i);
			final Class<?> type = attributeTypes.get(i);

			// Attribute names and types are parallel lists that are read by the same index.
			// Double-compatible types become numeric attributes; every other type becomes a
			// discrete attribute.
			if(DoubleUtils.isDoubleCompatibleClass(type)) {
				this.attributes.addAttribute(new NumericXyAttributeImpl(builtinFactory, name, this, name));
			}
			else {
				this.attributes.addAttribute(new DiscreteXyAttributeImpl(builtinFactory, name, this, name));
			}
		}
	}

	private void calculateExtent() {
		// Returns early, keeping the previous extent, while there is no data, no settings or no
		// shown coordinate. The constructor's first call always takes this path.
		if (data == null || displaySettingsData == null || displaySettingsData.getShownCoordinate() == null) {
			return;
		}

		double minX = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;

		Coordinate coord = new Coordinate(0, 0);
		Preferences.KnownCrs targetCrs = displaySettingsData.getTargetCrs();
		Preferences.KnownCrs baseCrs = displaySettingsData.getShownCoordinate().crs;

		// When either CRS is unknown, points are used in their raw coordinates without
		// reprojection.
		CoordinateTransformation ct = null;
		if(baseCrs != null && targetCrs != null) {
			ct = CoordinateTransformationFactory.getTransformation(baseCrs.getDescription(), targetCrs.getDescription());
		}

		for (DataPoint p : data.allPoints(this.displaySettingsData.shownCoordinate)) {
			double x = p.getX();
			double y = p.getY();

			if(ct != null) {
				ct.reproject(x, y, coord);
				x = coord.x;
				y = coord.y;
			}

			if (x < minX) {
				minX = x;
			}
			if (x > maxX) {
				maxX = x;
			}
			if (y < minY) {
				minY = y;
			}
			if (y > maxY) {
				maxY = y;
			}
		}

		// The padding is 1/200 of the x span, falls back to the y span when x has no width, and is
		// 1.0 when all points coincide. Only a degenerate axis gets padded. For example, x from 0
		// to 400 with every y=7 gives a border of 2, so y becomes 5 to 9.
		double border = (maxX - minX) / 200.;
		if(border == 0.0)
			border = (maxY - minY) / 200.;
		if(border == 0.0)
			border = 1.0;

		if (minX == maxX) {
			minX = minX - border;
			maxX = maxX + border;
		}
		if (minY == maxY) {
			minY = minY - border;
			maxY = maxY + border;
		}

		// With no points the bounds stay infinite. Then min equals max is false and the extent
		// holds infinities cast to float.
		extent = new Extent((float) minX, (float) minY, (float) maxX, (float) maxY);
	}

	private void createConvexHull() {
		// An empty dataset keeps the previous hull points. Unlike calculateExtent, there is no
		// null check on the settings or the shown coordinate here.
		if (data == null || data.size() == 0) {
			return;
		}

		Coordinate coord = new Coordinate(0, 0);
		Preferences.KnownCrs targetCrs = displaySettingsData.getTargetCrs();
		Preferences.KnownCrs baseCrs = displaySettingsData.getShownCoordinate().crs;


		CoordinateTransformation ct = null;
		if (baseCrs != null && targetCrs != null) {
			ct = CoordinateTransformationFactory.getTransformation(baseCrs.getDescription(), targetCrs.getDescription());
		}

		ConvexHull convexHull = new ConvexHull();
		for (DataPoint p : data.allPoints(this.displaySettingsData.shownCoordinate)) {
			double x = p.getX();
			double y = p.getY();

			if (ct != null) {
				ct.reproject(x, y, coord);
				x = coord.x;
				y = coord.y;
			}

			convexHull.addPoint(x, y);
		}

		ConvexHull.PointIterator pti = convexHull.getHull();
		// The array is sized from the iterator's count and filled in iteration order.
		convexHullPoints = new Point2D[pti.pointsCount()];
		int i = 0;
		while (pti.hasNext()) {
			pti.next();

			convexHullPoints[i] = new Point2D.Double(pti.x(), pti.y());
			i++;
		}
	}

	/**
	 * Sets a fixed symbol color and rebuilds the display cache.
	 *
	 * @param color the symbol color
	 */
	void setColor(int color) {
		this.displaySettingsData.symbolColorGroup.colorFixed = color;
		rebuildDisplayCache();
	}

	/**
	 * calculate group displayed point size
	 *
	 * @param globalSize	group point size
	 * @param sizeScaleFactor	group size scale factor
	 * @param absoluteSize	group size is absolute (w.r.t. full scale) size
	 * @return the displayed size
	 */
	public float getDisplayedSize(ViaDrawer drawer, float globalSize, float sizeScaleFactor, boolean absoluteSize) {
		// In SCREEN mode the global size is returned unchanged. In SPATIAL mode, an absolute size
		// is scaled by sizeScaleFactor and by the ratio of base zoom to target zoom. Otherwise the
		// size is divided by the painter's zoom level, so the symbol keeps a constant size on
		// screen.
		float size = globalSize;
		if (this.displaySettingsData.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SPATIAL) {
			if (absoluteSize) {
				size *= sizeScaleFactor;
				final ViaPainter painter = drawer.getPainter();
				final Transformation tt = painter.getTargetTransformation();

				if (tt != null) {
					final Transformation bt = painter.getBaseTransformation();
					final double factor = bt.zoom / tt.zoom;
					size *= factor;
				}
			}
			else {
				size /= drawer.getPainter().getZoomLevel();
			}
		}
		return size;
	}

	/**
	 * Returns the point nearest to the given position at a given point in time.
	 *
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param time time
	 * @return point nearest to the given point at a given time
	 */
	public XyPoint getNearestPoint(float x, float y, float time) {
		// visPointsCache is null while a rebuild is in progress, so it is read once and checked,
		// like getPoint.
		final XyPointsCache cache = visPointsCache;
		if (cache == null) {
			return null;
		}
		return cache.getNearestPoint(x, y, time);
	}

	/**
	 * Get all points that have same x and y coordinate at the given time as the nearest point.
	 *
	 * @return collection of points
	 */
	public Collection<XyPoint> getAllNearestPoints(float x, float y, float time){
		final XyPointsCache cache = visPointsCache;
		if (cache == null) {
			return new ArrayList<>();
		}
		return cache.getAllNearestPoints(x, y, time);
	}

	/**
	 *
	 * @return point with the given index. Can be used to iterate over points.
	 */
	public XyPoint getPoint(int index, float time) {
		final XyPointsCache cache = visPointsCache;
		if(cache != null) {
			return cache.getPoint(index, time);
		}
		return null;
	}

	/**
	 * Returns all points at the given time as iterable
	 */
	public Iterable<XyPoint> getPoints(float time){
		final XyPointsCache cache = visPointsCache;
		if (cache == null) {
			return new ArrayList<>();
		}
		return cache.points(time);
	}

	public LayerDataWriter getDataWriter() {
		 return new DataWriterV2(this);
	}

	/**
	 * get the data reader for a particular version
	 */
	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		// Version 2 stores no layer data and only restores the dataset dependency. Version 1 uses
		// the legacy reader, and any other version is left to the superclass.
		if(writerVersion == 2) {
			return new DataReaderV2(this);
		}
		else if(writerVersion == 1) {
			return new XyLayerIO_v1.XyLayerReader(this);
		}
		else {
			return super.getDataReader(writerVersion);
		}
	}

	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		XyStylesIO.storeConfiguration(config, this);
	}

	@Override
	public void loadConfiguration(Group config) {
		// The old target CRS is remembered so the extent is recomputed only when loading the
		// configuration actually changed it.
		Preferences.KnownCrs oldTargetCrs = this.displaySettingsData.targetCrs;
		super.loadConfiguration(config);
		XyStylesIO.loadConfiguration(config, this);

		if(settingsPanel != null) {
			settingsPanel.updateForm();
		}

		rebuildDisplayCache();
		if (oldTargetCrs != this.displaySettingsData.targetCrs) {
			calculateExtent();
		}
	}

	// styles
	public void saveStyle(Group style) {
		XyStylesIO.saveStyle(style, this);
	}

	// styles
	public void loadStyle(Group style) {
		XyStylesIO.loadStyle(style, this);
		if(settingsPanel != null) {
			settingsPanel.updateForm();
		}

		rebuildDisplayCache();
		// dataChanged runs after the rebuild has started. The rebuild records the current data
		// version first, so attributes are not re-derived here; only the extent and hull are
		// recomputed for the new style.
		dataChanged();
	}

	/**
	 * @return available attribute names
	 */
	public List<String> getAttributeNames() {
		return this.data.getAttributeNames();
	}

	/**
	 * @return whether groups are shown
	 */
	public boolean isGrouping() {
		return this.displaySettingsData.isGrouping;
	}

	/**
	 * @return attribute defining groups 
	 */
	public String getGroupAttributeName() {
		return this.displaySettingsData.groupAttributeName;
	}

	/**
	 * @return attribute index for group attribute
	 */
	public int getGroupAttributeIndex() {
		return (this.data.getAttributeIndex(this.displaySettingsData.groupAttributeName));
	}

	/**
	 * asks the model to redraw
	 */
	void requestRedraw() {
		this.model.requestRedraw();
	}

	public ScriptLayer<? extends Layer> getScriptingLayer(ScriptContext context) {
		return new XyScriptLayer(context);
	}

	private static class DataWriterV2 implements LayerDataWriter {
		private final XyLayer layer;

		DataWriterV2(XyLayer layer) {
			this.layer = layer;
		}

		public long getVersion() {
			return 2; //NOPMD:
		}

		public void writeData(DataOutputStream stream, ProgressObserver progress) {
			// The XY layer has no data because it gets all of its data from external
			// resources via the dependencies.
		}

		public Map<String,Dataset> getDataDependencies() {
			Map<String,Dataset> map = new HashMap<>();
			// The key "xydata" must match the key DataReaderV2 reads back.
			map.put("xydata", this.layer.data);
			return map;
		}
	}

	private static class DataReaderV2 implements LayerDataReader {
		private final XyLayer layer;

		DataReaderV2(XyLayer layer) {
			this.layer = layer;
		}

		public void loadData(DataInputStream stream, ProgressObserver progress) {
			// The XY layer has no data because it gets all of its data from external
			// resources via the dependencies.
		}

		public void setDataDependencies(Map<String, Dataset> dependencies) {
			layer.setXyDataset((XyDataset)dependencies.get("xydata"));
		}
	}

	public class XyScriptLayer extends ScriptLayer<XyLayer>{
		XyScriptLayer(ScriptContext context) {
			super(XyLayer.this, context);
		}
		/**
		 * get the size of all particles
		 */
		public float getSize() {
			return XyLayer.this.displaySettingsData.symbolGlobalSize;
		}

		/**
		 * set the size of all particles
		 */
		public void setSize(float size) {
			XyLayer.this.displaySettingsData.symbolGlobalSize = size;

			XyLayer.this.requestRedraw();
		}

		/**
		 * @return whether size from size mapping is absolute
		 */
		public boolean getAbsoluteSize() {
			return XyLayer.this.displaySettingsData.symbolAbsoluteSize;
		}

		/**
		 * @param absoluteSize whether size from size mapping is absolute
		 */
		public void setAbsoluteSize(boolean absoluteSize) {
			XyLayer.this.displaySettingsData.symbolAbsoluteSize = absoluteSize;
			XyLayer.this.requestRedraw();
		}

		/**
		 * @return size scale factor for size from size mapping
		 */
		public float getSizeScaleFactor() {
			return XyLayer.this.displaySettingsData.symbolSizeScaleFactor;
		}

		/**
		 * change the scale factor of the size
		 */
		public void setSizeScaleFactor(float sizeScaleFactor) {
			XyLayer.this.displaySettingsData.symbolSizeScaleFactor = sizeScaleFactor;
			XyLayer.this.requestRedraw();
		}

		/**
		 * Set the size based on an attribute mapping.
		 * @param attributeName Name of the attribute to use.
		 * @param sizes A mapping from attribute value to size.
		 */
		@SuppressWarnings("boxing")
		public void setSizes(String attributeName, Map<Object, Number> sizes) {
			FloatMapping o = XyLayer.this.displaySettingsData.symbolSizeGroup.floatMappings.get(attributeName);

			// The first time an attribute is used, a numeric or discrete mapping is created based
			// on the attribute's type. getAttributeIndex must find the name, or the lookup of the
			// type fails.
			if (o == null) {
				int index = data.getAttributeIndex(attributeName);
				Class<?> type = XyLayer.this.data.getAttributeTypes().get(index);
				if (DoubleUtils.isDoubleCompatibleClass(type)) {
					o = new NumericFloatMapping();
				}
				else {
					o = new DiscreteFloatMapping();
				}

				XyLayer.this.displaySettingsData.symbolSizeGroup.floatMappings.put(attributeName, o);
				XyLayer.this.displaySettingsData.symbolSizeGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}

			if (o instanceof DiscreteFloatMapping) {
				DiscreteFloatMapping c = (DiscreteFloatMapping)o;
				c.removeAllMappings();
				for(Map.Entry<Object, Number> e: sizes.entrySet()){
					// Discrete keys must be Strings.
					c.addMapping((String) e.getKey(), e.getValue().floatValue());
				}
				XyLayer.this.displaySettingsData.symbolSizeGroup.mappingAttributeName = attributeName;
				XyLayer.this.displaySettingsData.symbolSizeGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}

			if (o instanceof NumericFloatMapping) {
				NumericFloatMapping c = (NumericFloatMapping)o;
				c.removeAllMappings();
				for(Map.Entry<Object, Number> e: sizes.entrySet()){
					c.addMapping(((Number) e.getKey()).doubleValue(), e.getValue().floatValue());
				}
				XyLayer.this.displaySettingsData.symbolSizeGroup.mappingAttributeName = attributeName;
				XyLayer.this.displaySettingsData.symbolSizeGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}
		}

		public Map<Object, Number> getSizes(){
			String attributeName = XyLayer.this.displaySettingsData.symbolSizeGroup.mappingAttributeName;
			Map<Object, Number> result = new LinkedHashMap<>();
			FloatMapping o = XyLayer.this.displaySettingsData.symbolSizeGroup.floatMappings.get(attributeName);

			if (o instanceof DiscreteFloatMapping) {
				DiscreteFloatMapping c = (DiscreteFloatMapping)o;
				for(DiscreteFloatMapping.Entry e: c.getMappings()){
					result.put(e.key, e.value);
				}
			}

			if (o instanceof NumericFloatMapping) {
				NumericFloatMapping c = (NumericFloatMapping)o;
				for(NumericFloatMapping.Entry e: c.getEntries()){
					result.put(e.key, e.value);
				}
			}

			return result;
		}

		public void setColor(int color){
			XyLayer.this.displaySettingsData.symbolColorGroup.colorFixed = color;
			XyLayer.this.displaySettingsData.symbolColorGroup.type = SelectorGroup.PropertyType.FIXED;
			rebuildDisplayCache();
		}

		public int getColor(){
			return XyLayer.this.displaySettingsData.symbolColorGroup.colorFixed;
		}

		/**
		 * Set the color based on an attribute mapping.
		 * @param attributeName Name of the attribute to use.
		 * @param colors A map of attribute value to ARGB color.
		 */
		@SuppressWarnings("boxing")
		public void setColors(String attributeName, Map<Object, Number> colors){
			ColorMapping o = XyLayer.this.displaySettingsData.symbolColorGroup.colorMappings.get(attributeName);
			if (o == null) {
				int index = data.getAttributeIndex(attributeName);
				Class<?> type = XyLayer.this.data.getAttributeTypes().get(index);
				if (DoubleUtils.isDoubleCompatibleClass(type)) {
					o = new NumericColorMapping();
				}
				else {
					o = new DiscreteColorMapping();
				}
				XyLayer.this.displaySettingsData.symbolColorGroup.colorMappings.put(attributeName, o);
				XyLayer.this.displaySettingsData.symbolColorGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}

			if (o instanceof DiscreteColorMapping) {
				DiscreteColorMapping c = (DiscreteColorMapping)o;
				c.removeAllMappings();
				for(Map.Entry<Object, Number> e: colors.entrySet()){
					c.addMapping((String) e.getKey(), (int) e.getValue().longValue());
				}
				XyLayer.this.displaySettingsData.symbolColorGroup.mappingAttributeName = attributeName;
				XyLayer.this.displaySettingsData.symbolColorGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}

			if (o instanceof NumericColorMapping) {
				NumericColorMapping c = (NumericColorMapping)o;
				// A numeric color mapping is cleared with removeAllEntries, while the other
				// mappings use removeAllMappings.
				c.removeAllEntries();
				for(Map.Entry<Object, Number> e: colors.entrySet()){
					c.addColor(((Number) e.getKey()).doubleValue(), (int) e.getValue().longValue());
				}
				XyLayer.this.displaySettingsData.symbolColorGroup.mappingAttributeName = attributeName;
				XyLayer.this.displaySettingsData.symbolColorGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}
		}

		public Map<Object, Number> getColors(){
			String attributeName = getColorAttribute();
			Map<Object, Number> result = new LinkedHashMap<>();
			ColorMapping o = XyLayer.this.displaySettingsData.symbolColorGroup.colorMappings.get(attributeName);

			if (o instanceof DiscreteColorMapping) {
				DiscreteColorMapping c = (DiscreteColorMapping)o;
				for(DiscreteColorMapping.Entry e: c.getMappings()){
					result.put(e.value, e.argb);
				}
			}

			if (o instanceof NumericColorMapping) {
				NumericColorMapping c = (NumericColorMapping)o;
				for(NumericColorMapping.Entry e: c.getEntries()){
					result.put(e.value, e.argb);
				}
			}

			return result;
		}

		/**
		 * @return Name of the color attribute used
		 */
		String getColorAttribute() {
			return XyLayer.this.displaySettingsData.symbolColorGroup.mappingAttributeName;
		}

		/**
		 * change the transparency (alpha) of all particles
		 */
		public void setTransparency(int transparency) {
			XyLayer.this.displaySettingsData.symbolTransparencyGroup.floatFixed = transparency;
			XyLayer.this.displaySettingsData.symbolTransparencyGroup.type = SelectorGroup.PropertyType.FIXED;
			rebuildDisplayCache();
		}

		public int getTransparency(){
			return (int) XyLayer.this.displaySettingsData.symbolTransparencyGroup.floatFixed;
		}

		/**
		 * Set the transparency based on an attribute mapping.
		 * @param attributeName Name of the attribute to use.
		 * @param transparencies A mapping from attribute value to transparency.
		 */
		@SuppressWarnings("boxing")
		public void setTransparencies(String attributeName, Map<Object, Number> transparencies) {
			FloatMapping o = XyLayer.this.displaySettingsData.symbolTransparencyGroup.floatMappings.get(attributeName);

			if (o == null) {
				int index = data.getAttributeIndex(attributeName);
				Class<?> type = XyLayer.this.data.getAttributeTypes().get(index);
				if (DoubleUtils.isDoubleCompatibleClass(type)) {
					o = new NumericFloatMapping();
				}
				else {
					o = new DiscreteFloatMapping();
				}

				XyLayer.this.displaySettingsData.symbolTransparencyGroup.floatMappings.put(attributeName, o);
				XyLayer.this.displaySettingsData.symbolTransparencyGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}

			if (o instanceof DiscreteFloatMapping) {
				DiscreteFloatMapping c = (DiscreteFloatMapping)o;
				c.removeAllMappings();
				for(Map.Entry<Object, Number> e: transparencies.entrySet()){
					c.addMapping((String) e.getKey(), e.getValue().floatValue());
				}
				XyLayer.this.displaySettingsData.symbolTransparencyGroup.mappingAttributeName = attributeName;
				XyLayer.this.displaySettingsData.symbolTransparencyGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}

			if (o instanceof NumericFloatMapping) {
				NumericFloatMapping c = (NumericFloatMapping)o;
				c.removeAllMappings();
				for(Map.Entry<Object, Number> e: transparencies.entrySet()){
					c.addMapping(((Number) e.getKey()).doubleValue(), e.getValue().floatValue());
				}
				XyLayer.this.displaySettingsData.symbolTransparencyGroup.mappingAttributeName = attributeName;
				XyLayer.this.displaySettingsData.symbolTransparencyGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}
		}

		public Map<Object, Number> getTransparencies(){
			String attributeName = getTransparencyAttribute();
			Map<Object, Number> result = new LinkedHashMap<>();
			Object o = XyLayer.this.displaySettingsData.symbolTransparencyGroup.floatMappings.get(attributeName);
			if (o instanceof DiscreteFloatMapping) {
				DiscreteFloatMapping c = (DiscreteFloatMapping)o;
				for(DiscreteFloatMapping.Entry e: c.getMappings()){
					result.put(e.key, e.value);
				}
			}

			if (o instanceof NumericFloatMapping) {
				NumericFloatMapping c = (NumericFloatMapping)o;
				for(NumericFloatMapping.Entry e: c.getEntries()){
					result.put(e.key, e.value);
				}
			}

			return result;
		}

		/**
		 * @return Name of the transparency attribute used or null if none
		 */
		String getTransparencyAttribute() {
			// Returns null unless transparency is currently mapped. getTransparencies then looks
			// up a null key and returns an empty map.
			if (XyLayer.this.displaySettingsData.symbolTransparencyGroup.type != SelectorGroup.PropertyType.MAPPING) {
				return null;
			}
			return XyLayer.this.displaySettingsData.symbolTransparencyGroup.mappingAttributeName;
		}

		/**
		 * use spatial coordinates (symbols get scaled with zoom level)
		 */
		public void useSpatialCoordinates() {
			XyLayer.this.displaySettingsData.coordinateType = XyDisplaySettingsData.CoordinateDisplay.SPATIAL;
			XyLayer.this.rebuildDisplayCache();
		}

		/**
		 * use screen coordinates (symbols have a fixed screen size and their position can be shifted)
		 */
		public void useScreenCoordinates() {
			XyLayer.this.displaySettingsData.coordinateType = XyDisplaySettingsData.CoordinateDisplay.SCREEN;
			XyLayer.this.rebuildDisplayCache();
		}

		/**
		 * get the X offset used for screen coordinates. Symbols will be shifted horizontally in the screen coordinate system.
		 */
		public double getScreenOffsetX() {
			return XyLayer.this.displaySettingsData.offsetX;
		}

		/**
		 * set the X offset used for screen coordinates. Symbols will be shifted horizontally in the screen coordinate system.
		 */
		public void setScreenOffsetX(double offsetX){
			XyLayer.this.displaySettingsData.offsetX = offsetX;
			if (XyLayer.this.displaySettingsData.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SCREEN) {
				XyLayer.this.rebuildDisplayCache();
			}
		}

		/**
		 * get the Y offset used for screen coordinates.  Symbols will be shifted vertically in the screen coordinate system.
		 */
		public double getScreenOffsetY(){
			return XyLayer.this.displaySettingsData.offsetY;
		}

		/**
		 * set the Y offset used for screen coordinates.  Symbols will be shifted vertically in the screen coordinate system.
		 */
		public void setScreenOffsetY(double offsetY){
			XyLayer.this.displaySettingsData.offsetY = offsetY;
			if (XyLayer.this.displaySettingsData.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SCREEN) {
				XyLayer.this.rebuildDisplayCache();
			}
		}

		/**
		 * get the X scale factor used for screen coordinates.
		 */
		public double getScreenScaleX(){ return XyLayer.this.displaySettingsData.scaleX; }

		/**
		 * set the X scale factor used for screen coordinates.
		 */
		public void setScreenScaleX(double scaleX){
			XyLayer.this.displaySettingsData.scaleX = scaleX;
			if (XyLayer.this.displaySettingsData.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SCREEN) {
				XyLayer.this.rebuildDisplayCache();
			}
		}

		/**
		 * get the Y scale factor used for screen coordinates.
		 */
		public double getScreenScaleY(){
			return XyLayer.this.displaySettingsData.scaleY;
		}

		/**
		 * set the Y scale factor used for screen coordinates.
		 */
		public void setScreenScaleY(double scaleY){
			XyLayer.this.displaySettingsData.scaleY = scaleY;
			if(XyLayer.this.displaySettingsData.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SCREEN) {
				XyLayer.this.rebuildDisplayCache();
			}
		}

		//
		// Styles
		//

		/**
		 * @return default style given as a string
		 */
		public String getStyle() {
			if(this.layer.displaySettingsData.symbolOptionGroup.optionFixed != null){
				return this.layer.displaySettingsData.symbolOptionGroup.optionFixed.get().getIdentifier();
			}
			return null;
		}


		/**
		 * @return the symbol style with the given identifier, or null if there is none
		 *
		 * @param style description of the style
		 */
		private Option<SymbolPainter> getSymbolPainter(String style) {
			for (Option<SymbolPainter> odp: this.layer.displaySettingsData.getAllSymbolStyles()) {
				if (style.equals(odp.get().getIdentifier())) {
					return odp;
				}
			}
			return null;
		}

		private Option<SymbolPainter> getSymbolPainter(String style, Option<SymbolPainter> fallback) {
			Option<SymbolPainter> painter = getSymbolPainter(style);
			if (painter == null) {
				painter = fallback;
			}
			return painter;
		}

		/**
		 * @param style default style
		 */
		public void setStyle(String style) {
			// The "circle" style is the fallback for unknown identifiers. If "circle" itself is
			// missing, the option becomes null.
			Option<SymbolPainter> circle = getSymbolPainter("circle");
			Option<SymbolPainter> painter = getSymbolPainter(style, circle);

			this.layer.displaySettingsData.symbolOptionGroup.optionFixed = painter;

			this.layer.rebuildDisplayCache();
		}

		@SuppressWarnings("boxing")
		public void setStyles(String attributeName, Map<Object, String> styles) {

			// circle is the default, which we use as a fallback
			Option<SymbolPainter> circle = getSymbolPainter("circle");

			OptionMapping o = XyLayer.this.displaySettingsData.symbolOptionGroup.optionMappings.get(attributeName);
			if (o == null) {
				int index = data.getAttributeIndex(attributeName);
				Class<?> type = XyLayer.this.data.getAttributeTypes().get(index);
				if (DoubleUtils.isDoubleCompatibleClass(type)) {
					o = new NumericOptionMapping();
				}
				else {
					o = new DiscreteOptionMapping();
				}
				// Unlike the size, color and transparency setters, creating a new option mapping
				// does not trigger a rebuild on its own. The rebuild happens only in the branches
				// below.
				XyLayer.this.displaySettingsData.symbolOptionGroup.optionMappings.put(attributeName, o);
			}

			if (o instanceof DiscreteOptionMapping) {
				DiscreteOptionMapping c = (DiscreteOptionMapping)o;
				c.removeAllMappings();
				for(Map.Entry<Object, String> e: styles.entrySet()){
					Option<SymbolPainter> painter = getSymbolPainter(e.getValue(), circle);
					c.addMapping((String) e.getKey(), painter);
				}
				XyLayer.this.displaySettingsData.symbolOptionGroup.mappingAttributeName = attributeName;
				XyLayer.this.displaySettingsData.symbolOptionGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}

			if (o instanceof NumericOptionMapping) {
				NumericOptionMapping c = (NumericOptionMapping)o;
				c.removeAllMappings();
				for(Map.Entry<Object, String> e: styles.entrySet()){
					Option<SymbolPainter> painter = getSymbolPainter(e.getValue(), circle);
					c.addMapping(((Number) e.getKey()).doubleValue(), painter);
				}
				XyLayer.this.displaySettingsData.symbolOptionGroup.mappingAttributeName = attributeName;
				XyLayer.this.displaySettingsData.symbolOptionGroup.type = SelectorGroup.PropertyType.MAPPING;
				rebuildDisplayCache();
			}
		}

		@SuppressWarnings("unchecked")
		public Map<Object, String> getStyles(){
			String attributeName = XyLayer.this.displaySettingsData.symbolOptionGroup.mappingAttributeName;
			Map<Object, String> result = new LinkedHashMap<>();
			OptionMapping<SymbolPainter> o = XyLayer.this.displaySettingsData.symbolOptionGroup.optionMappings.get(attributeName);

			if (o instanceof DiscreteOptionMapping) {
				DiscreteOptionMapping<SymbolPainter> c = (DiscreteOptionMapping<SymbolPainter>)o;
				for(DiscreteOptionMapping.Entry<SymbolPainter> e: c.getMappings()){
					result.put(e.key, e.value.get().getIdentifier());
				}
			}

			if (o instanceof NumericOptionMapping) {
				NumericOptionMapping<SymbolPainter> c = (NumericOptionMapping<SymbolPainter>)o;
				for(NumericOptionMapping.Entry<SymbolPainter> e: c.getEntries()){
					result.put(e.key, e.value.get().getIdentifier());
				}
			}

			return result;
		}

		public List<String> getAvailableStyles() {
			List<String> styleNames = new ArrayList<>();
			for (Option<SymbolPainter> odp: this.layer.displaySettingsData.getAllSymbolStyles()) {
				styleNames.add(odp.get().getIdentifier());
			}
			return styleNames;
		}

		//
		// /Styles
		//
	}
}
