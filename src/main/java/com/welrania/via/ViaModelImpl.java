/*
 * Holds the state of one map document: the ordered layers, the overlays, the data sources, the
 * combined extent and the services built around them (time model, view, registry, queries, legend,
 * presets, scripting). Data sources and layers are added and removed here; each change updates the
 * DataManager or the extent and is then announced to listeners that are looked up in the registry
 * at dispatch time. Layer change events can be held back with deferChangeEvents(true) and replayed
 * by deferChangeEvents(false), while data source and property events always go out at once.
 * recalcExtent rebuilds the extent and time range from every layer and moves the view only when
 * data first appears.
 */
package com.welrania.via;

import com.welrania.utils.registry.DefaultRegistry;
import com.welrania.utils.registry.Registry;
import com.welrania.via.animations.AnimationsLayer;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.appevents.AppEvent;
import com.welrania.via.appevents.AppEventListener;
import com.welrania.via.data.ActiveQueryHandlerChangeEvent;
import com.welrania.via.data.ActiveQueryHandlerChangeListener;
import com.welrania.via.data.DataManager;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasourceChangeEvent;
import com.welrania.via.data.DatasourceChangeListener;
import com.welrania.via.data.EmptyDataset;
import com.welrania.via.data.LayerChangeEvent;
import com.welrania.via.data.LayerChangeListener;
import com.welrania.via.data.PlaceholderDataset;
import com.welrania.via.data.presets.PresetManager;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.model.Animation;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryObjectActionManager;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultsModel;
import com.welrania.via.queries.QueryResultsModelImpl;
import com.welrania.via.styles.GlobalStyles;
import com.welrania.via.tools.ViaTool;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViaModelImpl implements ViaModel {
    private final ViaTimeModelImpl timeModel;
    private final ViaViewImpl view;

    /** The total extent of all loaded data. */
    private AbstractLayer.Extent extent;

    /**
     * Copy-on-write, so the loops in recalcExtent, getLayer and informLayerChangeListeners each
     * walk a snapshot while other calls add, remove or move layers. Index 0 has a special role:
     * removeAllLayers keeps it and addLayer never inserts a Web Map layer in front of it.
     */
    private final CopyOnWriteArrayList<Layer> layers;
    
    private final CopyOnWriteArrayList<Overlay> overlays;

    private final CopyOnWriteArrayList<Overlay> fixedOverlays;

    /** The data sources list. */
    private final CopyOnWriteArrayList<Dataset> dataRoots;

    /** The core data manager. */
    private final DataManager dataManager;

    /**
     * While true, informLayerChangeListeners queues events in deferedChangeEvents instead of
     * dispatching them; only layer events are affected.
     */
    private boolean deferChangeEvents;
    private final List<Object> deferedChangeEvents;

    /**
     * Null until setAnimations is called; while it is null, addAnimation silently drops its
     * argument.
     */
    private AnimationsLayer animations;

    private final Preferences prefs;
    private final GlobalStyles globalStyles;
    private final Registry registry;

    private final QueryObjectActionManager queryManager;
    private final QueryResultsModel queryModel;
    private final ViaLegend legend;
    private final PresetManager presets;
    private final ScriptingModel scripting;
    /**
     * Null until setFile is called; every change is announced as a "file" property change.
     */
    private File file;
    
    /**
     * Creates a new empty model
     */
    public ViaModelImpl (int width, int height, Preferences prefs) {
        // The time model receives this before the remaining fields are assigned, so at that moment
        // every other field is still null.
        timeModel = new ViaTimeModelImpl(this);
        extent = null;
        layers = new CopyOnWriteArrayList<>();
        overlays = new CopyOnWriteArrayList<>();
        fixedOverlays = new CopyOnWriteArrayList<>();
        dataRoots = new CopyOnWriteArrayList<>();
        dataManager = new DataManager();
        deferChangeEvents = false;
        deferedChangeEvents = new CopyOnWriteArrayList<>();
        animations = null;
        queryManager = new QueryObjectActionManager(this);
        queryModel = new QueryResultsModelImpl(this);
        scripting = new ScriptingModel();
        file = null;

        this.prefs = prefs;
        
        registry = new DefaultRegistry();
        // The view is built after the registry and preferences exist, but globalStyles, legend and
        // presets are still null while its constructor runs.
        view = new ViaViewImpl(this, width, height);

        globalStyles = new GlobalStyles(this.prefs);
        legend = new ViaLegend(this);
        presets = new PresetManager(this);
    }

    @Override
    public ViaTimeModel timeModel() {
        return timeModel;
    }

    @Override
    public ViaViewImpl getView () {
        return view;
    }

    @Override
    public void requestRedraw() {
        view.requestRedraw();
    }

    @Override
    public AbstractLayer.Extent recalcExtent() {
        AbstractLayer.Extent oldExtent = this.extent;
        // The extent is rebuilt from nothing, so layers that were removed no longer widen it.
        // Layers whose extent is null or not finite are ignored. It is built in a local and set
        // once, so a load thread and the view recalculating at once never see it half built.
        AbstractLayer.Extent ext = null;

        // NaN means no layer has yet supplied a usable time range.
        float startTime = Float.NaN;
        float endTime = Float.NaN;

        for (Layer layer : layers) {
            // Extents are asked for at the view's current angle, so the result depends on the
            // rotation at the time of the call.
            AbstractLayer.Extent e = layer.getExtent(view.getAngle());

            if (e != null && e.isFinite()) {
                if (ext == null) {
                    ext = e;
                } else {
                    // The union takes the outer bounds, e.g. (0,0,10,10) merged with (5,-2,20,8)
                    // gives (0,-2,20,10).
                    ext  = new AbstractLayer.Extent(
                            Math.min (ext.minX, e.minX),
                            Math.min (ext.minY, e.minY),
                            Math.max (ext.maxX, e.maxX),
                            Math.max (ext.maxY, e.maxY)
                    );
                }
            }

            float layerMinTime = layer.getMinTime();
            float layerMaxTime = layer.getMaxTime();
            
            // A layer counts only if both its bounds are numbers; start and end are then widened
            // separately, so layers [2,5] and [1,3] give 1..5.
            if (!Float.isNaN(layerMinTime) && !Float.isNaN(layerMaxTime)) {
	            if (Float.isNaN(startTime) || layerMinTime < startTime) {
	                startTime = layerMinTime;
	            }
	            if (Float.isNaN(endTime) || layerMaxTime > endTime) {
	                endTime = layerMaxTime;
	            }
            }
        }

        // If no layer has a time range, the time model keeps its previous bounds.
        if (!Float.isNaN(startTime)) {
            timeModel.setMinTime(startTime);
        }
        if (!Float.isNaN(endTime)) {
            timeModel.setMaxTime(endTime);
        }

        this.extent = ext;
        // The view zooms only when the model goes from no extent to some extent; later
        // recalculations leave it where it is. The extent is first converted with placedForView
        // for the current angle.
        if (oldExtent == null && ext != null) {
            AbstractLayer.Extent placed = ext.placedForView(view.getAngle());
            view.zoomTo(placed.minX, placed.minY, placed.maxX, placed.maxY, view.getAngle());
        }

        return ext;
    }

    @Override
    public boolean isWgs84() {
        // Sanity check data: Consider it not WGS84 if no data loaded
        if (extent == null) {
            return false;
        }
        // The accepted X range is wider than Y: an extent with minX -10 and maxX 370 still counts,
        // while maxY 200 does not.
        return extent.maxX <= 720 && extent.minX >= -720 && extent.maxY <= 180 && extent.minY >= -180;
    }

    public List<Dataset> getDataSources () {
        return dataRoots;
    }

    /**
     * Adds a dataset. Informs the change listeners
     * of the existence of a new dataset for {@link #getDataSources()}.
     * @param datasource the data
     * @param allowAutoCreateLayers - false when layers should only be manually added.
     */
    @Override
    public void addDataSource(Dataset datasource, boolean allowAutoCreateLayers) {
        // An EmptyDataset is dropped: it is not listed, registered or announced.
        if (datasource instanceof EmptyDataset ) {
            return;
        }
        // Order is list, then the DataManager keyed by characteristic class, then listeners, so
        // listeners can already find the dataset in both.
        dataRoots.add(datasource);
        dataManager.addDataSet(datasource.getCharacteristicClass(), datasource);
        informDatasourceChangeListeners(new DatasourceChangeEvent(datasource, true, allowAutoCreateLayers));


        // This compares the characteristic class exactly, not with instanceof, and the cast relies
        // on that class matching.
        if (datasource.getCharacteristicClass() == PlaceholderDataset.class) {
            final PlaceholderDataset placeholder = (PlaceholderDataset) datasource;

            placeholder.addSubstitutor(new PlaceholderDataset.Substitutor() {
                @Override
                public void substitutePlaceholder(PlaceholderDataset oldPlaceholder, Dataset realDataSet) {
                    // The replacement keeps the placeholder's slot in dataRoots, so the source
                    // order is preserved; a null replacement just removes the entry.
                    dataManager.removeDataSet(oldPlaceholder.getCharacteristicClass(), oldPlaceholder);

                    int idx = dataRoots.indexOf(oldPlaceholder);
                    if (realDataSet != null) {
                        dataManager.addDataSet(realDataSet.getCharacteristicClass(), realDataSet);
                        dataRoots.set(idx, realDataSet);
                    }
                    else {
                        dataRoots.remove(idx);
                    }

                    // Listeners see the placeholder's removal first and then an addition event
                    // whose dataset is realDataSet, even when that is null. allowAutoCreateLayers
                    // is the value captured when the placeholder was added.
                    informDatasourceChangeListeners(new DatasourceChangeEvent(oldPlaceholder, false, allowAutoCreateLayers));
                    informDatasourceChangeListeners(new DatasourceChangeEvent(realDataSet, true, allowAutoCreateLayers));
                }
            });
        }
    }
    
    public void removeDataSource(Dataset datasource) {
    	// The dataset's own remove() and the DataManager removal run whether or not it was listed;
    	// only the event depends on the list having changed.
    	boolean changed = dataRoots.remove(datasource);
    	datasource.remove();
    	dataManager.removeDataSet(datasource.getCharacteristicClass(), datasource);
    	if(changed) {
    		informDatasourceChangeListeners(new DatasourceChangeEvent(datasource, false, false));
    	}
    }
    
    @Override
    public List<Layer> getLayers() {
        return layers;
    }

    /**
     * Fetches a layer by its class. If there are multiple layers using
     * the same class, only one will be returned.
     */
    @Override
    public <T> T getLayer(Class<T> klass) {
        // List order decides which layer wins, and subclasses of klass also match.
        for (Layer layer : layers) {
            if (klass.isAssignableFrom(layer.getClass())) {
                return (T) layer;
            }
        }
        return null;
    }
    
    
    /**
     * Returns a list of all layers of the given class.
     */
    @Override
    public <T> List<T> getAllLayers(Class<T> klass) {
    	List<T> list = new ArrayList<>();
        for (Layer layer : layers) {
        	// Unlike getLayer, this requires the exact class, so subclasses of klass are left out.
        	if(layer.getClass() == klass) {
        		list.add((T) layer);
        	}
        }
        return list;
    }

    public List<Layer> getAllLayers() {
        // Returns the live list itself, the same one as getLayers().
        return layers;
    }

    public Layer getLayerByUUID(String uuid) {
        for (Layer layer : layers) {
            // The first layer with a matching UUID wins.
            if (layer.getUUID().equals(uuid)) {
                return layer;
            }
        }
        return null;
    }

    @Override
    public void addLayer(Layer layer) {
        // The default style is applied before the layer enters the list, so listeners never see it
        // unstyled.
        if (layer instanceof StylesLayer) {
            getGlobalStyles().applyDefaultStyle((StylesLayer) layer);
        }
        boolean autoZoom = false;
        // Web Map layers are grouped after index 0: the scan skips the run of Web Map layers
        // starting at index 1 and inserts after it. With [A, W1, W2, B], pos goes 1, 2, 3 and the
        // new layer lands between W2 and B. With zero or one layer, pos 1 is not below the size,
        // so it is appended.
        if(layer.getTypeName().equals("Web Map")) {
            int pos = 1;
            while(pos < layers.size() && layers.get(pos).getTypeName().equals("Web Map")) {
                pos ++;
            }
            if(pos >= layers.size()) {
                layers.add(layer);
            }
            else {
                layers.add(pos, layer);
            }
        }
        else {
            layers.add(layer);
        }
        // Unlike recalcExtent, this only widens the stored extent and does not filter out
        // non-finite extents or update the time range from the layer.
        AbstractLayer.Extent e = layer.getExtent(view.getAngle());
        AbstractLayer.Extent current = extent;
        if (e != null) {
            if (current == null) {
                extent = e;
                autoZoom = true;
            } else {
                extent = new AbstractLayer.Extent(
                    Math.min (current.minX, e.minX),
                    Math.min (current.minY, e.minY),
                    Math.max (current.maxX, e.maxX),
                    Math.max (current.maxY, e.maxY)
                );
            }
        }
        this.timeModel.addLayer(layer);
        informLayerChangeListeners(new LayerChangeEvent(layer, true, false));
        // The zoom runs after listeners are told, and only when this layer produced the first
        // extent.
        if (autoZoom) {
            view.zoomFullExtent();
        }
    }

    public boolean removeLayer(Layer layer) {
        // Data is released and listeners are told only if the layer was actually in the list.
        boolean ret = layers.remove(layer);
        if(ret) {
            layer.removeData();
            informLayerChangeListeners(new LayerChangeEvent(layer, false, true));
        }
        return ret;
    }

    public void removeAllLayers() {
        // Iterating a copy keeps the indices fixed while removeLayer shrinks the live list;
        // starting at 1 keeps the first layer.
        List<Layer> all = new ArrayList<>(layers);
        int n = all.size();
        for(int i = 1; i < n; i++) { // the first layer is kept
            removeLayer(all.get(i));
        }
    }

    public boolean moveLayer(Layer layer, int position) {
        int idx = layers.indexOf(layer);
        if(idx < layers.size()) {
            // position counts from the end of the list. With four layers and the layer at index 0,
            // position 0 gives pos 3, so after removal and insert it becomes the last layer. When
            // the target lies below the current index it is moved up by one.
            int pos = layers.size() - position - 1;
            if(pos < idx) {
                pos++;
            }
            layers.remove(idx);
            layers.add(pos, layer);
            informLayerChangeListeners(new LayerChangeEvent(layer, false, false));
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Moves the layer one index higher; unlike moveLayer, no listener event is sent.
     */
    public boolean moveLayerUp(Layer layer) {
        int idx = layers.indexOf(layer);
        if(idx < layers.size()-1) {
            layers.remove(idx);
            layers.add(idx+1, layer);
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean moveLayerDown(Layer layer) {
        int idx = layers.indexOf(layer);
        // The first layer and a layer not in the list (index -1) both return false without any
        // change.
        if(idx > 0) {
            layers.remove(idx);
            layers.add(idx-1, layer);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Gets the query manager associated with this model.
     * @return the query manager
     */
    @Override
    public QueryObjectActionManager getQueryManager() {
        return queryManager;
    }

    @Override
    public List<Overlay> getOverlays() {
    	return overlays;
    }
   
    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    public List<Overlay> getFixedOverlays() {
        return fixedOverlays;
    }

    public void addFixedOverlay(Overlay overlay) {
        fixedOverlays.add(overlay);
    }

    public void removeFixedOverlay(Overlay overlay) {
        fixedOverlays.remove(overlay);
    }

    @Override
    public DataManager getDataManager() {
        return dataManager;
    }

    protected void informLayerChangeListeners(LayerChangeEvent event) {
        // With deferring on, events are only queued; otherwise every registered listener is called
        // and then a redraw is requested once per event.
        if(deferChangeEvents) {
            this.deferedChangeEvents.add(event);
        }
        else {
            for(LayerChangeListener listener : registry().findAll(LayerChangeListener.class)) {
                listener.layerChanged(event);
            }
            view.requestRedraw();
        }
    }

    protected void informDatasourceChangeListeners(DatasourceChangeEvent event) {
        // Data source events are never deferred and trigger no redraw.
        for(DatasourceChangeListener listener : registry().findAll(DatasourceChangeListener.class)) {
            listener.datasourceChanged(event);
        }
    }

    /**
     * Listener for query result changes (results added or removed).
     */
    public interface QueryResultChangeListener {
        void queryResultChanged(QueryResultChangeEvent event);
    }

    
    
    /**
     * Query result change notification.
     */
    public final static class QueryResultChangeEvent {
        /** The query result that changed. */
        public final QueryResult queryResult;

        /** True if the query result was added. False if it was removed. */
        public final boolean resultAdded;

        public QueryResultChangeEvent(QueryResult queryResult, boolean resultAdded) {
            this.queryResult = queryResult;
            this.resultAdded = resultAdded;
        }
    }

    public AnimationsLayer getAnimations() { return animations; }

    void setAnimations(AnimationsLayer animations) {
        this.animations = animations;
    }

    public void addAnimation(Animation animation) {
        if (this.animations != null) {
            animations.addAnimation(animation);
        }
    }

    @Override
    public Preferences getPreferences() {
        return prefs;
    }

    @Override
    public void deferChangeEvents(boolean defer) {
        deferChangeEvents = defer;
        if(!defer) {
            // Each pass copies and clears the queue before dispatching, so events queued while
            // dispatching are picked up by the next pass. Queued objects that are not
            // LayerChangeEvents are discarded.
            while(!deferedChangeEvents.isEmpty()) {
                List<Object> events = new ArrayList<>(deferedChangeEvents);
                deferedChangeEvents.clear();
                for(Object o : events) {
                    if(o instanceof LayerChangeEvent) {
                        informLayerChangeListeners((LayerChangeEvent) o);
                    }
                }
            }
        }
    }

    @Override
    public Registry registry() {
        return registry;
    }

    @Override
    public QueryResultsModel queryResults() {
        return queryModel;
    }

    @Override
    public PresetManager presets() {
        return presets;
    }

    public void setActiveQueryHandler (QueryHandler activeQueryHandler) {
        // One event object is shared by all listeners; the model itself does not store the active
        // handler.
        ActiveQueryHandlerChangeEvent event = new ActiveQueryHandlerChangeEvent(activeQueryHandler);
        for(ActiveQueryHandlerChangeListener l : registry().findAll(ActiveQueryHandlerChangeListener.class)) {
            l.activeQueryHandlerChanged(event);
        }
    }

    @Override
    public void sendAppEvent(AppEvent event) {
        for(AppEventListener l : registry.findAll(AppEventListener.class)) {
            l.handleAppEvent(event);
        }
    }

    public GlobalStyles getGlobalStyles() {
        return globalStyles;
    }

    @Override
    public ViaLegend getLegend() {
        return legend;
    }

    public void clearModel() {
        removeAllLayers();
        // Iterates over a copy because removeDataSource removes entries from dataRoots. Layers are
        // cleared first (except the first), then sources, then tools and presets are reset.
        List<Dataset> sources = new ArrayList<>(this.getDataSources());
        for(Dataset ds : sources) {
            this.removeDataSource(ds);
        }
        for(ViaTool tool : registry().findAll(ViaTool.class)) {
            tool.reset();
        }
        presets.reset();
    }

    public void setFile(File file) {
        File old = this.file;
        this.file = file;
        // The event is built and sent directly rather than through PropertyChangeSupport, so
        // listeners are told even when the old and new file are the same.
        informPropertyChangeListener(new PropertyChangeEvent(this, "file", old, file));
    }

    public File getFile() {
        return this.file;
    }

    private void informPropertyChangeListener(PropertyChangeEvent event) {
        for (ViaModelChangeListener listener : registry().findAll(ViaModelChangeListener.class)) {
            listener.propertyChange(event);
        }
    }

    public ScriptingModel scripting() { return scripting; }
}
