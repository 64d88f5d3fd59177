package com.welrania.via.queries.facilities;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;

/**
 * IdentFacQueryResult is a QueryResult that displays an identified
 * facility on map, with possibility to change color and size of the symbol.
 * 
 */
class IdentFacQueryResult implements QueryResult, WithStyles {

	/**
	 * one selected facility to be displayed, null if multiple facilities were
	 * selected
	 */
	final Facility selectedFacility;

	/**
	 * multiple selected facility to be displayed displayed, null if only one
	 * facility were selected
	 */
	final Collection<Facility> selectedFacilities;

	/** facilities layer the facility came from **/
	final FacilitiesLayerImpl layer;

	/** the simulation model **/
	final ViaModel model;

	/** factor for size of the facility symbol **/
	private float sizeFactor = 1.5f;

	/** color for facility symbol **/
	private int color = Color.yellow.getRGB();

	/**
	 * create query result for one facility
	 * 
	 * @param facility
	 *            the identified facility
	 * @param layer
	 *            the facilities layer the facility was identified in
	 * @param model
	 *            the simulation model
	 */
	public IdentFacQueryResult(Facility facility, FacilitiesLayerImpl layer,
			ViaModel model) {
		this.selectedFacility = facility;
		this.selectedFacilities = null;
		this.layer = layer;
		this.model = model;
	}

	/**
	 * create query result for multiple facilities
	 * 
	 * @param facilities
	 *            the identified facilities
	 * @param layer
	 *            the facilities layer the facilities were identified in
	 * @param model
	 *            the simulation model
	 */
	public IdentFacQueryResult(Collection<Facility> facilities,
			FacilitiesLayerImpl layer, ViaModel model) {
		this.selectedFacility = null;
		this.selectedFacilities = facilities;
		this.layer = layer;
		this.model = model;
	}

	/**
	 * make drawer display the selected facility/facilities on the map at the
	 * given time
	 * 
	 * @param drawer
	 *            the TimePaintable of the simulation model
	 * @param time
	 *            is the current simulation time
	 */
	@Override
	public void display(ViaDrawer drawer, float time) {
		// A collection with a single element is drawn like a single facility, so it gets that
		// facility's own symbol.
		if (selectedFacility != null) {
			// display one facility
			displaySingleFacility(selectedFacility, drawer, time);

		} else if (selectedFacilities != null
				&& selectedFacilities.size() == 1) {
			// in case multiple facilities are handed in, but there is only one
			displaySingleFacility(selectedFacilities.iterator().next(), drawer,
					time);

		} else if (selectedFacilities != null) {
			// show selected facilities
			displayMultipleFacility(drawer, time);

		}
	}

	/**
	 * display one selected facility on the map at the given time
	 * 
	 * @param facility
	 *            the facility to display
	 * @param drawer
	 *            the TimePaintable of the simulation model
	 * @param time
	 *            is the current simulation time
	 */
	private void displaySingleFacility(Facility facility, ViaDrawer drawer,
			float time) {
		// get symbol from the layer
		Option<SymbolPainter> defaultOption = layer.getDisplaySettingsData()
				.getDefaultOption();
		// A facility-specific option, if any, takes precedence over the layer default.
		Option<SymbolPainter> facilityOption = layer.getDisplaySettingsData()
				.getFacilityOption(facility, time);

		Option<SymbolPainter> option;

		if (facilityOption != null)
			option = facilityOption;
		else
			option = defaultOption;

		// display symbol on map
		displayFacility(facility, option, drawer, time);
	}

	/**
	 * display multiple selected facilities on the map at the given time
	 * 
	 * @param drawer
	 *            the TimePaintable of the simulation model
	 * @param time
	 *            is the current simulation time
	 */
	private void displayMultipleFacility(ViaDrawer drawer, float time) {
		// get symbols from the layer
		Set<Option<SymbolPainter>> painters = new HashSet<Option<SymbolPainter>>();
		for (Facility facility : selectedFacilities) {
			painters.add(
					layer.getDisplaySettingsData().getFacilityOption(facility,
							time));
		}
		// Facilities without their own option add null to the set; it is removed so that it does
		// not count as a distinct symbol.
		painters.remove(null);
		Option<SymbolPainter> option;

		// One common symbol is used only when every facility that has an option shares the same
		// one; mixed symbols, or none at all, fall back to the layer default.
		if (painters.size() == 1)
			option = painters.iterator().next();
		else
			option = layer.getDisplaySettingsData().getDefaultOption();

		// display symbols on map
		for (Facility facility : selectedFacilities) {
			displayFacility(facility, option, drawer, time);
		}
	}

