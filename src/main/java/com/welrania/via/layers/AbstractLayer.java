/*
 * Shared base for layers. It holds the model, the type name, the display name, the active flag, a
 * UUID, a GUI delegate, property-change listeners and a StylesManager obtained for the concrete
 * class. Changing the name notifies listeners. Changing the active state notifies listeners and
 * asks the model to redraw. Styles are saved and loaded as named Groups only when the subclass
 * also implements StylesLayer. storeConfiguration and loadConfiguration round-trip the active flag
 * and copies of the styles under "_isActive" and "_styles". getExtent(float) derives a rotated
 * bounding box from convexHullPoints when a subclass has set them.
 */
package com.welrania.via.layers;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.JPanel;

public abstract class AbstractLayer implements Layer {

	/**
	 * Also controls whether loadStyle requests a redraw, and is saved as "_isActive".
	 */
	private boolean isActive = true;

	protected final ViaModel model;
	private final String typeName;
	private String name;
	private Layer.LayerGuiDelegate guiDelegate = new Layer.NoopLayerGuiDelegate();

	/**
	 * CopyOnWriteArrayList lets firePropertyChange iterate over a snapshot, so a listener may add
	 * or remove listeners while an event is being delivered.
	 */
	protected List<PropertyChangeListener> changeListeners = new CopyOnWriteArrayList<PropertyChangeListener>();

	// Styles
	private final StylesManager styles = StylesManager.getStyleManager(getClass());

	/**
	 * A random id per instance, which setUUID replaces when a stored id is restored.
	 */
	private UUID uuid = UUID.randomUUID();

	// null if no convex hull is available; getExtent(float) then falls back to getExtent()
	protected Point2D[] convexHullPoints = null;

	public AbstractLayer(ViaModel model, String typeName, String name) {
		this.model = model;
		this.typeName = typeName;
		this.name = name;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	public String getName() {
		return name;
	}

	public ViaModel getModel() {
		return model;
	}

	@Override
	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		// Unlike setActive, there is no equality check, so listeners get an event even when the
		// name is unchanged.
		firePropertyChange(this, "name", oldName, name);
		updateLegend();
	}

	@Override
	public abstract void display(ViaDrawer drawer, final float time);

	@Override
	public abstract JPanel getSettingsPanel();
	
	public final StylesManager getStylesManager() {
		return styles;
	}

	@Override
	public final void saveStyle(String name) {
		// A layer that does not implement StylesLayer ignores saveStyle, and likewise loadStyle.
		if (this instanceof StylesLayer) {
			Group g = styles.get(name);
			if (g == null) {
				g = styles.add(name);
			} else {
				// An existing style group is cleared before reuse so entries from an earlier save
				// do not linger.
				g.clear();
			}
			((StylesLayer) this).saveStyle(g);
		}
	}

	@Override
	public final void loadStyle(String name) {
		if (this instanceof StylesLayer) {
			Group g = styles.get(name);
			if (g != null) {
				((StylesLayer) this).loadStyle(g);
				// An inactive layer loads the style without requesting a redraw.
				if (isActive) {
					model.requestRedraw();
				}
			}
		}
	}

	@Override
	public Action[] getLayerActions() {
		return new Action[0];
	}

	/**
	 * Returns the extent (bounding box) of the layer (not calculating any for the current rotation angle)
	 */
	@Override
	public abstract Extent getExtent();

