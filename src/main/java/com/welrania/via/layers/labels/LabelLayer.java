/*
 * Implements a map layer that draws point labels from a LabelDataset and lets the user pick them
 * by mouse position. setLabelDataset swaps the dataset, replaces the dataset-derived attributes in
 * the layer's attributes manager and triggers dataChanged, which recomputes the extent, the convex
 * hull and the spatial quadtree used by display and nearest-label queries. Label edits through
 * addLabel, removeLabel and updatedLabel choose between a cheap quadtree update with redraw and a
 * full dataChanged rebuild depending on where the label lies relative to the current extent.
 * Persistence stores no bytes of its own: the writer and reader pass the dataset as a dependency
 * under the key "labeldata", and styles and configuration go through LabelStylesIO.
 */
package com.welrania.via.layers.labels;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.Transformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.labels.attributes.DiscreteLabelAttribute;
import com.welrania.via.layers.labels.attributes.DiscreteLabelAttributeImpl;
import com.welrania.via.layers.labels.attributes.LabelAttribute;
import com.welrania.via.layers.labels.attributes.NumericLabelAttribute;
import com.welrania.via.layers.labels.attributes.NumericLabelAttributeImpl;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.layers.labels.data.LabelDataset;
import com.welrania.via.layers.labels.display.DisplayVisitor;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.queries.Position;
import com.welrania.via.utils.ConvexHull;

import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.JPanel;

/**
 * Implements a label layer.
 */
public class LabelLayer extends AbstractLayer implements StylesLayer {

	public static final String LAYER_TYPE_NAME = "Labels";

	/**
	 * Shared by all label layers; every attribute built here receives this one factory instance.
	 */
	private static BuiltinAttributesFactory attributeFactory = new BuiltinAttributesFactory();
	
	/** Radius for finding nearest label to a mouse position */
	private double pixelSearchRadius = 15.0;
	
	SettingsPanel settingsPanel = null;
	
	/**
	 * Spatial index over all labels within the current extent; null until the first dataChanged,
	 * so getNearestLabel returns null before a dataset is set.
	 */
	private VisualQuadTree<Label> vqt = null;
	private AbstractLayer.Extent extent = null;
	
	/**
	 * Both times stay NaN; nothing in this class assigns them.
	 */
	private float minTime = Float.NaN;
	private float maxTime = Float.NaN;
	
	private LabelDataset data = null;

	/**
	 * The override drops any attribute that is not a LabelAttribute instead of failing, so callers
	 * can pass generic attributes.
	 */
	private final AttributesManager<LabelAttribute> attributes = new AttributesManager<LabelAttribute>() {
		@Override
		public void addAttribute(Attribute a) {
			if (a instanceof LabelAttribute) {
				add((LabelAttribute) a);
			}
		}
	};
	LabelDisplaySettingsData displaySettingsData ;

