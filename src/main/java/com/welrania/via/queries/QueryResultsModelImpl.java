/*
 * Keeps the query results for the view in three lists: a bounded recent history, favorites the
 * user pins, and active results that are drawn. A result's remove method is called only once it
 * has left the history and is not a favorite, and leaving the history also deactivates a
 * non-favorite. History and favorite changes go to two separate listener lists. Styles are carried
 * per result class: a new styled result copies the style of the last one of its class, or else a
 * style loaded from configuration, and saving writes both back out.
 */
package com.welrania.via.queries;

import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class QueryResultsModelImpl implements QueryResultsModel {
    /**
     * Maximum history length; adding a 16th result evicts the oldest one.
     */
    private static final int RECENT_SIZE=15;
    /**
     * Copy-on-write lists let listeners be added while a notification loop runs, since each loop
     * iterates over a snapshot.
     */
    private final List<ViaModelImpl.QueryResultChangeListener> recentQueryResultChangeListener=new CopyOnWriteArrayList<ViaModelImpl.QueryResultChangeListener>();
    private final List<ViaModelImpl.QueryResultChangeListener> favoriteQueryResultChangeListener=new CopyOnWriteArrayList<ViaModelImpl.QueryResultChangeListener>();
    private final List<QueryResult> recentResults = new ArrayList<QueryResult> ();
    private final List<QueryResult> activeResults = new ArrayList<QueryResult> ();
    private final List<QueryResult> favoriteResults = new ArrayList<QueryResult> ();

    /**
     * Most recently added styled result per concrete class; it is the style source for the next
     * result of that class and for saving.
     */
    private final Map<Class<?>,WithStyles> lastAddedStyledQueries = new HashMap<Class<?>, WithStyles>();
    /**
     * Style groups read from configuration, keyed by class name; used only when no result of that
     * class has been added in this session.
     */
    private final Map<String,Group> loadedStyles = new HashMap<String, Group>();

    private final ViaModel model;

    public QueryResultsModelImpl(ViaModel model) {
        this.model=model;
    }

    @Override
    public void addQueryResult(QueryResult result) {
        if (result instanceof WithStyles) {
            Class<?> qrClass = result.getClass();
            // The new result replaces the previous one as the class's style source, so the next
            // result of this class inherits from it.
            WithStyles previous = lastAddedStyledQueries.get(qrClass);
            lastAddedStyledQueries.put(qrClass, (WithStyles)result);

            if (previous != null) {
                // The previous result's style is saved into a detached temporary group and then
                // loaded into the new result.
                Group style=new Group(null);
                previous.saveStyle(style);
                ((WithStyles)result).loadStyle(style);
            } else {
                if (loadedStyles.containsKey(qrClass.getName())) {
                    Group c = loadedStyles.get(qrClass.getName());
                    ((WithStyles)result).loadStyle(c);
                }
            }
        }

        // Listeners hear of the addition before aging runs, so a removal event for the oldest
        // entry may follow at once.
        recentResults.add(result);
        informRecentQueryResultChangeListeners(new ViaModelImpl.QueryResultChangeEvent(result, true));
        removeAgedQueryResults();
    }

    private void removeAgedQueryResults() {
        // remove old query entries from history:
        while (recentResults.size()>RECENT_SIZE) {
            QueryResult r = recentResults.remove(0);
            informRecentQueryResultChangeListeners(new ViaModelImpl.QueryResultChangeEvent(r, false));
            // Favorites survive eviction: they stay active and their remove method is not called.
            if (!favoriteResults.contains(r)) {
                // remove unfavored entries if they are rolled over in the history:
                activeResults.remove(r);
                r.remove();
            }
        }
    }

    @Override
    public void removeQueryResult(QueryResult result) {
        // The favorite branch is checked first, so a result that is both favorite and recent loses
        // favorite and active status but stays in the history without being removed; a second call
        // then takes it out of the history. Results in neither list are left unchanged.
        if (favoriteResults.remove(result)) {
            // Was a favorite:
            if (activeResults.remove(result)) {
                model.getView().requestRedraw();
            }
            informFavoriteQueryResultChangeListeners(new ViaModelImpl.QueryResultChangeEvent(result, false));
            if (!recentResults.contains(result)) {
                // If it is not a recent result, delete it:
                result.remove();
            }
        } else if (recentResults.remove(result)) {
            // Was a recent result:
            if (activeResults.remove(result)) {
                model.getView().requestRedraw();
            }
            informRecentQueryResultChangeListeners(new ViaModelImpl.QueryResultChangeEvent(result, false));
            result.remove();
        }
    }

    /**
     * Empties the whole history under the same rules as eviction, then asks for one redraw, since
     * deactivated results may have been on screen.
     */
    public void clearHistory() {
        while (!recentResults.isEmpty()) {
            QueryResult r = recentResults.remove(0);
            informRecentQueryResultChangeListeners(new ViaModelImpl.QueryResultChangeEvent(r, false));
            if (!favoriteResults.contains(r)) {
                // remove unfavored entries when they are cleared from the history:
                activeResults.remove(r);
                r.remove();
            }
        }
        model.getView().requestRedraw();
    }

    public void setFavoriteStatus(QueryResult result, boolean favorite) {
        if (favorite) {
            // Guarded so a result is listed only once and listeners hear only of real changes.
            if (!favoriteResults.contains(result)) {
                favoriteResults.add(result);
                informFavoriteQueryResultChangeListeners(new ViaModelImpl.QueryResultChangeEvent(result, true));
            }
        } else {
            if (favoriteResults.remove(result)) {
                informFavoriteQueryResultChangeListeners(new ViaModelImpl.QueryResultChangeEvent(result, false));
            }
        }
    }

    public boolean isFavorite(QueryResult result) {
        return favoriteResults.contains(result);
    }

    public void setActiveStatus(QueryResult result, boolean active) {
        if (active) {
            if (!activeResults.contains(result)) {
                activeResults.add(result);
                model.getView().requestRedraw();
            }
        } else {
            // Deactivation requests a redraw even when the result was not active.
            activeResults.remove(result);
            model.getView().requestRedraw();
        }
    }

    public boolean isActive(QueryResult result) {
        return activeResults.contains(result);
    }

    @Override
    public Iterable<QueryResult> getActiveQueryResults() {
        // Returns the internal list itself, so callers see later changes to it.
        return activeResults;
    }

    public void addRecentQueryResultChangeListener(ViaModelImpl.QueryResultChangeListener listener) {
        recentQueryResultChangeListener.add(listener);
    }

    protected void informRecentQueryResultChangeListeners(ViaModelImpl.QueryResultChangeEvent event) {
        for (ViaModelImpl.QueryResultChangeListener listener : recentQueryResultChangeListener) {
            listener.queryResultChanged(event);
        }
    }

    public void addFavoriteQueryResultChangeListener(ViaModelImpl.QueryResultChangeListener listener) {
        favoriteQueryResultChangeListener.add(listener);
    }

    protected void informFavoriteQueryResultChangeListeners(ViaModelImpl.QueryResultChangeEvent event) {
        for (ViaModelImpl.QueryResultChangeListener listener : favoriteQueryResultChangeListener) {
            listener.queryResultChanged(event);
        }
    }

    @Override
    public void saveConfiguration(Group group) {
        Group g = group.addGroup("styles");
        HashSet<String> savedClasses=new HashSet<String>();

        // Styles of results added this session are written first and take precedence over loaded
        // styles of the same class.
        for (Map.Entry<Class<?>,WithStyles> e:lastAddedStyledQueries.entrySet()) {
            Class<?> key = e.getKey();
            WithStyles styles = e.getValue();
            Group c = g.addGroup(key.getName());
            styles.saveStyle(c);
            savedClasses.add(key.getName());
        }

        for (Map.Entry<String,Group> e:loadedStyles.entrySet()) {
            String className = e.getKey();
            if (savedClasses.contains(e.getKey())) {
                continue;
            }
            Group c = g.addGroup(className);
            // Loaded styles of classes with no result this session are copied into the output, so
            // they persist across save and load cycles.
            ConfigUtils.deepCopy(e.getValue(), c);
        }
    }

    /**
     * Load the configuration of this component.
     * <p>
     * Queries are not restored, but the style of new queries can be loaded.
     * This will apply the style of elements of the same type previously saved
     * to newly added queries.
     * 
     * @param group The config group the configuration is loaded from.
     */
    @Override
    public void loadConfiguration(Group group) {
        Group g = (Group) group.get("styles");
        if (g!=null) {
            for (Element e:g.getAllElements()) {
                if (e instanceof Group) {
                    Group c = (Group)e;
                    // Each subgroup under "styles" is taken as one class's style, keyed by the
                    // group's name, and other element types are ignored; results that were already
                    // added keep their current style.
                    loadedStyles.put(c.name,c);
                }
            }
        }
    }
}
