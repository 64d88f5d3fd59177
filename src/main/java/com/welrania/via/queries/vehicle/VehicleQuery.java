/*
 * Identifies a vehicle either from an id typed into a search field or from a clicked map position.
 * Both paths produce a VehicleQueryResult for the matching VehicleTrack, or null when nothing
 * matches. The position query evaluates every track's position at the model's current time, using
 * the layer offset adjusted for WGS84 models, and keeps the nearest one. The search field's action
 * adds its own result to the model's query results.
 */
package com.welrania.via.queries.vehicle;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.FloatCoord;
import com.welrania.via.data.scenario.AgentUtils;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.layers.vehicles.VehiclesLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXSearchField;

public class VehicleQuery implements QueryHandler {

	private final VehiclesLayer layer;
	private final ViaModel model;
	private final Scenario scenario;
	private final JPanel settingsPanel;

	public VehicleQuery( VehiclesLayer layer, ViaModel model ) {
		this.layer = layer;
		this.model = model;
		// The scenario is looked up once here, and every query searches this scenario's vehicle
		// tracks.
		scenario = model.getDataManager().<ScenarioDataset>getDataSet( ScenarioDataset.class ).getScenario();
		settingsPanel = createSettingsPanel();
	}

	public String getName() {
		return "Identify Vehicle";
	}

	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	private JPanel createSettingsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		var field = new JXSearchField( "Vehicle Id" );
		field.setColumns( 8 );
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(field, c);
		// Runs when the user confirms the search field. A result is added only when the id matched
		// a track, so an unknown id changes nothing.
		ActionListener queryAction = e -> {
			QueryResult res = doQuery(Id.create(field.getText()));
			if (res != null) {
				model.queryResults().addQueryResult(res);
			}
		};
		field.addActionListener( queryAction );
		return panel;
	}

	public JComponent quickQuery(Position position) {
		return null;
	}

	public QueryResult doQuery(Id vehicleId) {
		VehicleTrack vTrack = scenario.vehicleTracks().get(vehicleId);
		// For example, typing " 42 " misses on the exact id and then matches a track stored under
		// "42".
		if (vTrack == null) {
			// retry with the trimmed id
			vTrack = scenario.vehicleTracks().get(Id.create(vehicleId.toString().trim()));
		}
		if (vTrack != null) {
			return new VehicleQueryResult(scenario, vTrack, model);
		}
		return null;
	}

	@Override
	public QueryResult doQuery(Position position) {
		VehicleTrack nearestVehicle = null;
		float queryX = position.modelX;
		float queryY = position.modelY;
		float minDistance = Float.MAX_VALUE;
		// The layer's offset is adjusted according to whether the model uses WGS84 before it is
		// passed to the position lookup.
		float offset = NetworkUtils.getAdjustedOffset(layer.getOffset(), model.isWgs84());
		for (VehicleTrack vehicleTrack : scenario.vehicleTracks().values()) {
			FloatCoord pos = AgentUtils.getVehiclePosition(vehicleTrack, model.timeModel().getCurrentTime(), scenario, offset);
			// Tracks without a position at the current time are skipped, so the query returns null
			// when none has one.
			if (pos != null) {
				// Squared distance orders candidates the same as true distance without a square
				// root. For example, a vehicle 3 and 4 units from the click gives 25.
				float dist = (pos.x - queryX) * (pos.x - queryX) + (pos.y - queryY) * (pos.y - queryY);
				// Strict less-than keeps the first track met on a tie, in the map's iteration
				// order.
				if (dist < minDistance) {
					nearestVehicle = vehicleTrack;
					minDistance = dist;
				}
			}
		}
		if (nearestVehicle != null) {
			return new VehicleQueryResult(scenario, nearestVehicle, model);
		}
		return null;
	}

	@Override
	public QueryResult doQuery(Position position1, Position position2) {
		// A two-point query uses only the second position, exactly as a single-point query.
		return doQuery(position2);
	}


}
