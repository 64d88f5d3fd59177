package com.welrania.via.extensions.carcounts.layer;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.extensions.carcounts.data.CarCountsDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

	public class CarCountsLayerFactory implements LayerFactory
	{

	  private static final Map<String, Class<? extends Dataset>> requiredDataSets;
		private static final Map<String, Class<? extends Dataset>> optionalDataSets;
		private static final String DATASET_COUNTS = "Counts";
		private static final String DATASET_EVENTS = "Events";
		private static final String DATASET_NETWORK = "Network";

		private final ViaModel model;

		static{
			// Both required datasets must be present under these exact names for createLayer to
			// succeed.
			Map<String, Class<? extends Dataset>> required = new HashMap<String, Class<? extends Dataset>>(3);
			required.put(DATASET_COUNTS, CarCountsDataset.class);
			required.put(DATASET_NETWORK, NetworkDataset.class);
			requiredDataSets = Collections.unmodifiableMap(required);

			Map<String, Class<? extends Dataset>> optional = new HashMap<String, Class<? extends Dataset>>(3);
	    optional.put(DATASET_EVENTS, EventsDataset.class);
			optionalDataSets = Collections.unmodifiableMap(optional);
		}

		/**
		 * Creates a new factory for creating CarCountsLayers based on a ViaModel.
		 *
		 * @param model	the model to use for this factory
		 */
	  public CarCountsLayerFactory(ViaModel model)
	  {
	    this.model = model;
	  }

	
	  @Override
		public CarCountsLayer createLayer(Map<String,Dataset> datasets)
	  {
	    final CarCountsLayer layer = new CarCountsLayer(this.model);
	    // The size check allows two required datasets plus at most one optional one; extra entries
	    // under other names still count toward the limit.
	    if((datasets.size() < 2) || (datasets.size() > 3))
	    {
	      throw new IllegalArgumentException("Expected 2 to 3 dataset, got " + datasets.size());
	    }

	    // --- Add network data set ---
	    Dataset dataset = datasets.get(DATASET_NETWORK);
	    // A missing network dataset reaches the else branch, since instanceof is false for null,
	    // and is reported as null.
	    if(dataset instanceof NetworkDataset)
	    {
	      layer.setNetworkDataSet((NetworkDataset)dataset);
	    }
	    else
	    {
	      throw new IllegalArgumentException("Expected dataset of type " + NetworkDataset.class.getName() + ", but got " + (dataset == null ? "null" : dataset.getClass().getName()));
	    }

	    // --- Add car count data set ---
	    dataset = datasets.get(DATASET_COUNTS);
	    if(dataset instanceof CarCountsDataset)
	    {
	      // Counts are copied into the layer here, after the network is set, so the layer can
	      // relate counts to network links.
	      layer.loadCarCounts((((CarCountsDataset)dataset).getCounts()));
	    }
	    else
	    {
	      throw new IllegalArgumentException("Expected dataset of type " + CarCountsDataset.class.getName() + ", but got " + (dataset == null ? "null" : dataset.getClass().getName()));
	    }

	    // --- Add optional event data set ---
	    dataset = datasets.get(DATASET_EVENTS);
	    if(dataset instanceof EventsDataset)
	    {
	      layer.setEventsDataSet((EventsDataset)dataset);
	    }
	    else if(dataset != null)
	    {
	      // A missing events data set is fine, one of the wrong type is rejected
	      throw new IllegalArgumentException("Expected dataset of type " + EventsDataset.class.getName() + ", but got " + dataset.getClass().getName());
	    }

	    return layer;
	  }

		@Override
		public AbstractLayer createLayer(String typeName, long writerVersion)
		{
			// The stored layer type name is the value of getName, or an older class name for
			// compatibility; any other name returns null.
			if("Traffic Counts (Car)".equals(typeName) // --- is the value of the getName method in this class
          ||("com.senozon.via.extensions.carcounts.layer.CarCountsLayer".equals(typeName))) // --- For backward compatibility
			{
				// The layer is created without datasets; callers restoring a saved layer attach
				// data themselves.
				return new CarCountsLayer(this.model);
			}
			return null;
		}

		@Override
		/**
		 * Gets a map of all data set classes required for this layer factory to be able to create a layer.
		 *
		 * @return A Map from name strings to data classes that are required for this factory.
		 */
		public Map<String, Class<? extends Dataset>> getRequiredDataSets()
		{
			return requiredDataSets;
		}

		@Override
		/**
		 * Gets a map of all data set classes optional for this layer factory to be able to create a layer.
		 *
		 * @return A Map from name strings to data classes that are optional for this factory.
		 */
		public Map<String, Class<? extends Dataset>> getOptionalDataSets()
		{
			return optionalDataSets;
		}

		@Override
		/**
		 * Gets a short name for this type of layer.
		 *
		 * @return The short name of this type of layer
		 */
		public String getName()
		{
			return "Traffic Counts (Car)";
		}

		@Override
		public String getCategoryName()
		{
			return "Car Counts";
		}

		@Override
		public String getKey()
		{
			// The key is a stable identifier separate from the display name.
			return "counts_car";
		}

		@Override
		/**
		 * Gets a single sentence describing this type of layer
		 *
		 * @return The short description of this type of layer
		 */
		public String getDescription()
		{
			return "Displays the location of traffic count stations and compares the counted values with simulated values.";
		}

	}
