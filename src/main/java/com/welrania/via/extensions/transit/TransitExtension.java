/*
 * Wires the transit features into a ViaModel when init is called: it registers the schedule
 * dataset creator, layer and id-set factories, script analysis factories and script examples with
 * the model's registry, and attaches query actions for stop, stop-area, route and network-link
 * objects to the query manager. The model and scenario are stored first because later
 * registrations and the event listener need them. A registered listener then watches app events
 * and turns DoQuery events of type pt:transitstops into a stop-detail query result.
 */
package com.welrania.via.extensions.transit;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.appevents.AppEvent;
import com.welrania.via.appevents.AppEventListener;
import com.welrania.via.appevents.DoQuery;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.transit.analyses.AggregatedVehicleLoadAnalysisFactory;
import com.welrania.via.extensions.transit.analyses.PassengersEnterLeaveAnalysisFactory;
import com.welrania.via.extensions.transit.analyses.RouteFlowAnalysisFactory;
import com.welrania.via.extensions.transit.analyses.RouteGridAnalysisFactory;
import com.welrania.via.extensions.transit.analyses.VehicleLoadAnalysisFactory;
import com.welrania.via.extensions.transit.data.TransitScheduleDatasetCreator;
import com.welrania.via.extensions.transit.idsets.TransitDriverIdSetFactory;
import com.welrania.via.extensions.transit.layers.passengerflow.PassengerFlowLayerFactory;
import com.welrania.via.extensions.transit.layers.ptvehatstop.VehAtStopLayerFactory;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayerFactory;
import com.welrania.via.extensions.transit.queries.CopyIdAction;
import com.welrania.via.extensions.transit.queries.CopyStopLinkAction;
import com.welrania.via.extensions.transit.queries.CopyStopNameAction;
import com.welrania.via.extensions.transit.queries.CopyTransitLineIdAction;
import com.welrania.via.extensions.transit.queries.TransitAreaObject;
import com.welrania.via.extensions.transit.queries.TransitAreasObject;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.queries.TransitStopsObject;
import com.welrania.via.extensions.transit.queries.linesOnLink.LinesOnLinkAction;
import com.welrania.via.extensions.transit.queries.routeDepartures.RouteDeparturesAction;
import com.welrania.via.extensions.transit.queries.stopLoad.StopLoadAction;
import com.welrania.via.extensions.transit.queries.transfers.StopTransfersAction;
import com.welrania.via.extensions.transit.queries.transitLine.TransitRouteAction;
import com.welrania.via.extensions.transit.queries.transitLine.TransitRouteAnalysisAction;
import com.welrania.via.extensions.transit.queries.transitQuery.TransitStopDetail;
import com.welrania.via.extensions.transit.queries.transitQuery.TransitStopQueryAction;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The core extension that adds the transit features.
 */
public class TransitExtension extends ViaExtension {

  /**
   * Kept from init so the app event listener, which runs later, can reach the layers and the query
   * manager.
   */
  private ViaModel model;
  private Scenario scenario;

