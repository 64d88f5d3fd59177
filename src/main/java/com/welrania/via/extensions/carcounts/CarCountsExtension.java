/*
 * Registers car counts support with the model's registry when the extension starts: a dataset
 * creator that recognises count files, and a layer factory tied to this model.
 */
package com.welrania.via.extensions.carcounts;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.carcounts.data.CarCountsDatasetCreator;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayerFactory;

public class CarCountsExtension extends ViaExtension
{

	/* (non-Javadoc)
	 * @see com.welrania.via.extensions.ViaExtension#init(com.welrania.via.ViaModel)
	 */
	@Override
	public void init(ViaModel model)
	{
		model.registry().register(new CarCountsDatasetCreator());
		model.registry().register(new CarCountsLayerFactory(model));
	}

}