	public LabelLayer(ViaModel model) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		// The three built-in attributes x, y and value each get a random UUID as id; their
		// suppliers call getDataset() only when evaluated, so they can be created before any
		// dataset exists.
		attributes.addAttribute(new NumericLabelAttributeImpl(attributeFactory,UUID.randomUUID().toString(), 
				this, "x", label -> label.getX(), NumericLabelAttributeImpl.fromMap( () -> getDataset().getLabels(), label -> label.getX())
		));
		attributes.addAttribute(new NumericLabelAttributeImpl(attributeFactory,UUID.randomUUID().toString(), 
				this, "y", label -> label.getY(), NumericLabelAttributeImpl.fromMap( () -> getDataset().getLabels(), label -> label.getY())
		));
		attributes.addAttribute(new DiscreteLabelAttributeImpl(attributeFactory,UUID.randomUUID().toString(), this, "value", label -> label.getValue(),
				DiscreteLabelAttributeImpl.fromMap( () -> getDataset().getLabels(), label -> label.getValue())));
		// Created last because it takes this layer and reaches getAttributesManager through it.
		displaySettingsData = new LabelDisplaySettingsData(this);
	}
	

	public Label getLabel(Id id) {
		return data.getLabel(id);
	}
	
	/**
	 * Finds closest (visual) label to the mouse pointer in the layer. If the label is too far away from
	 * the mouse pointer, null is returned.
	 * @param e mouse event with mouse position
	 * @return closest label or null
	 */
	public Label findClosestLabel(MouseEvent e) {
		// Converts the pixel position of the mouse event into a Position carrying both model and
		// screen coordinates, then applies the pixel radius test.
		return findClosestLabel(model.getView().screenToPosition(e.getX(),e.getY()));
	}	
	
	/**
	 * Finds closest (visual) label to the viewpoint in the layer. If there is no label too near the 
	 * given <code>viewpoint</code>, returns null.
	 * @param position mouse position
	 * @return closest label or null
	 */
	public Label findClosestLabel(Position position) {
		// The quadtree search runs in model coordinates, while the distance test below runs in
		// screen pixels, so the threshold stays constant across zoom levels.
		Label closestLabel = getNearestLabel(position.modelX, position.modelY);
		if(closestLabel == null)
			return null;
		
		double xx = model.getView().modelToScreenX(closestLabel.getX(), closestLabel.getY());
		double yy = model.getView().modelToScreenY(closestLabel.getX(), closestLabel.getY());
		double dx = position.screenX - xx;
		double dy = position.screenY - yy;
		// The squared distance must be strictly below 15 squared. Example: dx = 9 and dy = 12 give
		// 81 + 144 = 225, which is not less than 225, so null is returned; dx = 9 and dy = 11 give
		// 202 and the label is returned.
		if(dx*dx + dy*dy < pixelSearchRadius*pixelSearchRadius)
			return closestLabel;
		else
			return null;
	}
	
	public LabelDisplaySettingsData getDisplaySettingsData() {
		return displaySettingsData;
	}

	public AttributesManager<LabelAttribute> getAttributesManager() {
		return attributes;
	}

	public LabelDataset getDataset() {
		return data;
	}

	// used by labelfactory
	public void setLabelDataset(LabelDataset dataset) {
		
		// Only attributes whose names the old dataset reports are removed; the built-in x, y and
		// value attributes stay registered.
		if(data != null) {
			// Remove attributes of the old dataset
			for(String attName:data.getAttributeNames()) {
				LabelAttribute att = attributes.getAttributeByName(attName);
				if(att != null)
					attributes.removeAttribute(att);
			}
		}
		
		data = dataset;

		if(data != null) {
			for(String attName:data.getAttributeNames()) {
				
				// A name backed by a discrete map becomes a discrete attribute; only if there is
				// none is a numeric map tried. A name with neither is not registered.
				Map<Id, String> discreteMap = data.getDiscreteAttributeValues(attName);
				if (discreteMap!= null) {
					attributes.addAttribute(buildDiscreteAttribute(attName, this, discreteMap));
				} else {
					TObjectDoubleHashMap<Id> numericMap = data.getNumericAttributeValues(attName);
					if (numericMap != null) {
						attributes.addAttribute(buildNumericAttribute(attName, this,numericMap));
					}
				}
				
			}
			
			// Caches are rebuilt only for a non-null dataset; setting null leaves the old extent
			// and quadtree in place.
			dataChanged();
		}
		
	}
	
	public Label createLabel(double x, double y, String text) {
		return data.createLabel(x, y, text);
	}
	
	public void addLabel(Label event) {
		data.addLabel(event);
		// A label inside the current extent is simply inserted into the quadtree. Example: extent
		// 0..10 in both axes and a label at (12, 3) fails the test, so dataChanged recomputes the
		// extent to reach 12 and rebuilds the tree.
		if(extent != null &&
				!(event.getX() > extent.maxX || event.getX() < extent.minX || event.getY() > extent.maxY || event.getY() < extent.minY)) {
			vqt.put(event);
			model.requestRedraw();
		} else {
			dataChanged();
		}
	}

	public void removeLabel(Label event) {
		data.removeLabel(event);
		vqt.remove(event);
		
		// Only a label lying exactly on an extent edge can shrink the extent, so only that case
		// triggers a full rebuild. Example: with minX = 0, removing a label at x = 0 rebuilds; one
		// at x = 4 just redraws.
		if(extent != null &&
				!(event.getX() == extent.maxX || event.getX() == extent.minX ||event.getY() == extent.maxY || event.getY() == extent.minY))
			model.requestRedraw();
		else
			dataChanged();
	}

	public void updatedLabel(Label event) {
		// Moving a label outside the extent needs a rebuild; inside it only the quadtree is
		// rebuilt with the current extent.
		if(extent != null &&
				!(event.getX() > extent.maxX || event.getX() < extent.minX || event.getY() > extent.maxY || event.getY() < extent.minY))
			updateVisualizationCache();
		else
			dataChanged();
	}

	/**
	 * Names that are not registered attributes are skipped, as are attributes without a backing
	 * map in the dataset. Values must be String for discrete and Double for numeric attributes,
	 * otherwise the cast throws ClassCastException.
	 */
	public void addOrUpdateLabelAttributeValues(Label label, Map<String,Object> values) {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			LabelAttribute attribute = getAttributesManager().getAttributeByName(entry.getKey());
			if (attribute != null ){
				if (attribute instanceof DiscreteLabelAttribute) {
					Map<Id, String> map = getDataset().getDiscreteAttributeValues(attribute.getName());
					if (map!=null) {
						map.put(label.getId(), (String) entry.getValue());
					}
				} else if (attribute instanceof NumericLabelAttribute) {
					TObjectDoubleHashMap<Id> map =  getDataset().getNumericAttributeValues(attribute.getName());
					if (map !=null) {
						map.put (label.getId(), (Double) entry.getValue());
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Returns nearest label to given location or null, if none.
	 */
	public Label getNearestLabel(double x, double y) {
		if(vqt == null)
			return null;
		return vqt.getNearest(x, y);
	}
	
	@Override
	public void display(ViaDrawer drawer, float time) {
		// Without a dataset nothing is drawn; with one, only labels whose positions fall inside
		// the painter's visible rectangle are visited.
		if(data == null)
			return;

		// Label coordinates are passed through unchanged to the display visitor.
		CoordinateTransformation ct = new IdentityTransformation();
		Rectangle2D r = drawer.getPainter().getVisibleRect();
		vqt.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), 
				new DisplayVisitor(drawer,this, time, ct));
	}

	/**
	 * The new tree is filled completely in a local variable before it replaces the field, so the
	 * field never holds a partly filled tree. extent must already be set because it defines the
	 * tree bounds.
	 */
	private void updateVisualizationCache() {
		VisualQuadTree<Label> vqt = new VisualQuadTree<Label>(extent.minX, extent.minY, extent.maxX, extent.maxY, 
				new VisualQuadTree.ObjectAdaptor<Label>() {
					@Override
					public double getX(Label e) {
						return e.getX();
					}
					@Override
					public double getY(Label e) {
						return e.getY();
					}
		});
		
		for(Label e:data.getLabels().values()) 				
			vqt.put(e);

		this.vqt = vqt;
		model.requestRedraw();
	}	

	public JPanel getSettingsPanel() {
		if(settingsPanel == null) 
			settingsPanel = new SettingsPanel(this);
		
		return settingsPanel;
	}

	public Extent getExtent() {
		if(data == null)
			return null;
		// Extents from labels are only needed for drawing, hide them if we have configuration.
		if(displaySettingsData != null)
			return null;
		return extent;
	}
	
	/**
	 * Returns the stored extent whenever a dataset is set, without the settings-data check applied
	 * in getExtent.
	 */
	public Extent getUncheckedExtent() {
		if(data == null)
			return null;
		else
			return extent;
	}

	@Override
	public float getMinTime() {
		return minTime;
	}
	@Override
	public float getMaxTime() {
		return maxTime;
	}
	
	/**
	 * Removes the layer data (if one had been associated earlier) from memory.
	 */
	@Override	
	public void removeData() {
		// The settings panel is disposed but the reference is kept, so getSettingsPanel returns
		// the same instance afterwards.
		if(settingsPanel != null) {
			settingsPanel.dispose();
		}
		super.removeData();
	}	
	
	public void updateLegend() {
		
		ViaLegend legend = model.getLegend();
		// Clears any legend entries for this layer and adds none.
		legend.removeAll(this);
		
		// We don't have any legend data yet for labels
	}
	
	/**
	 * The order matters: the extent must exist before updateVisualizationCache uses it for the
	 * quadtree bounds. Synchronized so concurrent edits do not interleave these steps.
	 */
	private synchronized void dataChanged() {

		calculateExtent();
		createConvexHull();
		updateVisualizationCache();
		requestRedraw();
		
	}

	private void calculateExtent() {
		
		if(data == null || displaySettingsData == null) {
			return;
		}
		
		// With no labels the loop never runs, so the extent keeps minX and minY at positive
		// infinity and maxX and maxY at negative infinity after the float cast.
		double minX = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		
		for(Label p:data.getLabels().values()) {
			double x = p.getX();
			double y = p.getY();
			minX = Math.min(x, minX);
			maxX = Math.max(x, maxX);
			minY = Math.min(y, minY);
			maxY = Math.max(y, maxY);
		}
		this.extent = new Extent((float)minX, (float)minY, (float)maxX, (float)maxY);
	}

	private void createConvexHull() {
		// An empty or missing dataset leaves the previous hull points unchanged.
		if(data == null || data.getLabels().size() == 0)
			return;
		
		ConvexHull convexHull = new ConvexHull();
		data.getLabels().values().stream().forEach(l -> convexHull.addPoint(l.getX(), l.getY()));
		ConvexHull.PointIterator pti = convexHull.getHull();
		// The array is sized from the hull iterator's point count and filled in iteration order,
		// one point per next() call.
		convexHullPoints = new Point2D[pti.pointsCount()];
		int i = 0;
		while(pti.hasNext()) {
			pti.next();
			convexHullPoints[i] = new Point2D.Double(pti.x(), pti.y());
			i ++;
		}
	}
	
	/**
	 * Absolute sizes are scaled by sizeScaleFactor and, when a target transformation exists, by
	 * base zoom over target zoom. Example: size 10, factor 2, base zoom 4, target zoom 2 gives 10
	 * × 2 × 2 = 40. Otherwise the size is divided by the zoom level, so 10 at zoom 2 becomes 5.
	 */
	public float getDisplayedSize(ViaDrawer drawer, float globalSize, float sizeScaleFactor, boolean absoluteSize) {
		float size = globalSize;
		if(absoluteSize) {
			size *= sizeScaleFactor;
			ViaPainter painter = drawer.getPainter();
			Transformation tt = painter.getTargetTransformation();
			if(tt != null) {
				Transformation bt = painter.getBaseTransformation();
				double factor = bt.zoom / tt.zoom;
				size *= factor;
			}
		} else {
			size /= drawer.getPainter().getZoomLevel();
		}
		return size;
	}
	
	
	/**
	 * Version 1 writes no bytes; the layer's dataset is handed over as the "labeldata" dependency
	 * so it is saved with the model's datasets.
	 */
	private static class DataWriterV1 implements LayerDataWriter {

		private final LabelLayer layer;
		
		DataWriterV1(LabelLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public long getVersion() {
			return 1;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) {
			// No own data, just references to other datasets.
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> map = new HashMap<>();
			map.put("labeldata", layer.data);
			return map;
		}
		
	}
	
	private static class DataReader implements LayerDataReader {

		private final LabelLayer layer;
		
		DataReader(LabelLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) {
			// No own data, just references to other datasets.
		}

		/**
		 * Restores the dataset via setLabelDataset, which re-registers its attributes and rebuilds
		 * extent, hull and quadtree; a missing key passes null and leaves the caches untouched.
		 */
		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
			layer.setLabelDataset((LabelDataset) dependencies.get("labeldata"));
		}
		
	}

	@Override
	public LayerDataWriter getDataWriter() {
		return new DataWriterV1(this);
	}
	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		// Only version 1 is handled here; other versions are delegated to the superclass.
		if(writerVersion == 1) {
			return new DataReader(this);
		}
		return super.getDataReader(writerVersion);
	}
	
	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		LabelStylesIO.storeConfiguration(config, this);
	}

	@Override
	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);
		LabelStylesIO.loadConfiguration(config, this);
	}
	
	@Override
	public void saveStyle(Group style) {
		LabelStylesIO.saveStyle(style, this);
	}
	
	@Override
	public void loadStyle(Group style) {
		LabelStylesIO.loadStyle(style, this);
		// Loading a style rebuilds the caches once a dataset has been set.
		if(data != null)
			dataChanged();
	}

	public
	Collection<String> getAttributeNames() {
		return data.getAttributeNames();
	}

	void requestRedraw() {
		model.requestRedraw();
	} 
	
	
	private static LabelAttribute buildDiscreteAttribute (String attName, LabelLayer layer, Map<Id, String> discreteMap) {
		// Labels absent from the map read as LabelDataset.defaultDiscreteValue instead of null.
		return new DiscreteLabelAttributeImpl(attributeFactory,UUID.randomUUID().toString(), layer, attName, 
				label -> discreteMap.getOrDefault(label.getId(), LabelDataset.defaultDiscreteValue),
				DiscreteLabelAttributeImpl.fromMap(discreteMap));
	}

	private static LabelAttribute buildNumericAttribute (String attName, LabelLayer layer, TObjectDoubleHashMap<Id> numericMap) {
		// Labels absent from the map read as the Trove map's no-entry value.
		return new NumericLabelAttributeImpl(attributeFactory, UUID.randomUUID().toString(), layer, attName, 
				label -> numericMap.get(label.getId()),
				NumericLabelAttributeImpl.fromTMap(numericMap));
	}

}