	/**
	 * Calculates and returns the extent (bounding box) of the layer for the current rotation angle
	 */
	@Override
	public Extent getExtent(float angle) {
		if (angle == 0) {
			return getExtent();
		}
		if (convexHullPoints == null) {
			return getExtent();
		}

		// Rotate convex hull, then calculate bounding box.
		AffineTransform affineTransform = AffineTransform.getRotateInstance(-angle, 0, 0);
		Point2D[] convertedPoints = new Point2D[convexHullPoints.length];
		affineTransform.transform(convexHullPoints, 0, convertedPoints, 0, convexHullPoints.length);
		// The infinite seeds let the first point set every bound; an empty hull array leaves them
		// infinite, which isFinite then reports as false.
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (Point2D point : convertedPoints) {
			double x = point.getX(), y = point.getY();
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
		return new Extent((float) minX, (float) minY, (float) maxX, (float) maxY);
	}

	/**
	 * @return the minimum time stamp of the data in this layer, or Float.NaN if
	 *         it has no time stamps
	 */
	@Override
	public float getMinTime() {
		return Float.NaN;
	}

	/**
	 * @return the maximum time stamp of the data in this layer, or Float.NaN if
	 *         it has no time stamps
	 */
	@Override
	public float getMaxTime() {
		return Float.NaN;
	}

	public static class Extent {
		public final float minX;
		public final float minY;
		public final float maxX;
		public final float maxY;

		/**
		 * This extent, taken along a view's axes turned by angle (getExtent(float)), placed around
		 * its middle in model coordinates, where the view centres a box it zooms to.
		 */
		public Extent placedForView(double angle) {
			// Rotates the box centre by +angle, the opposite turn to getExtent(float), and keeps
			// width and height; for example, (0, 0, 2, 2) with angle π/2 has its centre (1, 1)
			// moved to (-1, 1), giving (-2, 0, 0, 2).
			double centreX = ((minX + maxX) * Math.cos(angle) - (minY + maxY) * Math.sin(angle)) / 2;
			double centreY = ((minX + maxX) * Math.sin(angle) + (minY + maxY) * Math.cos(angle)) / 2;
			return new Extent((float) (centreX - (maxX - minX) / 2), (float) (centreY - (maxY - minY) / 2),
					(float) (centreX + (maxX - minX) / 2), (float) (centreY + (maxY - minY) / 2));
		}

		public Extent(float minX, float minY, float maxX, float maxY) {
			// A degenerate dimension gets a small margin derived from the other dimension.
			if (minX == maxX) {
				float height = maxY - minY;
				if (height == 0) {
					height = 1;
				}
				this.minX = minX - height / 200;
				this.maxX = maxX + height / 200;
			} else {
				this.minX = minX;
				this.maxX = maxX;
			}

			if (minY == maxY) {
				// The width comes from the parameters, not the widened fields, so a degenerate X
				// still counts as width 0 here and is replaced by 1.
				float width = maxX - minX;
				if (width == 0) {
					width = 1;
				}
				this.minY = minY - width / 200;
				this.maxY = maxY + width / 200;
			} else {
				this.minY = minY;
				this.maxY = maxY;
			}
		}

		public boolean isFinite() {
			// NaN is not infinite, so bounds that are NaN still pass as finite.
			return !(Float.isInfinite(minX) || Float.isInfinite(minY) || Float.isInfinite(maxX) || Float.isInfinite(maxY));
		}

	}

	@Override
	public LayerDataWriter getDataWriter() {
		return null;
	}

	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		return null;
	}

	@Override
	public void storeConfiguration(Group config) {
		// Stored as the text "true" or "false", which loadConfiguration parses back.
		config.addParam("_isActive", Boolean.toString(isActive));

		// Styles are written only for StylesLayer instances, each style becoming a child group
		// named after it under "_styles".
		if (this instanceof StylesLayer) {
			Group _styles = config.addGroup("_styles");
			for (Group src: styles.getStyles()) {
				Group dest = _styles.addGroup(src.name);
				ConfigUtils.deepCopy(src, dest);
			}
		}
	}

	@Override
	public void loadConfiguration(Group config) {
		{
			String val = config.getParamValue("_isActive");
			if (val != null) {
				// The flag is set directly, so unlike setActive there is no redraw and no property
				// event.
				isActive = Boolean.parseBoolean(val);
			}
		}


		// Loading is not gated on StylesLayer; a Param named "_styles", or any child that is not a
		// Group, throws ClassCastException.
		Group _styles = (Group) config.get("_styles");
		if (_styles != null) {
			// Existing styles are replaced completely, but only when the configuration contains
			// "_styles".
			styles.clear();
			for (Element e : _styles.getAllElements()) {
				Group src = (Group) e;
				Group dest = styles.add(src.name);
				ConfigUtils.deepCopy(src, dest);
			}
		}
	}

	@Override
	public void updateLegend() {
	}

	@Override
	public void setActive(boolean isActive) {
		boolean oldValue = this.isActive;
		// An unchanged value triggers neither a redraw nor an event.
		if (isActive != oldValue) {
			this.isActive = isActive;
			model.requestRedraw();
			// Listeners receive this change under the property name "visible".
			firePropertyChange(this, "visible", oldValue, isActive);
		}
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public String getUUID() {
		return uuid.toString();
	}

	public void setUUID(String uuid) {
		if (uuid != null) {
			// A null id keeps the current one; text that is not a valid UUID makes UUID.fromString
			// throw IllegalArgumentException.
			this.uuid = UUID.fromString(uuid);
		}
	}

	@Override
	public void removeData() {
	}

	@Override
	public void setGuiDelegate(LayerGuiDelegate delegate) {
		this.guiDelegate = delegate;
	}

	@Override
	public LayerGuiDelegate getGuiDelegate() {
		return guiDelegate;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeListeners.add(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeListeners.remove(listener);
	}

	protected void firePropertyChange(AbstractLayer layer, String propertyName, Object oldValue,
			Object newValue) {
		// The event source is the layer argument, which need not be this instance.
		PropertyChangeEvent event = new PropertyChangeEvent(layer, propertyName, oldValue, newValue);
		for (PropertyChangeListener l : changeListeners) {
			l.propertyChange(event);
		}
	}

	@Override
	public ScriptLayer<? extends Layer> getScriptingLayer(ScriptContext context) {
		return new ScriptLayer<Layer>(this, context);
	}

}
