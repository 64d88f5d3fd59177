/*
 * Turns traffic count stations into a map layer that draws each station's point, its counted
 * network link, the connector between them and a symbol, and that keeps observed and simulated
 * volumes per hour key. Stations come in through loadCarCounts or the V1 data reader, both of
 * which fill countsData and rebuild the point quadtree countQT. The link quadtree linkQT and the
 * network-layer reference are built lazily from display, once a network dataset is set. Loading an
 * events dataset hooks collectors that fill simVolumes and, on the final event, recompute the
 * extent and convex hull. Style and configuration persistence are delegated to CarCountsStylesIO,
 * and the legend is rebuilt from the link display groups.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.FirstEventHandler;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.data.coords.BoundingBoxCalculator;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.utils.swing.IconCreator;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;
import com.welrania.via.extensions.carcounts.data.Count;
import com.welrania.via.extensions.carcounts.data.Counts;
import com.welrania.via.extensions.carcounts.data.Volume;
import com.welrania.via.extensions.carcounts.layer.analysiswindow.AnalysisWindow;
import com.welrania.via.extensions.carcounts.layer.attributes.ConnectionLengthAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.CountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.CountGEHAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.CountLinkIdAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.CountStationIdAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.CountVolumeAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.CountVolumeAttribute.CountVolumeType;
import com.welrania.via.extensions.carcounts.layer.attributes.LinkCapacityAttribute;
import com.welrania.via.gui.LongTextDialog;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.network.LinkImpl;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.ints.Int2DoubleArrayMap;
import it.unimi.dsi.fastutil.ints.Int2DoubleMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CarCountsLayer extends AbstractLayer implements StylesLayer {

	public static final String LAYER_TYPE_NAME	= "Traffic Counts (Car)";

	/**
	 * Created in the constructor after displaySettingsData; its dataLoadPanel also receives
	 * progress text while events are read.
	 */
	final SettingsPanel settingsPanel;
	/**
	 * Set by setEventsDataSet only after all event handlers have been registered on it.
	 */
	EventsDataset eventsDataSet = null;

	private NetworkDataset networkDataSet = null;
	/**
	 * Null until display finds a NetworkLayerImpl showing the same dataset; setNetworkDataSet
	 * resets it to null so the next display searches again.
	 */
	private NetworkLayer network = null;
	private AnalysisWindow analysisWindow = null;
	/**
	 * Stays null until calcExtent finds at least one coordinate or resolvable link.
	 */
	private Extent extent = null;
	/**
	 * Point index over station coordinates; null until stations are loaded, and the nearest-count
	 * lookups return null while it is null.
	 */
	private VisualQuadTree<CountStationData> countQT = null;
	/**
	 * Index over the counted links' from/to boxes, built only in loadNetworkLayer and holding only
	 * stations whose link exists in the network.
	 */
	private VisualAreaQuadTree<CountStationData> linkQT = null;

	/**
	 * Keyed by link id in insertion order, so a second station on the same link replaces the
	 * first; every draw and write pass iterates this map.
	 */
	final Map<Id, CountStationData> countsData = new LinkedHashMap<>();
	/**
	 * Listeners told about scale factor changes; the analysis window registers itself here when
	 * first opened.
	 */
	final List<ValueChangedListener> scaleFactorListeners = new ArrayList<>(3);
	final CarCountsDisplaySettingsData displaySettingsData ;
	
	private final BuiltinAttributesFactory attributesFactory = new BuiltinAttributesFactory();
	/**
	 * Attribute registry that keeps only CountAttribute instances; addAttribute drops any other
	 * Attribute without error.
	 */
	private final AttributesManager<CountAttribute> attributes = new AttributesManager<CountAttribute>() {

		@Override
		public void addAttribute(Attribute attribute) {
			if (attribute instanceof CountAttribute) {
				add((CountAttribute) attribute);
			}
		};
	};


	/**
	 * Registers the count attributes, each under a fresh random UUID string: station id, link id,
	 * the three volume kinds for each boolean flag, GEH and connection length for both flags.
	 * displaySettingsData must exist before updateLegend runs, because the legend is built from
	 * its link groups.
	 */
	public CarCountsLayer(final ViaModel model) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		this.displaySettingsData = new CarCountsDisplaySettingsData(this);
		this.settingsPanel = new SettingsPanel(this);
		
		attributes.addAttribute(new CountStationIdAttribute(attributesFactory, UUID.randomUUID().toString(), this));
		attributes.addAttribute(new CountLinkIdAttribute(attributesFactory, UUID.randomUUID().toString(), this));
		
		attributes.addAttribute(new CountVolumeAttribute(attributesFactory, UUID.randomUUID().toString(), this, CountVolumeType.absoluteSimValue, true));
		attributes.addAttribute(new CountVolumeAttribute(attributesFactory, UUID.randomUUID().toString(), this, CountVolumeType.absoluteRealValue, true));
		attributes.addAttribute(new CountVolumeAttribute(attributesFactory, UUID.randomUUID().toString(), this, CountVolumeType.relativeSimToRealValue, true));
		
		attributes.addAttribute(new CountVolumeAttribute(attributesFactory, UUID.randomUUID().toString(), this, CountVolumeType.absoluteSimValue, false));
		attributes.addAttribute(new CountVolumeAttribute(attributesFactory, UUID.randomUUID().toString(), this, CountVolumeType.absoluteRealValue, false));
		attributes.addAttribute(new CountVolumeAttribute(attributesFactory, UUID.randomUUID().toString(), this, CountVolumeType.relativeSimToRealValue, false));
		
		attributes.addAttribute(new CountGEHAttribute(attributesFactory, UUID.randomUUID().toString(), this, false));
		attributes.addAttribute(new CountGEHAttribute(attributesFactory, UUID.randomUUID().toString(), this, true));
		
		attributes.addAttribute(new ConnectionLengthAttribute(attributesFactory, UUID.randomUUID().toString(), this, false));
		attributes.addAttribute(new ConnectionLengthAttribute(attributesFactory, UUID.randomUUID().toString(), this, true));
		
		updateLegend();
	}

	/**
	 * Adds each count to countsData with its volumes, then sizes the point quadtree from the
	 * bounding box of the coordinates before inserting, since the tree is built with fixed bounds.
	 * Links are checked against the network only if a network dataset is already set; missing ids
	 * are then listed, one per line, in a dialog. For example, three missing links give the
	 * message "A total of 3 links referenced by the count stations could not be found in the
	 * network."
	 */
	void loadCarCounts(final Counts carCounts) {
		// Read count stations
		final BoundingBoxCalculator bbc = new com.welrania.utils.data.coords.BoundingBoxCalculator();
		final Set<Id> missingLinks = new ObjectOpenHashSet<>(100);
		for (final Count c : carCounts.getCounts().values()) {
			final CountStationData data = new CountStationData(c.getLinkId(), c.getCountingStationId(), c.getCoord());
			for (Map.Entry<Integer, Volume> e : c.getVolumes().entrySet()) {
				// Volume keys are unboxed to int, so realVolumes holds one double per integer key.
				data.realVolumes.put(e.getKey().intValue(), e.getValue().getValue());
			}
			countsData.put(data.linkId, data);
			if (c.getCoord() != null) {
				bbc.addPoint(c.getCoord().getX(), c.getCoord().getY());
			}
			if (networkDataSet != null && networkDataSet.getNetwork().getLink(data.linkId) == null) {
				missingLinks.add(data.linkId);
			}
		}
		countQT = new VisualQuadTree<>(bbc.getMinX(), bbc.getMinY(), bbc.getMaxX(), bbc.getMaxY(), new CountAdaptor());
		// Second pass, because the tree cannot be created until every coordinate has widened the
		// bounding box; stations without a coordinate never enter countQT.
		for (final Count c : carCounts.getCounts().values()) {
			if (c.getCoord() != null) {
				countQT.put(countsData.get(c.getLinkId()));
			}
		}

		if (!missingLinks.isEmpty()) {
			// The size times 10 is only an initial capacity; the builder grows for longer ids.
			final StringBuilder sb = new StringBuilder(missingLinks.size()*10);
			for (Iterator<Id> it = missingLinks.iterator(); it.hasNext(); ) {
				final Id linkId = it.next();
				sb.append(linkId.toString());
				sb.append(IOUtils.NATIVE_NEWLINE);
			}
			final String start;
			if (missingLinks.size() == 1) {
				start = "One link";
			} else {
				start = "A total of " + missingLinks.size() + " links";
			}
			new LongTextDialog("Loading Count Stations").display(start + " referenced by the count stations could not be found in the network.", sb.toString());
		}
	}

	public CountStationData getNearestCount(final double x, final double y) {
		if (countQT == null) {
			return null;
		}
		return countQT.getNearest(x, y);
	}

	/**
	 * Returns every station tied for nearest, or null when no stations have been loaded.
	 */
	public Collection<CountStationData> getNearestCounts(final double x, final double y) {
		if (countQT == null) {
			return null;
		}
		return countQT.getAllNearest(x, y);
	}

	/**
	 * Searches the counted links rather than station points, and returns null until
	 * loadNetworkLayer has built linkQT.
	 */
	public CountStationData getNearestCountLink(final double x, final double y) {
		if (linkQT == null) {
			return null;
		}
		return linkQT.getNearest(x, y);
	}

	/**
	 * strict is passed to the tree's region walk unchanged; countQT must already be built.
	 */
	public void forEachCountInRegion(final double minX, final double minY, final double maxX, final double maxY, final VisualQuadTree.Visitor<CountStationData> visitor) {
		final boolean strict = true;
		countQT.forEachInRegion(minX, minY, maxX, maxY, visitor, strict);
	}

	/**
	 * Same walk over linkQT, which exists only after a matching network layer was found.
	 */
	public void forEachCountLinkInRegion(final double minX, final double minY, final double maxX, final double maxY, final VisualAreaQuadTree.Visitor<CountStationData> visitor) {
		final boolean strict = true;
		linkQT.forEachInRegion(minX, minY, maxX, maxY, visitor, strict);
	}

	/**
	 * Scans the model's layers for a NetworkLayerImpl whose dataset is this layer's network
	 * dataset, by identity. On a match it adds the two link capacity attributes and builds linkQT
	 * from the bounding box of all counted links' end nodes, then inserts only stations whose link
	 * resolves. With no match network is left null, so display will try again on the next draw.
	 */
	private void loadNetworkLayer() {
		for (Layer layer : model.getLayers()) {
			if (layer instanceof NetworkLayerImpl) {
				NetworkLayerImpl nl = ((NetworkLayerImpl)layer);
				if (nl.getNetworkDataset() == this.networkDataSet) {
					this.network = nl;
					
					attributes.addAttribute(new LinkCapacityAttribute(attributesFactory, UUID.randomUUID().toString(), this, true));
					attributes.addAttribute(new LinkCapacityAttribute(attributesFactory, UUID.randomUUID().toString(), this, false));
					
					final BoundingBoxCalculator bbc = new com.welrania.utils.data.coords.BoundingBoxCalculator();
					for (CountStationData c : countsData.values()) {
						final Link link = nl.getNetwork().getLink(c.linkId);
						if (link != null) {
							bbc.addPoint(link.getFromNode().getX(), link.getFromNode().getY());
							bbc.addPoint(link.getToNode().getX(), link.getToNode().getY());
						}
					}
					linkQT = new VisualAreaQuadTree<>(bbc.getMinX(), bbc.getMinY(), bbc.getMaxX(), bbc.getMaxY(), new LinkAdaptor(nl.getNetwork(), nl), 100);
					for (CountStationData c : countsData.values()) {
						if (c.linkId != null && nl.getNetwork().getLink(c.linkId) != null) {
							linkQT.put(c);
						}
					}
					// Stops at the first matching network layer, so a later layer on the same
					// dataset is never used.
					return;
				}
			}
		}
		this.network = null;
	}

	/**
	 * Wires three handlers onto the events dataset: the volume collector writing into countsData,
	 * a final-event handler that recomputes extent and hull once all events are read, and a
	 * first-event handler that attaches a progress listener. The collector gets 3600*30 as its
	 * first argument.
	 */
	void setEventsDataSet(EventsDataset dataSet) {
		settingsPanel.dataLoadPanel.showLoadButton();

		final SimVolumesCollector simVolCollector = new SimVolumesCollector(3600*30, settingsPanel.dataLoadPanel, countsData);
		dataSet.addEventHandler(simVolCollector);
		dataSet.addEventHandler(new FinalEventHandler() {
			@Override
			public void reset() {
			}
			@Override
			public void handleEvent(FinalEvent event) {
				calcExtent();
				createConvexHull();
			}
		});
		dataSet.addEventHandler(new FirstEventHandler() {
			@Override
			public void reset() {
			}
			@Override
			public void handleEvent(FirstEvent event) {
				event.getProgressObserver().addProgressListener(new ProgressListener() {
					@Override
					public void statusUpdate(double current, double max) {
						// current is truncated to int, so the label changes only when it lands on
						// a multiple of 100; for example current 2500000 shows "#2.5m".
						if (((int)current % 100) == 0) {
							settingsPanel.dataLoadPanel.setInfo("#" + (current/1e6) + "m");
						}
					}
				});
			}
		});
		eventsDataSet = dataSet;
	}

	/**
	 * Clearing network forces display to look up the matching network layer and rebuild linkQT for
	 * the new dataset.
	 */
	void setNetworkDataSet(final NetworkDataset dataSet) {
		this.networkDataSet = dataSet;
		this.network = null;
	}

	public NetworkDataset getNetworkDataSet() {
		return this.networkDataSet;
	}

	public NetworkLayer getNetworkLayer() {
		return this.network;
	}

	public CarCountsDisplaySettingsData getCarCountsDisplaySettingsData() {
		return this.displaySettingsData;
	}

	/**
	 * Iterates countsData in insertion order; the iterator's remove is not overridden here.
	 */
	public CountStationDataIterator countStationDataIterator() {
		return new CountStationDataIterator() {
			Iterator<CountStationData> iter = countsData.values().iterator();
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}
			@Override
			public CountStationData next() {
				return iter.next();
			}
			
		};
	}

	public void addScaleFactorChangeListeners(final ValueChangedListener listener) {
		this.scaleFactorListeners.add(listener);
	}

	public void removeScaleFactorChangeListeners(final ValueChangedListener listener) {
		this.scaleFactorListeners.remove(listener);
	}

	@Override
	public void display(final ViaDrawer drawer, final float time) {
		boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
		Preferences.KnownCrs crs = null;
		if (useTargetCrs) {
			drawer.getPainter().applyTargetCrs();
			crs = drawer.getPainter().getTargetCrs();
		}
		final CoordinateTransformation transformation;
		transformation = (useTargetCrs ? 
			CoordinateTransformationFactory.getTransformation(
				drawer.getPainter().getBaseCrs().getDescription(), 
				crs.getDescription()) 
				: new IdentityTransformation()
		);
		

		// Lazy hookup of the network layer and link index; it runs on every draw until a matching
		// layer is found.
		if (this.network == null && this.networkDataSet != null) {
			loadNetworkLayer();
		}

		// Connectors need both a station coordinate and the network layer, so stations without a
		// coordinate are skipped here.
		if (this.displaySettingsData.showConnections && this.network != null) {
			final ConnectorDisplayVisitor connectorVisitor = new ConnectorDisplayVisitor(drawer, this, this.network, time, transformation);
			for (CountStationData data : this.countsData.values()) {
				if (data.isActive && data.coordinate != null) {
					connectorVisitor.visit(data);
				}
			}
		}
		if (this.displaySettingsData.showCoords) {
			final CoordinateDisplayVisitor coordinateVisitor = new CoordinateDisplayVisitor(drawer, this, time, transformation);
			final CoordinateLabelDisplayVisitor coordinateLabelDisplayVisitor = new CoordinateLabelDisplayVisitor(drawer, this, time, transformation);
			for (CountStationData data : this.countsData.values()) {
				if (data.isActive && data.coordinate != null) {
					coordinateVisitor.visit(data);
					if (this.displaySettingsData.showCoordLabels) {
						coordinateLabelDisplayVisitor.visit(data);
					}
				}
			}
		}
		// Link drawing runs whenever the network layer is known, even for stations without a
		// coordinate.
		if (this.displaySettingsData.showLinks && this.network != null) {
			final LinkDisplayVisitor linkVisitor = new LinkDisplayVisitor(drawer, this, this.network, time, transformation);
			final LinkLabelDisplayVisitor labelVisitor = new LinkLabelDisplayVisitor(drawer, this, this.network, time, transformation);
			
			for (CountStationData data : this.countsData.values()) {
				if (data.isActive) {
					linkVisitor.visit(data);
					if (this.displaySettingsData.showLinkLabels) {
						labelVisitor.visit(data);
					}
				}
			}
		}
		if (this.displaySettingsData.showSymbols) {
			// Symbols are drawn even when network is null; the visitor receives the null layer as
			// is.
			final SymbolDisplayVisitor symbolVisitor = new SymbolDisplayVisitor(drawer, this, this.network, time, transformation);
			for (CountStationData data : this.countsData.values()) {
				if (data.isActive) {
					symbolVisitor.visit(data);
				}
			}
		}
	}

	/**
	 * Per-station record shared by the quadtrees, the draw visitors, the data writer and reader,
	 * and the analysis window. Volume maps are keyed by int, as filled from the count file or the
	 * event collector; isActive starts true and gates every draw pass.
	 */
	public static class CountStationData {
		public final Int2DoubleMap realVolumes = new Int2DoubleArrayMap();
		public final Int2DoubleMap simVolumes = new Int2DoubleArrayMap();
		public final Id linkId;
		public final String name;
		public final Coord coordinate;
		public boolean isActive = true;

		public CountStationData(final Id linkId, final String name, final Coord coordinate) {
			this.linkId = linkId;
			this.name = name;
			this.coordinate = coordinate;
		}
	}

	/**
	 * Returns the live map, not a copy, so callers see and may change the layer's state.
	 */
	public Map<Id, CountStationData> getCountData() {
		return this.countsData;
	}

	@Override
	public JPanel getSettingsPanel() {
		return this.settingsPanel;
	}

	/**
	 * Grows a bounding box over every station coordinate and both ends of each resolvable link,
	 * preferring the network layer's link coordinates and falling back to the dataset's nodes. cnt
	 * counts stations with a coordinate plus resolved links; if it stays 0 the previous extent is
	 * kept, which is null before the first success.
	 */
	private void calcExtent() {
		BoundingBoxCalculator bbc = new BoundingBoxCalculator();
		int cnt = 0;
		for (CountStationData csd : countsData.values()) {
			if (csd.coordinate != null) {
				bbc.addPoint(csd.coordinate.getX(), csd.coordinate.getY());
				cnt++;
			}
			if (csd.linkId != null) {
				if (this.network != null) {
					final com.welrania.via.layers.network.Link link = this.network.getLink(csd.linkId);
					if (link != null) {
						bbc.addPoint(link.getFromX(), link.getFromY());
						bbc.addPoint(link.getToX(), link.getToY());
						cnt++;
					}
				} else if (this.networkDataSet != null) {
					final Link link = this.networkDataSet.getNetwork().getLink(csd.linkId);
					if (link != null) {
						bbc.addPoint(link.getFromNode().getX(), link.getFromNode().getY());
						bbc.addPoint(link.getToNode().getX(), link.getToNode().getY());
						cnt++;
					}
				}
			}
		}
		if (cnt > 0) {
			// Extent takes floats, so the double bounds are narrowed here.
			this.extent = new Extent((float) bbc.getMinX(), (float) bbc.getMinY(), (float) bbc.getMaxX(), (float) bbc.getMaxY());
		}
	}

	/**
	 * Feeds the same points as calcExtent into a ConvexHull, then copies the hull vertices into
	 * convexHullPoints in the order the hull iterator returns them; the array is sized from
	 * pointsCount before the copy.
	 */
	private void createConvexHull() {
		ConvexHull convexHull = new ConvexHull();
		for (CountStationData csd : countsData.values()) {
			if (csd.coordinate != null) {
				final double x = csd.coordinate.getX();
				final double y = csd.coordinate.getY();
				convexHull.addPoint(x, y);
			}
			if (csd.linkId != null) {
				if (this.network != null) {
					final com.welrania.via.layers.network.Link link = this.network.getLink(csd.linkId);
					if (link != null) {
						convexHull.addPoint(link.getFromX(), link.getFromY());
						convexHull.addPoint(link.getToX(), link.getToY());
					}
				} else if (this.networkDataSet != null) {
					Link link = networkDataSet.getNetwork().getLink(csd.linkId);
					if (link != null) {
						convexHull.addPoint(link.getFromNode().getX(), link.getFromNode().getY());
						convexHull.addPoint(link.getToNode().getX(), link.getToNode().getY());
					}
				}
			}
		}
		final ConvexHull.PointIterator pti = convexHull.getHull();
		convexHullPoints = new Point2D[pti.pointsCount()];
		int i = 0;
		while (pti.hasNext()) {
			// next() only advances the iterator; the coordinates are then read through x() and
			// y().
			pti.next();
			convexHullPoints[i] = new Point2D.Double(pti.x(), pti.y());
			i++;
		}
	}

	@Override
	public Extent getExtent() {
		return this.extent;
	}

	@Override
	public float getMinTime() {
		return 0.0f;
	}

	@Override
	public float getMaxTime() {
		// Reports a fixed time range from 0 to 86400, that is 24 times 3600, whatever data is
		// loaded.
		return 24*3600.0f;
	}

	void requestRedraw() {
		model.requestRedraw();
	}

	public static interface ValueChangedListener {
		void valueChanged(String name, double oldValue, double newValue);
	}

	/**
	 * Rebuilds the legend entries for link styling from the color, transparency and width groups.
	 * A group counts as one value unless it is in MAPPING mode, where the count is the size of its
	 * mapping. When all three counts are 1, a single entry built from the fixed values is shown.
	 * Otherwise each mapped group gets a header entry plus one icon per mapping entry, drawn with
	 * the fixed defaults for the other two properties.
	 */
	public void updateLegend() {
		final ViaLegend legend = model.getLegend();
		// Clears only this layer's entries before adding new ones, so repeated calls do not stack
		// duplicates.
		legend.removeAll(this);
		// update legend for links
		final ColorGroup colorGroup = this.displaySettingsData.linkColorGroup;
		final FloatGroup transparencyGroup = this.displaySettingsData.linkTransparencyGroup;
		final FloatGroup widthGroup = this.displaySettingsData.linkWidthGroup;
		int numColors = colorGroup.type == SelectorGroup.PropertyType.MAPPING ? colorGroup.colorMappings.get(colorGroup.mappingAttributeName).size() : 1;
		int numTransparencies = transparencyGroup.type == SelectorGroup.PropertyType.MAPPING ? transparencyGroup.floatMappings.get(transparencyGroup.mappingAttributeName).size() : 1;
		int numWidths = widthGroup.type == SelectorGroup.PropertyType.MAPPING ? widthGroup.floatMappings.get(widthGroup.mappingAttributeName).size() : 1;
		final int defaultColor = 0xFF000000;
		final float defaultTransparency = 0.0f;
		final float defaultWidth = 2.0f;
		// A MAPPING group whose mapping has exactly one entry also lands here, showing the fixed
		// values instead of that entry.
		if (numColors == 1 && numTransparencies == 1 && numWidths == 1) {
			// non-mapping entry
			int color = colorGroup.colorFixed;
			float width = widthGroup.floatFixed;
			color = ColorUtils.applyTransparency(color, transparencyGroup.floatFixed);
			legend.addEntry(this, "counts:links", createLinkIcon(color, width), "Car Counts: Links");
		} else {
			// For example, a numeric color mapping with 5 entries gives a header "Links: " plus
			// the attribute name and 5 icons keyed "counts:links.colors." plus each value.
			if (numColors > 1) {
				legend.addEntry(this, "counts:links.colors", null, "Links: " + colorGroup.mappingAttributeName);
				final ColorMapping cm = colorGroup.colorMappings.get(colorGroup.mappingAttributeName);
				if (cm instanceof NumericColorMapping) {
					final NumericColorMapping ncm = (NumericColorMapping) cm;
					for (NumericColorMapping.Entry e : ncm.getEntries()) {
						int linkColor = ColorUtils.applyTransparency(e.argb, defaultTransparency);
						legend.addEntry(this, "counts:links.colors." + e.value, createLinkIcon(linkColor, defaultWidth), Double.toString(e.value));
					}
				}
				if (cm instanceof DiscreteColorMapping) {
					final DiscreteColorMapping dcm = (DiscreteColorMapping) cm;
					for (DiscreteColorMapping.Entry e : dcm.getMappings()) {
						int linkColor = ColorUtils.applyTransparency(e.argb, defaultTransparency);
						legend.addEntry(this, "counts:links.colors." + e.value, createLinkIcon(linkColor, defaultWidth), e.value);
					}
				}
			}
			if (numTransparencies > 1) {
				legend.addEntry(this, "counts:links.transparencies", null, "Links: " + transparencyGroup.mappingAttributeName);
				final FloatMapping fm = transparencyGroup.floatMappings.get(transparencyGroup.mappingAttributeName);
				if (fm instanceof NumericFloatMapping) {
					final NumericFloatMapping nfm = (NumericFloatMapping) fm;
					for (NumericFloatMapping.Entry e : nfm.getEntries()) {
						// Transparency icons keep the default opaque black color and width 2, so
						// only the transparency differs between entries.
						int linkColor = ColorUtils.applyTransparency(defaultColor, e.value);
						legend.addEntry(this, "counts:links.transparencies." + e.key, createLinkIcon(linkColor, defaultWidth), Double.toString(e.key));
					}
				}
				if (fm instanceof DiscreteFloatMapping) {
					final DiscreteFloatMapping dfm = (DiscreteFloatMapping) fm;
					for (DiscreteFloatMapping.Entry e : dfm.getMappings()) {
						int linkColor = ColorUtils.applyTransparency(defaultColor, e.value);
						legend.addEntry(this, "counts:links.transparencies." + e.key, createLinkIcon(linkColor, defaultWidth), e.key);
					}
				}
			}
			if (numWidths > 1) {
				legend.addEntry(this, "counts:links.widths", null, "Links: " + widthGroup.mappingAttributeName);
				final FloatMapping fm = widthGroup.floatMappings.get(widthGroup.mappingAttributeName);
				if (fm instanceof NumericFloatMapping) {
					final NumericFloatMapping nfm = (NumericFloatMapping) fm;
					for (NumericFloatMapping.Entry e : nfm.getEntries()) {
						// Width icons differ only by stroke width e.value; color and transparency
						// stay at the defaults.
						int linkColor = ColorUtils.applyTransparency(defaultColor, defaultTransparency);
						legend.addEntry(this, "counts:links.widths." + e.key, createLinkIcon(linkColor, e.value), Double.toString(e.key));
					}
				}
				if (fm instanceof DiscreteFloatMapping) {
					final DiscreteFloatMapping dfm = (DiscreteFloatMapping) fm;
					for (DiscreteFloatMapping.Entry e : dfm.getMappings()) {
						int linkColor = ColorUtils.applyTransparency(defaultColor, defaultTransparency);
						legend.addEntry(this, "counts:links.widths." + e.key, createLinkIcon(linkColor, e.value), e.key);
					}
				}
			}
		}
	}

	/**
	 * Draws a 16 by 16 icon with a single diagonal line from the lower left to the upper right, in
	 * the given ARGB color and stroke width.
	 */
	private Icon createLinkIcon(final int color, final float width) {
		final Icon icon = IconCreator.createIcon(16, 16, new IconCreator.IconPainter() {
			@Override
			public void paint(Graphics2D g) {
				g.setColor(ColorUtils.int2color(color));
				g.setStroke(new BasicStroke(width));
				g.drawLine(2, 14, 14, 2);
			}
		});
		return icon;
	}

	@Override
	public LayerDataWriter getDataWriter() {
		return new DataWriter_V1(this);
	}

	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		if (writerVersion == 1) {
			return new DataReader_V1(this);
		}
		return null;
	}

	/**
	 * Writes the station count, then per station: link id as UTF, a flag and the name, a flag and
	 * two coordinate doubles, then the real and simulated volumes as a size followed by int key
	 * and double value pairs. DataReader_V1 reads the fields back in exactly this order, so both
	 * must change together.
	 */
	private static class DataWriter_V1 implements LayerDataWriter {
		private final CarCountsLayer layer;
		DataWriter_V1(final CarCountsLayer layer) {
			this.layer = layer;
		}
		@Override
		public long getVersion() {
			return 1;
		}
		@Override
		public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
			stream.writeInt(this.layer.countsData.size());
			for (CountStationData data : this.layer.countsData.values()) {
				// linkId is written unconditionally, so every saved station must have a non-null
				// link id.
				stream.writeUTF(data.linkId.toString());
				final boolean hasName = data.name != null;
				stream.writeBoolean(hasName);
				if (hasName) {
					stream.writeUTF(data.name);
				}
				final boolean hasCoord = data.coordinate != null;
				stream.writeBoolean(hasCoord);
				if (hasCoord) {
					stream.writeDouble(data.coordinate.getX());
					stream.writeDouble(data.coordinate.getY());
				}
				stream.writeInt(data.realVolumes.size());
				for (ObjectIterator<Int2DoubleMap.Entry> it = data.realVolumes.int2DoubleEntrySet().iterator(); it.hasNext(); ) {
					Int2DoubleMap.Entry e = it.next();
					stream.writeInt(e.getIntKey());
					stream.writeDouble(e.getDoubleValue());
				}
				stream.writeInt(data.simVolumes.size());
				for (ObjectIterator<Int2DoubleMap.Entry> it = data.simVolumes.int2DoubleEntrySet().iterator(); it.hasNext(); ) {
					Int2DoubleMap.Entry e = it.next();
					stream.writeInt(e.getIntKey());
					stream.writeDouble(e.getDoubleValue());
				}
			}
		}
		@Override
		public Map<String, Dataset> getDataDependencies() {
			if (this.layer.networkDataSet != null) {
				Map<String, Dataset> dependencies = new HashMap<>();
				dependencies.put("network", this.layer.networkDataSet);
				return dependencies;
			}
			return null; // no data dependencies
		}
	}

	private static class DataReader_V1 implements LayerDataReader {
		private final CarCountsLayer layer;
		DataReader_V1(final CarCountsLayer layer) {
			this.layer = layer;
		}
		@Override
		public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
			int nOfLinks = stream.readInt();
			for (int i = 0; i < nOfLinks; i++) {
				// Link ids go through IdCache, so equal strings resolve to the Id used as the
				// countsData key.
				Id linkId = IdCache.get(stream.readUTF());
				String name = null;
				if (stream.readBoolean()) {
					name = stream.readUTF();
				}
				Coord c = null;
				if (stream.readBoolean()) {
					// Java evaluates arguments left to right, so x is read before y, matching the
					// writer's order.
					c = new CoordImpl(stream.readDouble(), stream.readDouble());
				}
				CountStationData data = new CountStationData(linkId, name, c);
				int nOfRealVolumes = stream.readInt();
				for (int j = 0; j < nOfRealVolumes; j++) {
					int hour = stream.readInt();
					double vol = stream.readDouble();
					data.realVolumes.put(hour, vol);
				}
				int nOfSimVolumes = stream.readInt();
				for (int j = 0; j < nOfSimVolumes; j++) {
					int hour = stream.readInt();
					double vol = stream.readDouble();
					data.simVolumes.put(hour, vol);
				}
				this.layer.countsData.put(data.linkId, data);
			}
			// The point tree, as loadCarCounts builds it: bounds first, then the stations with a
			// coordinate.
			final BoundingBoxCalculator bbc = new BoundingBoxCalculator();
			for (CountStationData data : this.layer.countsData.values()) {
				if (data.coordinate != null) {
					bbc.addPoint(data.coordinate.getX(), data.coordinate.getY());
				}
			}
			this.layer.countQT = new VisualQuadTree<>(bbc.getMinX(), bbc.getMinY(), bbc.getMaxX(), bbc.getMaxY(), new CountAdaptor());
			for (CountStationData data : this.layer.countsData.values()) {
				if (data.coordinate != null) {
					this.layer.countQT.put(data);
				}
			}
		}
		@Override
		public void setDataDependencies(final Map<String, Dataset> dependencies) {
			if (dependencies != null && dependencies.containsKey("network")) {
				this.layer.networkDataSet = (NetworkDataset) dependencies.get("network");
			}
		}
	}

	@Override
	public void saveStyle(Group style) {
		CarCountsStylesIO.saveStyle(style, this);
	}

	/**
	 * Controls are refreshed after loading so the settings panel shows the loaded style, then a
	 * redraw applies it.
	 */
	@Override
	public void loadStyle(Group style) {
		CarCountsStylesIO.loadStyle(style, this);
		settingsPanel.updateControls();
		requestRedraw();
	}

	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		CarCountsStylesIO.storeConfiguration(config, this);
	}
	@Override
	public void loadConfiguration(Group config) {
		// The base class loads its part first, then the count-specific settings on top, mirroring
		// storeConfiguration.
		super.loadConfiguration(config);
		CarCountsStylesIO.loadConfiguration(config, this);
		settingsPanel.updateControls();
		requestRedraw();
	}

	/**
	 * Opens or creates the analysis window first, so selectStation always has a window to act on.
	 */
	public void showAnalysisWindow(final CountStationData data) {
		showAnalysisWindow();
		this.analysisWindow.selectStation(data);
	}

	/**
	 * The window is created only once: centred on the settings panel's window, given the live
	 * count map and current scale factor, and registered for scale factor changes. Later calls
	 * only make it visible again.
	 */
	void showAnalysisWindow() {
		if (this.analysisWindow == null) {
			this.analysisWindow = new AnalysisWindow(this.model);
			
			final Window parent = SwingUtilities.getWindowAncestor(settingsPanel);
			SwingUtils.centerFrameOnParent(this.analysisWindow, parent);
			this.analysisWindow.setCounts(getCountData(), this.displaySettingsData.getScaleFactor());
			addScaleFactorChangeListeners(this.analysisWindow);
		}
		this.analysisWindow.setVisible(true);
	}
	
	AttributesManager<CountAttribute> attributes() {
		return attributes;
	}

	/**
	 * Reads a station's coordinate for countQT; only stations with a coordinate are ever inserted,
	 * so coordinate is non-null here.
	 */
	static class CountAdaptor implements VisualQuadTree.ObjectAdaptor<CountStationData> {
		@Override
		public double getX(CountStationData count) {
			return count.coordinate.getX();
		}
		@Override
		public double getY(CountStationData count) {
			return count.coordinate.getY();
		}
	}

	/**
	 * Places stations in linkQT by their counted link, using the network the tree was built for.
	 */
	static class LinkAdaptor implements VisualAreaQuadTree.ObjectAdaptor<CountStationData> {
		private final Network network;
		private final NetworkLayer layer;
		public LinkAdaptor(final Network network, final NetworkLayer layer) {
			this.network = network;
			this.layer = layer;
		}
		@Override
		public double calcDistance(double x, double y, CountStationData count) {
			final Link link = this.network.getLink(count.linkId);
			final LinkImpl linkImpl = new LinkImpl(2, new float[] {
					(float) link.getFromNode().getX(), (float) link.getFromNode().getY(),
					(float) link.getToNode().getX(), (float) link.getToNode().getY()
				}, link);
			final float offset = NetworkUtils.getAdjustedOffset(this.layer.getOffset(), false);
			return NetworkUtils.calcDistance(x, y, linkImpl, offset, this.network.useLinkDetails());
		}
		@Override
		public VisualAreaQuadTree.Rect getBounds(CountStationData count) {
			final Link link = this.network.getLink(count.linkId);
			final float fx = (float) link.getFromNode().getX();
			final float fy = (float) link.getFromNode().getY();
			final float tx = (float) link.getToNode().getX();
			final float ty = (float) link.getToNode().getY();
			return new VisualAreaQuadTree.Rect(Math.min(fx, tx), Math.min(fy, ty), Math.max(fx, tx), Math.max(fy, ty));
		}
	}
}
