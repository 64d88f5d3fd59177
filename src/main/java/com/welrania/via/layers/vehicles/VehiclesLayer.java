/*
 * Declares a layer that is also a styles layer and is fed its data from outside. The network,
 * events and population datasets come in through setters, while its scenario and an integer offset
 * can be read back.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.population.MatsimPopulationDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.StylesLayer;

public interface VehiclesLayer extends Layer, StylesLayer 
{
	public Scenario getScenario();
	public void setNetwork(NetworkDataset network);
	public void setEventsDataset(EventsDataset eventsDataset);
	public void setPopulationDataset(MatsimPopulationDataset populationDataset);
	
	public int getOffset();
}
