/*
 * Follows one agent as the scene is drawn. Each display call looks up the agent's position at the
 * given time, lets the path follower move the view toward it, and can draw a circle around the
 * agent. The circle's colour and its on/off flag form the style, which is saved to and loaded from
 * a config group. The package-level accessors used by the settings panel change that style and
 * request a redraw.
 */
package com.welrania.via.queries.agentPlan;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.ViaView;
import com.welrania.via.data.FloatCoord;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.AgentUtils;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.io.config.Group;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;
import com.welrania.via.queries.followers.AgentPathFollower;
import com.welrania.via.queries.followers.KeepWithinAreaPathFollower;

import java.util.LinkedHashMap;

import org.locationtech.jts.geom.Coordinate;

public class AgentFollower implements QueryResult, WithStyles {
    private final Scenario scenario;
    private final Agent agent;
    private final ViaModel model;
    /**
     * Replaced through setPathFollower; the follower always receives model coordinates.
     */
    private AgentPathFollower agentPathFollower = new KeepWithinAreaPathFollower();
    private boolean highlightAgent = true;
    private int color = 0xFFFF8000;
    /**
     * Reused as the output of each reprojection instead of allocating a new coordinate every
     * frame.
     */
    private Coordinate coordinate = new Coordinate(0,0);

    public AgentFollower(Scenario scenario, Agent agent, ViaModel viaModel){
        this.scenario = scenario;
        this.agent = agent;
        this.model = viaModel;
    }

    public void display(ViaDrawer drawer, float time) {
        ViaPainter painter = drawer.getPainter();
        ViaView view = model.getView();


        // The vehicles layer's offset is used when that layer exists, otherwise 0.
        float offset = 0;
        if(scenario.getVehiclesLayer() != null)
            offset = scenario.getVehiclesLayer().getOffset();
        FloatCoord pos = AgentUtils.getPosition(agent, time, scenario, offset );
        // With no position at this time, the view is left where it is and no circle is drawn.
        if(pos != null){
            agentPathFollower.updateView(view, time, pos.x, pos.y);
        }

        //agent highlighting
        boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
        CoordinateTransformation ct = null;
        if (useTargetCrs){
            drawer.getPainter().applyTargetCrs();
            ct = drawer.getPainter().getTargetCoordinateTransformation();
        }
        if(highlightAgent && pos != null) {
            float posX = pos.x;
            float posY = pos.y;
            if(ct != null){
                ct.reproject(posX, posY, coordinate);
                posX = (float) coordinate.x;
                posY = (float) coordinate.y;
            }

            // Stroke weight and diameter are divided by the zoom level. At zoom 3, for example,
            // the stroke is 1 and the diameter 5.
            painter.strokeWeight(3/drawer.getPainter().getZoomLevel());
            painter.noFill();
            painter.stroke(color);
            painter.ellipse(posX, posY, 15/drawer.getPainter().getZoomLevel(), 15/drawer.getPainter().getZoomLevel());
        }
    }

    public QueryResultSettingsPanel createSettingsPanel() {
        return new AgentFollowerSettingsPanel(this);
    }

    public String getName() {
        return "Follow Agent " + agent.getId().toString();
    }

    public QueryObject getQueryObject() {
        // A new query object wrapping the agent is made on every call.
        return new AgentQueryObject("Agent " + agent.getId().toString(), agent);
    }

    public LinkedHashMap<String, QueryObject> getResultObjects() {
        // With no result objects, the menu built from this result shows only the agent's own
        // actions.
        return null;
    }

    public void remove() {

    }

    /**
     * Sets the agent path follower.
     * This is configured in model coordinates.
     */
    void setPathFollower(AgentPathFollower follower){
        this.agentPathFollower = follower;
    }


    void setHighlightAgent(boolean highlightAgent) {
        this.highlightAgent = highlightAgent;
        model.requestRedraw();
    }

    boolean isHighlightAgent() {
        return highlightAgent;
    }

    void setColor(int color){
        // A colour change is only visible while highlighting is on, so a redraw is requested only
        // then.
        this.color = color;
        if(highlightAgent)
            model.requestRedraw();
    }

    int getColor(){
        return color;
    }

    @Override
    public void saveStyle(Group style) {
        style.addParam("color", color);
        style.addParam("highlight", highlightAgent);
    }

    @Override
    public void loadStyle(Group style) {
        // Missing parameters keep the current values. Loading does not request a redraw itself.
        color = style.getIntParamValue("color", color);
        highlightAgent = style.getBooleanParamValue("highlight", highlightAgent);
    }
}
