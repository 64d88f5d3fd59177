/*
 * Finds households on a households layer in four ways: by typed text, by a click, by a hover
 * tooltip, and by a dragged rectangle. Text queries split the input into ids or wildcard patterns
 * and collect the matches in a set. A single match zooms the view to that household, while several
 * matches become one list result. Click and hover queries take the households nearest the point,
 * keep the one with the smallest id, and answer only if it lies within a radius that shrinks as
 * the zoom grows. Rectangle queries collect the households the layer reports in the region,
 * filtering by the rotated rectangle when the view is turned.
 */
package com.welrania.via.layers.households.query;

import com.welrania.mistam.households.Household;
import com.welrania.mistam.households.Households;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.households.HouseholdsLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryRectangle;
import com.welrania.via.queries.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HouseholdQuery implements QueryHandler {

    private static final Logger log = LogManager.getLogger(HouseholdQuery.class);

    /**
     * Created on the first call to getSettingsPanel and reused afterwards.
     */
    private HouseholdQuerySettingsPanel settingsPanel = null;

    private final HouseholdsLayer householdsLayer;
    private final ViaModel model;

    /**
     * True unless setSupportWildcards turns it off; while false, every token is treated as an
     * exact id.
     */
    private boolean supportWildcards = true;

    public HouseholdQuery(ViaModel model, HouseholdsLayer layer) {
        this.model = model;
        this.householdsLayer = layer;
    }

    public String getName() {
        return "Find Household";
    }

    void setSupportWildcards(boolean supportWildcards) {
        this.supportWildcards = supportWildcards;
    }

    QueryResult doQuery(String query) {
        // Without a layer there is nothing to search, so the query returns no result.
        if (this.householdsLayer == null) {
            log.info("no household layer found!");
            return null;
        }
        List<Household> households = findMatchingHouseholds(query);
        // now result is prepared. see what to do with it...
        int size = households.size();
        // One match zooms the view to that household, several produce a list result, and none
        // produce null.
        if (size == 1) {
            // only one match => move to this household
            return doHouseholdQuery(households.get(0));
        } else if (size > 1) {
            // more than one household matches. create a result...
            return new HouseholdQueryResult(this.model, households, this.householdsLayer);
        } else {
            // no match -> no result.
            return null;
        }
    }

    private List<Household> findMatchingHouseholds(String query) {
        // A set removes duplicates, so a household matched by several tokens is listed once; the
        // order of the returned list is not defined.
        Set<Household> matches = new HashSet<>();
        // Runs of commas and whitespace separate tokens, e.g. "h1, h2  h3*" gives h1, h2 and h3*;
        // input that starts with a separator yields an empty first token, which is then looked up
        // as an id.
        String[] queries = query.split("(,|\\s)+");
        Households households = this.householdsLayer.getHouseholdsDataset().getHouseholds();
        if (this.supportWildcards) {

            for (String q : queries) {
                if (q.contains("*") || q.contains("?")) {
                    // use simple regex variant: wildcard queries are possible now:
                    String regex = q.replace(".", "\\.").replace("*", ".*").replace("?", ".");
                    Pattern pattern = Pattern.compile(regex);
                    // One matcher is created per pattern and reset for each household id, so no
                    // new matcher is needed per household.
                    Matcher m = pattern.matcher("");
                    for (Household hh : households.households()) {
                        // matches() requires the whole id to fit the pattern, so "h1*" does not
                        // match "xh1".
                        if (m.reset(hh.getId().toString()).matches()) {
                            matches.add(hh);
                        }
                    }
                } else {
                    // Tokens without wildcards are looked up directly by id, and unknown ids add
                    // nothing.
                    Id id = Id.create(q);
                    Household hh = households.getHousehold(id);
                    if (hh != null) {
                        matches.add(hh);
                    }
                }
            }

        } else {
            // no wildcards: try if each query is an exact household id:
            for (String q : queries) {
                Id id = Id.create(q);
                Household hh = households.getHousehold(id);
                if (hh != null) {
                    matches.add(hh);
                }
            }
        }

        return new ArrayList<>(matches);
    }

    private QueryResult doHouseholdQuery(Household household) {
        // household found, zoom the view to this household

        Coord coord = this.householdsLayer.getHouseholdCoord(household);

        float x = (float) coord.getX();
        float y = (float) coord.getY();

        // The zoom box half-size is 1/500 of the layer's width, e.g. a width of 10000 gives d = 20
        // and a 40 by 40 box centered on the household.
        float d = (this.householdsLayer.getExtent().maxX - this.householdsLayer.getExtent().minX) / 500;
        float angle = this.model.getView().getAngle();

        // The current view angle is passed on, so zooming does not rotate the map.
        this.model.getView().zoomTo(x - d, y - d, x + d, y + d, angle);

        return new HouseholdQueryResult(this.model, household, this.householdsLayer);
    }

    /**
     * Executes queries when clicked on the map.
     */
    @Override
    public QueryResult doQuery(Position position) {
        if (this.householdsLayer == null) {
            return null;
        }

        float queryX = position.modelX;
        float queryY = position.modelY;

        // When the position carries target coordinates, those are used to search for the nearest
        // households.
        if (position.hasTarget) {
            queryX = position.targetX;
            queryY = position.targetY;
        }

        Collection<Household> nearestHouseholds = this.householdsLayer.getAllNearestHouseholds(queryX, queryY);

        if (nearestHouseholds != null && !nearestHouseholds.isEmpty()) {

            List<Household> households = new ArrayList<>(nearestHouseholds);
            // Sorting by id makes the chosen household the same on every click when several are
            // equally near.
            households.sort((hh1, hh2) -> hh1.getId().compareTo(hh2.getId()));
            Household household = households.get(0);

            Coord coord = this.householdsLayer.getHouseholdCoord(household);
            // The distance is measured from modelX and modelY, even when target coordinates were
            // used for the search.
            double dx = coord.getX() - position.modelX;
            double dy = coord.getY() - position.modelY;
            double squaredDist = (dx * dx) + (dy * dy);
            // This is (8 / zoom) squared, so the allowed radius is 8 / zoom, e.g. zoom 2 allows a
            // distance of 4, or 16 squared.
            double squaredMaxDist = (64F / this.model.getView().getZoomLevel()) / this.model.getView().getZoomLevel();
            if (squaredDist <= squaredMaxDist) {
                // One household gives a single-household result; several give a list result
                // holding all of them, sorted by id.
                if (households.size() == 1) {
                    // only one match
                    return new HouseholdQueryResult(model, household, this.householdsLayer);
                } else {
                    return new HouseholdQueryResult(model, households, this.householdsLayer);
                }
            }
        }
        return null;
    }

    /**
     * Builds a hover tooltip for the household nearest the position, using the same search, sort
     * and distance test as the click query.
     */
    public JComponent quickQuery(Position position) {
        if (this.householdsLayer == null) {
            return null;
        }

        float queryX = position.modelX;
        float queryY = position.modelY;

        if (position.hasTarget) {
            queryX = position.targetX;
            queryY = position.targetY;
        }

        Collection<Household> nearestHouseholds = this.householdsLayer.getAllNearestHouseholds(queryX, queryY);

        if (nearestHouseholds != null && !nearestHouseholds.isEmpty()) {

            List<Household> households = new ArrayList<>(nearestHouseholds);
            households.sort((hh1, hh2) -> hh1.getId().compareTo(hh2.getId()));
            Household hh = households.get(0);

            Coord coord = this.householdsLayer.getHouseholdCoord(hh);
            double dx = coord.getX() - position.modelX;
            double dy = coord.getY() - position.modelY;
            double squaredDist = (dx * dx) + (dy * dy);
            double squaredMaxDist = (64F / this.model.getView().getZoomLevel()) / this.model.getView().getZoomLevel();
            if (squaredDist <= squaredMaxDist) {
                // Returns a tooltip component when the nearest household is close enough, and null
                // when it is not.
                JToolTip tip = new JToolTip();
                if (households.size() == 1) {
                    // only one match
                    tip.setTipText("<html><b>Household</b> " + hh.getId() + "</html>");
                } else {
                    StringBuilder text = new StringBuilder("<html>");
                    text.append("<b>Households</b>");

                    // All nearby households are listed one per line in id order.
                    for (Household h : households) {
                        text.append("<br>").append(h.getId());
                    }
                    text.append("</html>");
                    tip.setTipText(text.toString());
                }
                return tip;
            }
        }
        return null;
    }

    @Override
    public QueryResult doQuery(Position position1, Position position2) {
        if (this.householdsLayer == null) {
            return null;
        }

        float x1;
        float y1;
        float x2;
        float y2;
        // The first position alone decides whether target coordinates are used for both corners.
        if (position1.hasTarget) {
            x1 = position1.targetX;
            y1 = position1.targetY;
            x2 = position2.targetX;
            y2 = position2.targetY;
        } else {
            x1 = position1.modelX;
            y1 = position1.modelY;
            x2 = position2.modelX;
            y2 = position2.modelY;
        }

        // Builds the query rectangle, which can be rotated, from the two corners in the current
        // view.
        QueryRectangle rect = QueryRectangle.getQueryRectangle(this.model, x1, y1, x2, y2);

        // The rotated test uses the households where they are drawn, in the rectangle's (possibly
        // target) coordinates.
        float angle = this.model.getView().getAngle();
        List<Household> insideHouseholds = new ArrayList<>();
        this.householdsLayer.forEachHouseholdInRegion(rect.minX, rect.minY, rect.maxX, rect.maxY, (hh, coord) -> {
            // With no rotation the layer's region bounds already match the rectangle, so every
            // household reported is accepted; when rotated, each coordinate is also checked
            // against the rectangle itself.
            if (angle == 0) {
                // w/o angle, just accept
                insideHouseholds.add(hh);
            } else if (rect.pointInRectangle(coord.getX(), coord.getY())) {
                insideHouseholds.add(hh);
            }
        });

        // A list result is returned even when no household lies inside the rectangle.
        return new HouseholdQueryResult(this.model, insideHouseholds, this.householdsLayer);
    }

    @Override
    public JPanel getSettingsPanel() {
        // The panel receives this handler so its settings can change how this handler queries.
        if (this.settingsPanel == null) {
            this.settingsPanel = new HouseholdQuerySettingsPanel(this, this.model);
        }
        return this.settingsPanel;
    }

}
