package com.welrania.via.extensions.metaDataManager;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;

/**
 * This extension provides the possibility to load and save style definition, styles, and views.
 */
public class MetaDataManagerExtension extends ViaExtension
{
  @Override
  public void init(ViaModel model)
  {
    // The manager is registered on its own so other code can find it, and is also handed to the
    // tool.
    MetaDataManager manager = new MetaDataManager(model);
    model.registry().register(manager);
    model.registry().register(new MetaDataManagerTool(model, manager));
  }
}