  @Override
  public void init(ViaModel model) {
    this.model = model;
    // Read once here, before any factory or action that takes it is built, so init expects the
    // model's data manager to already hold a ScenarioDataset.
    this.scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();

    //STUFF FOR NEW TRANSIT SCHEDULE LAYER
    model.registry().register(new TransitScheduleDatasetCreator(model));
    model.registry().register(new TransitScheduleLayerFactory(model, scenario));

    //EVENT QUERY
    model.registry().register(new PassengerFlowLayerFactory(model));

    //VEH at STOP QUERY
    model.registry().register(new VehAtStopLayerFactory(model));
    model.registry().register(new TransitDriverIdSetFactory(model));

    //copy id queries
    CopyIdAction copyIdAction = new CopyIdAction();
    // Each copy action is one shared instance registered for every object class its static
    // getSupportedObjects list returns, so one action object serves several query object types.
    for (Class<? extends QueryObject> c : CopyIdAction.getSupportedObjects()) {
      model.getQueryManager().registerObjectAction(c, copyIdAction);
    }

    //copy stop name queries
    CopyStopNameAction copyStopNameAction = new CopyStopNameAction();
    for (Class<? extends QueryObject> c : CopyStopNameAction.getSupportedObjects()) {
      model.getQueryManager().registerObjectAction(c, copyStopNameAction);
    }

    //copy stop link queries
    CopyStopLinkAction copyStopLinkAction = new CopyStopLinkAction();
    for (Class<? extends QueryObject> c : CopyStopLinkAction.getSupportedObjects()) {
      model.getQueryManager().registerObjectAction(c, copyStopLinkAction);
    }

    // TransitRouteObject is registered here and again below for the route, route-analysis and
    // departures actions, which makes four registrations for this one class.
    model.getQueryManager().registerObjectAction(TransitRouteObject.class, new CopyTransitLineIdAction());

    //TRANSIT QUERY FOR STOPS
    TransitStopQueryAction stopQueryAction = new TransitStopQueryAction(model);
    // The same instance handles single and multiple stop selections; the area queries below get a
    // separate TransitStopQueryAction instance of their own.
    model.getQueryManager().registerObjectAction(TransitStopObject.class, stopQueryAction);
    model.getQueryManager().registerObjectAction(TransitStopsObject.class, stopQueryAction);

    //TRANSIT QUERY FOR AREAS
    TransitStopQueryAction stopAreaQueryAction = new TransitStopQueryAction(model);
    model.getQueryManager().registerObjectAction(TransitAreaObject.class, stopAreaQueryAction);
    model.getQueryManager().registerObjectAction(TransitAreasObject.class, stopAreaQueryAction);

    //STOP LOAD QUERY
    StopLoadAction stopLoadAction = new StopLoadAction(model, scenario);
    // StopLoadAction, like StopTransfersAction below, takes the scenario captured at the top of
    // init.
    model.getQueryManager().registerObjectAction(TransitStopObject.class, stopLoadAction);
    model.getQueryManager().registerObjectAction(TransitStopsObject.class, stopLoadAction);

    //TRANSIT LINE QUERY
    model.getQueryManager().registerObjectAction(TransitRouteObject.class, new TransitRouteAction(model));
    //TRANSIT ROUTE ANALYSIS
    model.getQueryManager().registerObjectAction(TransitRouteObject.class, new TransitRouteAnalysisAction(model));

    //PT LINES ON LINK QUERY
    model.getQueryManager().registerObjectAction(NetworkLinkObject.class, new LinesOnLinkAction(model, model.getQueryManager()));

    //ROUTE DEPARTURES FOR PT ROUTE OBJECT
    model.getQueryManager().registerObjectAction(TransitRouteObject.class, new RouteDeparturesAction(model));

    //TRANSFERS FOR PT STOPS
    StopTransfersAction stopTransfersAction = new StopTransfersAction(this.model, scenario);
    // One StopTransfersAction instance is shared by four object classes: single and multiple
    // stops, and single and multiple stop areas.
    model.getQueryManager().registerObjectAction(TransitStopObject.class, stopTransfersAction);
    model.getQueryManager().registerObjectAction(TransitStopsObject.class, stopTransfersAction);

    //transfers for stop areas too
    model.getQueryManager().registerObjectAction(TransitAreaObject.class, stopTransfersAction);
    model.getQueryManager().registerObjectAction(TransitAreasObject.class, stopTransfersAction);

    //VEHICLE LOAD
    model.registry().register(new VehicleLoadAnalysisFactory());
    // Script code looks these analysis factories up through their identifiers, such as
    // transit:aggregatedVehicleLoad; only the route-flow factory is given the scenario.
    model.registry().register(new AggregatedVehicleLoadAnalysisFactory());
    model.registry().register(new RouteFlowAnalysisFactory(scenario));
    model.registry().register(new RouteGridAnalysisFactory());

    //PASSENGERS ENTER/LEAVE VEHICLE
    model.registry().register(new PassengersEnterLeaveAnalysisFactory());

    // Supplies the JavaScript examples for this extension to the scripting registry.
    model.registry().register(new TransitScriptingExamples());

    //APP EVENT LISTENER
    AppEventListener listener = (AppEventListener) this::listenToAppEvents;
    // The cast on the line above gives the method reference its target type, turning
    // listenToAppEvents into an AppEventListener before it goes to the registry.
    model.registry().register(listener);
  }

  /**
   * Filters incoming app events: only DoQuery events whose type begins with the pt: prefix reach
   * doPtQuery, and every other event is ignored.
   */
  private void listenToAppEvents(AppEvent event) {
    if (event instanceof DoQuery && ((DoQuery) event).type.startsWith("pt:")) {
      doPtQuery((DoQuery) event);
    }
  }

  /**
   * Handles only the pt:transitstops type; other pt: types fall through with no effect. Each query
   * argument is read as a stop facility id.
   */
  private void doPtQuery(DoQuery query) {
    if (query.type.equals("pt:transitstops")) {
      //transit stops
      TransitScheduleLayer tsLayer = model.getLayer(TransitScheduleLayer.class);
      // With no transit schedule layer loaded there is nothing to look stops up in, so the query
      // is dropped without a result.
      if (tsLayer == null) {
        return;
      }
      List<TransitStopFacility> stops = new ArrayList<>();
      for (String id : query.args) {
        TransitStopFacility s = tsLayer.getSchedule().getFacility(Id.create(id));
        // Unknown ids are skipped rather than failing; for args A and B where only A exists, the
        // list holds one stop.
        if (s != null) {
          stops.add(s);
        }
      }
      // If none of the ids matched, no empty result is added to the query manager.
      if (!stops.isEmpty()) {
        QueryResult result = new TransitStopDetail(tsLayer, stops, model);
        model.getQueryManager().addResult(result);
      }
    }
  }

}
