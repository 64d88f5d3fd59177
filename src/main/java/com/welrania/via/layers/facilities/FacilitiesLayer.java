package com.welrania.via.layers.facilities;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.layers.Layer;

/**
 * A layer that shows facilities.
 */
public interface FacilitiesLayer extends Layer {

	/**
	 * Returns the facilities the layer shows.
	 */
	public FacilitiesDataset getFacilitiesDataset();

	/**
	 * Returns the attributes of the facilities.
	 */
	public AttributesManager<? extends Attribute> attributes();

}
