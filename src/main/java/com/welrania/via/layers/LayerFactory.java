package com.welrania.via.layers;

import com.welrania.via.data.Dataset;

import java.util.Map;

public interface LayerFactory {

	/**
	 * The map holds datasets whose keys match those from getRequiredDataSets, plus any optional
	 * ones that are present.
	 */
	public AbstractLayer createLayer(Map<String, Dataset> dependencies);

	/**
	 * Creates a new (empty) layer of this type with the given version
	 */
	public AbstractLayer createLayer(final String name, final long version);

	/**
	 * Return a map describing which datasets are required to create an instance
	 * of this factory's layer type
	 * 
	 * Key = dataset identifier, value=class of dataset
	 */
	public Map<String, Class<? extends Dataset>> getRequiredDataSets();

	/**
	 * Return a map describing which datasets are optional to create an instance
	 * of this factory's layer type
	 * 
	 * Key = dataset identifier, value=class of dataset
	 */
	public Map<String, Class<? extends Dataset>> getOptionalDataSets();

	/**
	 * Returns the name of this layer factory.
	 */
	public String getName();

	/**
	 * Returns the name of the category to which this factory belongs to.
	 */
	public String getCategoryName();

	/**
	 * Return a String instance which identifies this LayerFactory uniquely.
	 */
	public String getKey();

	/**
	 * Returns the description for this layer.
	 */
	public String getDescription();

	/**
	 * @return True if this LayerFactory is available to the current user
	 */
	public default boolean isAvailableToUser() {
		// By default a factory is available to every user; override this to restrict it.
		return true;
	}

}