	/**
	 * display the selected facility on the map at the given time with given
	 * symbol
	 * 
	 * @param facility
	 *            the facility to display
	 * @param option
	 *            the option that includes the symbol
	 * @param drawer
	 *            the TimePaintable of the simulation model
	 * @param time
	 *            is the current simulation time
	 */
	private void displayFacility(Facility facility,
			Option<SymbolPainter> option, ViaDrawer drawer, float time) {
		if (option != null) {
			// set position on map
			double x = facility.getX();
			double y = facility.getY();

			// The transform is applied only when both base and target CRS are set; otherwise the
			// raw facility coordinates are drawn.
			if (drawer.getPainter().getBaseCrs() != null
					&& drawer.getPainter().getTargetCrs() != null) {
				CoordinateTransformation ct = CoordinateTransformationFactory
						.getTransformation(
								drawer.getPainter().getBaseCrs()
								.getDescription(), drawer.getPainter()
								.getTargetCrs().getDescription());
				drawer.getPainter().applyTargetCrs();
				Coordinate c = ct.transform(x, y);

				x = c.x;
				y = c.y;
			}

			// set symbol and display it
			SymbolPainter sp = option.get();
			if (sp != null) {
				// The size is divided by the zoom level so that the symbol keeps a constant size
				// on screen. For example, a default size of 10 with factor 1.5 at zoom 2 gives
				// 7.5.
				sp.displaySymbol(drawer, (float) x, (float) y,
						(layer.getDisplaySettingsData().getDefaultSize()
								* sizeFactor) / drawer.getPainter()
								.getZoomLevel(), color, false, 0f);
			}
		}
	}

	/**
	 * retrieve setting panel for the query result, size and color of the symbol
	 * can be changed here
	 * 
	 * @return panel that enables changes on the query result
	 */
	public QueryResultSettingsPanel createSettingsPanel() {
		// A result built from a collection always gets the multi panel, even when the collection
		// holds a single facility.
		if (selectedFacility != null)
			return new IdentSingleFacQueryResultPanel(this);
		else
			return new IdentMultiFacQueryResultPanel(this);
	}

	/**
	 * @return the color of the symbol
	 */
	public int getColor() {
		return color;
	}

	/**
	 * set the color of the symbol
	 * 
	 * @param color
	 *            of the symbol to set
	 */
	public void setColor(int color) {
		// Each setter asks for a redraw so that the change shows at once.
		this.color = (color);
		model.getView().requestRedraw();
	}

	/**
	 * @return the size factor of the symbol
	 */
	public float getSizeFactor() {
		return sizeFactor;
	}

	/**
	 * set the size factor of the symbol
	 * 
	 * @param factor
	 *            of the symbol to set
	 */
	public void setSizeFactor(float factor) {
		this.sizeFactor = factor;
		model.getView().requestRedraw();
	}

	/**
	 * @see com.welrania.via.queries.QueryResult#getName()
	 */
	@Override
	public String getName() {
		if (selectedFacility != null)
			return "Facility " + selectedFacility.getId();
		else
			return "Identified Facility";
	}

	/**
	 * @see com.welrania.via.queries.QueryResult#getQueryObject()
	 */
	@Override
	public FacilityObject getQueryObject() {
		// A result of several facilities has no single query object.
		return selectedFacility == null ? null : new FacilityObject(selectedFacility, layer);
	}

	/**
	 * @see com.welrania.via.queries.QueryResult#getResultObjects()
	 */
	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

	/**
	 * @see com.welrania.via.queries.QueryResult#remove()
	 */
	@Override
	public void remove() {
		// nothing to do
	}

	/**
	 * @see com.welrania.via.queries.WithStyles#saveStyle(com.welrania.via.io.config.Group)
	 */
	@Override
	public void saveStyle(Group style) {
		style.addParam("color", color);
		style.addParam("sizeFactor", sizeFactor);
	}

	/**
	 * @see com.welrania.via.queries.WithStyles#loadStyle(com.welrania.via.io.config.Group)
	 */
	@Override
	public void loadStyle(Group style) {
		// Missing style parameters keep the current values as defaults.
		color = style.getIntParamValue("color", color);
		sizeFactor = style.getFloatParamValue("sizeFactor", sizeFactor);
		model.requestRedraw();
	}
}
