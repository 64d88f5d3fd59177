package com.welrania.via;

import com.welrania.utils.registry.Registry;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.appevents.AppEvent;
import com.welrania.via.data.DataManager;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.presets.PresetManager;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.model.Animation;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.queries.QueryObjectActionManager;
import com.welrania.via.queries.QueryResultsModel;

import java.io.File;
import java.util.List;

/**
 * Defines the main access point for the VIA model.
 * 
 */
public interface ViaModel {

	// ------------------------------------------------------------------------
	// Basics
	// ------------------------------------------------------------------------

	/**
	 * Add a new data source.
	 * 
	 * @param setExtent
	 *            whether the extend of the view should be set to the model
	 *            extent after adding the data source
	 */
	void addDataSource(Dataset dataset, boolean setExtent);

	/**
	 * Get the {@link DataManager}, which manages all {@link Dataset}s.
	 */
	DataManager getDataManager();

	/**
	 * Request a refresh of the model. This will cause recalculations of several
	 * things and lead to a redraw request of the view.
	 */
	void requestRedraw();

	// ------------------------------------------------------------------------
	// Layer management
	// ------------------------------------------------------------------------

	/**
	 * Add a new layer. If the layer has a model, then it will be written to VI*I
	 * files when saving a project.
	 * 
	 * @param layer
	 *            the layer
	 */
	void addLayer(Layer layer);

	/**
	 * Get a unique layer by its type.
	 * 
	 * @param layerType
	 *            the type of the layer
	 * @return the layer or <code>null</code>, if there is no such layer
	 */
	<T> T getLayer(Class<T> layerType);

	/**
	 * Get all layers by their type.
	 * 
	 * @param layerType
	 *            the type of the layer
	 * @return a list of all layers of the specified type
	 */
	<T> List<T> getAllLayers(Class<T> layerType);

	/**
	 * Get a layer by the layer's UUID string.
	 * 
	 * @param uuid
	 *            the layer's UUID string
	 * @return the layer or <code>null</code>, if there is no such layer
	 */
	Layer getLayerByUUID(String uuid);

	/**
	 * Get the central manager for queries objects for actions.
	 * 
	 * @return the central manager for queries objects for actions
	 */
	QueryObjectActionManager getQueryManager();

	// ------------------------------------------------------------------------
	// Overlays
	// ------------------------------------------------------------------------

	/**
	 * Get a list of all overlays.
	 * 
	 * @return a read-only list of overlays
	 */
	List<Overlay> getOverlays();

	/**
	 * Add a new {@link Overlay}.
	 * 
	 * @param overlay
	 *            the overlay to be added
	 */
	void addOverlay(Overlay overlay);

	/**
	 * Adds an overlay that does no depend on the zoom level. it is below
	 * Overlays added with {@link #addOverlay(Overlay)}
	 * 
	 * @param overlay
	 */
	void addFixedOverlay(Overlay overlay);

	/**
	 * Removes the given overlay from the fixed list again
	 * 
	 * @param overlay
	 */
	void removeFixedOverlay(Overlay overlay);

	// ------------------------------------------------------------------------
	// Some access and synchronization
	// ------------------------------------------------------------------------

	/**
	 * Get the view.
	 * 
	 * @return the view
	 */
	ViaView getView();

	/**
	 * Get all data sources.
	 * 
	 * @return the data sources
	 */
	List<Dataset> getDataSources();

	/**
	 * Get a list of all {@link Layer}s.
	 * 
	 * @return a list of all {@link Layer}s.
	 */
	List<? extends Layer> getLayers();

	/**
	 * Recalc the extent of the current world scene.
	 * 
	 * @return an space even smaller than the actually data depending on the set
	 *         ZoomTolerancePerecent
	 */
	AbstractLayer.Extent recalcExtent();

	/**
	 * Check if the model is in the WGS84 coordinate system.
	 * 
	 * @return true if the model is in the WGS84 coordinate system
	 */
	boolean isWgs84();

	/**
	 * Get the preference manager.
	 * 
	 * @return the preference manager.
	 */
	Preferences getPreferences();

	/**
	 * Get the time model.
	 * 
	 * @return the time model
	 */
	ViaTimeModel timeModel();

	/**
	 * Add a new animation.
	 * 
	 * @param animation
	 *            the animation to be added
	 */
	void addAnimation(Animation animation);

	/**
	 * Enable or disable deferring of change events.
	 * 
	 * @param deferChangeEvents
	 * 
	 */
	void deferChangeEvents(boolean deferChangeEvents);

	/**
	 * Get the central registry.
	 * 
	 * @return the central registry
	 */
	Registry registry();

	/**
	 * Get the query results model.
	 * 
	 * @return the query results model
	 */
	QueryResultsModel queryResults();

	/**
	 * Send a {@link AppEvent}.
	 * 
	 * @param event
	 *            the event
	 */
	void sendAppEvent(AppEvent event);

	/**
	 * Get the legend model.
	 * 
	 * @return the legend model
	 */
	ViaLegend getLegend();

	// ------------------------------------------------------------------------
	// besser auf das zeug hier verzichten!
	// ------------------------------------------------------------------------

	void setFile(File file);

	/**
	 * Returns whatever was last passed to setFile.
	 */
	File getFile();

	/**
	 * The preset manager of this model.
	 */
	PresetManager presets();

	/**
	 * Gives the scripting settings, including whether scripts are run or first asked about.
	 */
	ScriptingModel scripting();

}
