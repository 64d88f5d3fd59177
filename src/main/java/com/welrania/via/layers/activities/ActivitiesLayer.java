package com.welrania.via.layers.activities;

import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.population.MatsimPopulationDataset;
import com.welrania.via.layers.Layer;

/**
 * A layer that shows the agents' activities, from events or from a population.
 */
public interface ActivitiesLayer extends Layer {

	/**
	 * Sets the network the activities' links belong to.
	 */
	public void setNetwork(Network network);

	/**
	 * Sets the events the activities are read from.
	 */
	public void setEventsDataSet(EventsDataset eventsDataset);

	/**
	 * Sets the population whose plans the activities are read from.
	 */
	public void setPopulationDataSet(MatsimPopulationDataset populationDataSet);

}
