/*
 * Turns a typed agent id or a clicked map position into an AgentPlanDrawer that shows that agent's
 * plan. The constructor reads the scenario and builds the settings panel. The panel's search field
 * looks agents up by id and adds any result to the model's query results itself. The position
 * queries search for the agent nearest the point at the current time and return the drawer to
 * their caller. When no agent matches, every lookup returns null instead of a drawer.
 */
package com.welrania.via.queries.agentPlan;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.FloatCoord;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.AgentImpl;
import com.welrania.via.data.scenario.AgentUtils;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXSearchField;

public class AgentPlanQuery implements QueryHandler {
    private final ViaModel model;
    private final Scenario scenario;

    private final JPanel settingsPanel;

    public AgentPlanQuery(ViaModel model) {
        this.model = model;
        // The scenario reference is taken once here, so every later query searches this same
        // Scenario object.
        this.scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
        // The panel is built last because its listener uses model and doQuery, which need the
        // fields above to be set.
        this.settingsPanel = createSettingsPanel();
    }

    public String getName() {
        return "Show Agent Plan";
    }

    @Override
    public JPanel getSettingsPanel() {
        return settingsPanel;
    }

    private JPanel createSettingsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        JXSearchField field = new JXSearchField("Agent Id");
        field.setColumns(8);

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, c);

        // The field text becomes an Id; an unknown id gives a null result, and nothing is added to
        // the query results then.
        ActionListener queryAction = e -> {
            QueryResult res = doQuery(Id.create(field.getText()));

            if (res != null)
                model.queryResults().addQueryResult(res);
        };
        field.addActionListener(queryAction);
        return panel;
    }

    /**
     * Looks the id up directly in the agents map and returns null when it is absent.
     */
    public QueryResult doQuery(Id id) {
        AgentImpl agent = scenario.agents().get(id);
        if (agent != null)
            return new AgentPlanDrawer(scenario, agent, model);
        else
            return null;
    }

    /**
     * Shows the plan of the agent nearest to the given position at the current time.
     */
    @Override
    public QueryResult doQuery(Position position) {
        Agent nearestAgent = null;
        float queryX = position.modelX;
        float queryY = position.modelY;
        // Squared distances are compared, since skipping the square root keeps the same order; an
        // agent at (3,4) with a query at (0,0) scores 25.
        float minDistance = Float.MAX_VALUE;
        for (Agent agent : scenario.agents().values()) {
            // Agents with no position at the current time come back as null and are skipped, so if
            // none has a position the result is null.
            FloatCoord pos = AgentUtils.getPosition(agent, model.timeModel().getCurrentTime(), scenario);
            if (pos != null) {
                float dist = (pos.x - queryX) * (pos.x - queryX) + (pos.y - queryY) * (pos.y - queryY);
                // The strict comparison keeps the first agent found when two are equally near.
                if (dist < minDistance) {
                    nearestAgent = agent;
                    minDistance = dist;
                }
            }
        }

        if (nearestAgent != null)
            return new AgentPlanDrawer(scenario, nearestAgent, model);
        else
            return null;
    }

    /**
     * This handler offers no quick-query component.
     */
    public JComponent quickQuery(Position pos) {
        return null;
    }

    @Override
    public QueryResult doQuery(Position start, Position end) {
        // A dragged query ignores its start point and picks the agent nearest the end point.
        return doQuery(end);
    }

}
