/*
 * Answers two-point transit routing queries with a router that is built lazily. The first query
 * starts a background thread that builds the router from the model's transit schedule and then
 * adds the result to the query manager. That first call returns null at once. Later queries run
 * synchronously. Single-point queries are not supported.
 */
package com.welrania.via.extensions.transit.queries.router;

import com.welrania.via.data.network.Network;
import com.welrania.mistam.pt.analysis.raptor.Raptor;
import com.welrania.mistam.pt.analysis.raptor.RaptorCore;
import com.welrania.mistam.pt.analysis.raptor.RaptorData;
import com.welrania.mistam.pt.analysis.raptor.RaptorParameters;
import com.welrania.mistam.pt.analysis.raptor.RaptorRoute;
import com.welrania.mistam.pt.analysis.raptor.RaptorStaticConfig;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.extensions.transit.data.TransitScheduleDataset;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TransitRouterQuery implements QueryHandler {

	private final ViaModel model;
	/**
	 * initialized turns true only once a schedule was found and the router was built. Until then,
	 * raptor and schedule stay null.
	 */
	private boolean initialized = false;
	private Raptor raptor = null;
	private TransitSchedule schedule = null;

	private final SettingsPanel settingsPanel = new SettingsPanel();

	public TransitRouterQuery(ViaModel model) {
		this.model = model;
	}

	/**
	 * If several schedule datasets exist, the last one in the data source order is used.
	 */
	private void init() {
		for (Dataset ds : model.getDataSources()) {
			if (ds instanceof TransitScheduleDataset) {
				TransitScheduleDataset tsDs = (TransitScheduleDataset) ds;
				this.schedule = tsDs.getTransitSchedule();
			}
		}
		if (schedule != null) {
			RaptorStaticConfig raptorConfig = new RaptorStaticConfig();
			// Sets the minimal transfer time in the router's static config to 40.
			raptorConfig.minimalTransferTime = 40;
			Network network = null;
			// The network passed to the router data is always null here.
			raptor = new Raptor(new RaptorCore(RaptorData.create(schedule, raptorConfig, network)));
			this.initialized = true;
		}
	}

	@Override
	public String getName() {
		return "Transit Router";
	}

	@Override
	public QueryResult doQuery(Position position) {
		// Not supported
		return null;
	}

	@Override
	public JComponent quickQuery(Position position) {
		// Not supported
		return null;
	}

	@Override
	public QueryResult doQuery(Position position1, Position position2) {

		if (initialized) {
			return doQueryNow(position1, position2);
		} else {
			// Building the router can take time, so it runs off the calling thread while the
			// settings panel shows an initializing state.
			Thread thread = new Thread(() -> {
				settingsPanel.showInitializing();
				init();
				settingsPanel.hideInitializing();
				// without a transit schedule there is no router to query
				if (initialized) {
					model.getQueryManager().addResult(doQueryNow(position1, position2));
				}
			}, "init pt router");
			thread.start();
			return null;
		}
	}

	private QueryResult doQueryNow(Position position1, Position position2) {
		// Model-space positions are used directly as coordinates, with no transformation.
		float x1 = position1.modelX;
		float y1 = position1.modelY;
		float x2 = position2.modelX;
		float y2 = position2.modelY;

		Coord from = new CoordImpl(x1, y1);
		Coord to = new CoordImpl(x2, y2);

		RaptorParameters params = new RaptorParameters();
		// The transfer penalty is read from the settings panel on each query, so changes apply to
		// the next query.
		params.setTransferPenalty(settingsPanel.getTransferPenalty());
		// The route is computed for the model's current time, and the result keeps both endpoints
		// and the schedule.
		RaptorRoute route = raptor.calcRoute(from, to, model.timeModel().getCurrentTime(), params);
		return new TransitRouterQueryResult(model, schedule, route, from, to);
	}

	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}
}
