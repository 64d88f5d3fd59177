/*
 * Builds popup menu entries from the query results that are currently active. A first pass keeps
 * only results that have either a primary object or a non-empty map of named result objects, so
 * the method can return false without touching the menu when nothing is left. A second pass adds
 * one group per kept result: a disabled title, one submenu per result object that has actions,
 * then the primary object's actions added directly to the menu. Each action is wrapped so that
 * choosing it runs the action on its object and passes any returned result to the action manager.
 */
package com.welrania.via.queries;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public abstract class QueryUtils {

    /**
     * Only static helpers live here; the private constructor keeps other code from creating or
     * extending it.
     */
    private QueryUtils(){}

    /**
     * Returns true once at least one group has been added, and false with the menu unchanged when
     * no active result has an object or result entries.
     */
    public static boolean addActiveQueryResultMenuItems(final QueryResultsModel queryModel, final QueryObjectActionManager manager, final JMenu menu){
        List<QRCache> cache = new ArrayList<QRCache>();
        for(QueryResult query: queryModel.getActiveQueryResults()){
            QueryObject object = query.getQueryObject();
            LinkedHashMap<String, QueryObject> results = query.getResultObjects();
            if(object == null && (results == null || results.isEmpty()))
                continue;
            cache.add(new QRCache(query, object, results));
        }
        if(cache.isEmpty())
            return false;

        boolean isFirst = true;
        for(QRCache qr : cache){
            // Separators go between groups only, never before the first one.
            if(!isFirst){
                menu.addSeparator();
            }
            String titleString = null;
            if(qr.results != null && !qr.results.isEmpty()) {
                //add the entries from the result queries
                    titleString = qr.query.getName();
                    // A result with a null name gets no title row, but its submenus are still
                    // added.
                    if (titleString != null) {
                        JMenuItem title = new JMenuItem(shortenText(titleString));
                        title.setEnabled(false);
                        menu.add(title);
                    }
                    for (Map.Entry<String, QueryObject> e : qr.results.entrySet()) {
                        JMenu subMenu = new JMenu(shortenText(e.getKey()));
                        QueryObject o = e.getValue();
                        Collection<QueryObjectAction> subActions = manager.getActionsForObject(o);
                        // A result object with no actions gets no submenu, so every submenu added
                        // holds a disabled label plus at least one action.
                        if (!subActions.isEmpty()) {
                            JMenuItem label = new JMenuItem(shortenText(o.getName()));
                            label.setEnabled(false);
                            subMenu.add(label);
                            for (QueryObjectAction action : subActions) {
                                subMenu.add(new ActionWrapper(action, o, manager));
                            }
                            menu.add(subMenu);
                        }
                    }
            }
            //add the primary object
            if(qr.object != null){
                // Separates the result submenus from the primary object's actions when both are
                // present.
                if(qr.results != null && !qr.results.isEmpty())
                    menu.addSeparator();
                String objectTitle = qr.object.getName();
                // This drops the object's title when it repeats the result title shown above.
                // titleString stays null when there were no result entries, so the title is then
                // kept.
                if(objectTitle != null && objectTitle.equals(titleString)){
                    objectTitle = null;
                }
                if(objectTitle != null) {
                    JMenuItem title = new JMenuItem(shortenText(objectTitle));
                    title.setEnabled(false);
                    menu.add(title);
                }
                // Unlike result objects, the primary object keeps its title row even when it has
                // no actions.
                Collection<QueryObjectAction> actions  = manager.getActionsForObject(qr.object);
                for(QueryObjectAction action: actions){
                    menu.add(new ActionWrapper(action, qr.object, manager));
                }
            }
            isFirst = false;
        }
        return true;
    }

    /**
     * Texts shorter than 40 characters are returned unchanged. Longer ones keep their first 18 and
     * last 18 characters around an ellipsis, 37 characters in all. For example, a 50-character
     * text becomes characters 0–17, the ellipsis, then characters 32–49.
     */
    private static String shortenText(String text){
            int l = text.length();
            if(l < 40){
                return text;
            }
            return text.substring(0, 18) + "\u2026" + text.substring(l - 18, l);
    }


    /**
     * Adapts a query action to a Swing action whose label is the action's name, bound to one
     * object.
     */
    private static class ActionWrapper extends AbstractAction{
        private static final long serialVersionUID = 1L;
        final QueryObjectAction action;
        private final QueryObject object;
        private final QueryObjectActionManager manager;


        ActionWrapper(QueryObjectAction action, QueryObject object, QueryObjectActionManager manager){
            super(action.getActionName());
            this.action = action;
            this.object = object;
            this.manager = manager;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The action runs when the menu item is chosen. A null result means there is nothing
            // to register with the manager.
            QueryResult result = action.doAction(object);
            if(result != null){
                manager.addResult(result);
            }
        }

        @Override
        public String toString() {
            return action.getActionName();
        }
    }

    /**
     * Holds the values read in the first pass, so the second pass works on exactly the objects it
     * filtered on rather than calling the getters again.
     */
    private static class QRCache{
        final QueryResult query;
        final QueryObject object;
        final LinkedHashMap<String, QueryObject> results;

        public QRCache(QueryResult query, QueryObject object, LinkedHashMap<String, QueryObject> results) {
            this.query = query;
            this.object = object;
            this.results = results;
        }
    }


}
