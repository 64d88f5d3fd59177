package com.welrania.via.layers;

import com.welrania.via.ViaDrawer;
import com.welrania.via.gui.loading.LoadingIndicator;
import com.welrania.via.io.config.Group;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JPanel;

public interface Layer {

	/**
	 * Lets a layer report background work to the GUI; calls to incBusyness and decBusyness are
	 * expected to come in pairs.
	 */
	public interface LayerGuiDelegate {

		public void incBusyness();

		public void decBusyness();

		public LoadingIndicator addLoadingAction(String message);

	}

	/**
	 * Default delegate for layers with no GUI; addLoadingAction returns null, so callers must
	 * check for null.
	 */
	public static final class NoopLayerGuiDelegate implements LayerGuiDelegate {

		@Override
		public void incBusyness() {
		}

		@Override
		public void decBusyness() {
		}

		@Override
		public LoadingIndicator addLoadingAction(String message) {
			return null;
		}

	}

	String getTypeName();

	String getName();

	void setName(String name);

	void display(ViaDrawer drawer, float time);

	/**
	 * Get the settings panel for this layer.
	 */
	JPanel getSettingsPanel();

	/**
	 * Save the style in this layer for style <code>name</code>.
	 */
	void saveStyle(String name);

	/**
	 * Load the style with identifier <code>name</code> into this layer.
	 */
	void loadStyle(String name);

	Action[] getLayerActions();

	AbstractLayer.Extent getExtent();

	/**
	 * The angle is in radians and is passed to AffineTransform.getRotateInstance.
	 */
	AbstractLayer.Extent getExtent(float angle);

	/**
	 * @return the minimum time stamp of the data in this layer, or Float.NaN if
	 *         it has no time stamps
	 */
	float getMinTime();

	/**
	 * @return the maximum time stamp of the data in this layer, or Float.NaN if
	 *         it has no time stamps
	 */
	float getMaxTime();

	LayerDataWriter getDataWriter();

	/**
	 * The version comes from the matching writer's getVersion, so a reader can handle data written
	 * by older versions.
	 */
	LayerDataReader getDataReader(long writerVersion);

	void storeConfiguration(Group config);

	void loadConfiguration(Group config);

	void updateLegend();

	void setActive(boolean isActive);

	boolean isActive();

	String getUUID();

	void setGuiDelegate(LayerGuiDelegate delegate);

	LayerGuiDelegate getGuiDelegate();

	/**
	 * Removes the data of the layer.
	 */
	void removeData();

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	ScriptLayer<? extends Layer> getScriptingLayer(ScriptContext context);

}
