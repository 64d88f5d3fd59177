/*
 * Draws one filled circle per stop whose diameter grows with the number of passengers entering or
 * leaving there. The counts come from a PassengerFlow handler that collects them while the events
 * dataset is read. The events setter registers that handler plus first-event and final-event
 * handlers that show and hide a loading panel. display picks the entering or leaving maps by
 * displayMode, looks each stop up in the transit schedule, reprojects its coordinate when both
 * reference systems are known and scales the circle by zoom. The schedule must be set before
 * display runs, since display dereferences it.
 */
package com.welrania.via.extensions.transit.layers.passengerflow;

import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.FirstEventHandler;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.extensions.transit.data.TransitScheduleDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.Map;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

/**
 * Layer to show enter and exit passenger events from/to transit vehicles at stops.
 */
public class PassengerFlowLayer extends AbstractLayer {

	private static final Logger log = LogManager.getLogger(PassengerFlowLayer.class);

	private final SettingsPanel settingsPanel;
	private final PassengerFlow passengerFlow;
	private TransitScheduleDataset tDs = null;
	EventsDataset events = null;

	float size = 0.5f;
	int color = ColorUtils.color2int(255, 0, 255, 255);
	int displayMode = 0; // 0: entering, 1: entering relative to total, 2: leaving,
							// 3: leaving relative to total


	public PassengerFlowLayer(ViaModel model) {
		super(model, "Passenger Flows", "PassengerFlows");
		passengerFlow = new PassengerFlow();
		settingsPanel = new SettingsPanel(this, passengerFlow);
	}

	public void display(ViaDrawer drawer, float time) {

		PApplet g = drawer.getPGraphics();
		g.noStroke();
		g.fill(color);

		// Dividing by zoom keeps circles the same size on screen. The absolute modes divide by a
		// further 50: with size 0.5 and zoom 1, a stop with 100 entries gets a diameter of 1. The
		// relative modes use ratios of at most 1 at the base size.
		float size2 = size / drawer.getPainter().getZoomLevel();
		if (displayMode == 0 || displayMode == 2) {
			size2 = size2 / 50.0f;
		}
		Map<Id, Integer> groupValues = passengerFlow.getEnterPerStop();
		Map<Id, Integer> totalValues = passengerFlow.getTotalEnterPerStop();

		// Modes 2 and 3 switch both maps to leaving passengers.
		if (displayMode >= 2) {
			groupValues = passengerFlow.getExitPerStop();
			totalValues = passengerFlow.getTotalExitPerStop();
		}

		CoordinateTransformation ct = null;
		Coordinate coordinate = null;

		// With both reference systems known, each stop is reprojected into the target system, and
		// size2 is computed again after applyTargetCrs so it uses the zoom level in effect then.
		if (drawer.getPainter().getBaseCrs()!=null && drawer.getPainter().getTargetCrs()!=null) {
			ct = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(), 
					drawer.getPainter().getTargetCrs().getDescription());
			coordinate = new Coordinate();
			drawer.getPainter().applyTargetCrs();
			size2 = size / drawer.getPainter().getZoomLevel();
			if (displayMode == 0 || displayMode == 2) {
				size2 = size2 / 50.0f;
			}
		}

		for (Map.Entry<Id, Integer> e : groupValues.entrySet()) {
			TransitStopFacility stop = tDs.getTransitSchedule().getFacility(e
					.getKey());
			if (stop == null) {
				log.info("could not find stop for id " + e.getKey());
			} else {

				float x = (float) stop.getCoord().getX();
				float y = (float) stop.getCoord().getY();

				if (ct!=null) {
					ct.reproject(x, y, coordinate);
					x = (float) coordinate.x;
					y = (float) coordinate.y;
				}

				float value = e.getValue();
				// Ratio of filtered to total passengers at this stop: 3 of 12 entries gives 0.25.
				// Each filtered increment also raises the total, so the lookup finds an entry.
				if (displayMode == 1 || displayMode == 3) {
					// normalize
					Integer num = totalValues.get(e.getKey());
					value = value / num;
				}
				g.ellipse(x, y, size2 * value, size2 * value);
			}
		}
		
		
	}

	
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	
	public Extent getExtent() {
		// not needed
		return null;
	}
	
	public void setTransitScheduleDataSet(TransitScheduleDataset tDs) {
		this.tDs = tDs;
	}
	
	@Override
	public void removeData() {
		// Disposes of the settings panel before the base class removes the layer's data.
		if (settingsPanel!=null) {
			settingsPanel.dispose();
		}
		super.removeData();
	}

	/**
	 * Each call registers three more handlers on the given dataset: the counter and the two that
	 * drive the loading panel.
	 */
	public void setEventsDataSet(EventsDataset eDs) {
		this.events = eDs;
		this.events.addEventHandler(passengerFlow);
		this.events.addEventHandler(new FirstEventHandler() {		
			public void reset() {				
			}			
			public void handleEvent(FirstEvent event) {
				settingsPanel.dataLoadPanel.showLoading(event);
			}
		});
		this.events.addEventHandler(new FinalEventHandler() {
			public void reset() {
			}
			public void handleEvent(FinalEvent event) {
				settingsPanel.hideDataLoadPanel();
			}
		});
		// The loading panel is shown at once, and the final event handler hides it when streaming
		// ends.
		this.settingsPanel.showDataLoadPanel();		
	}

}
