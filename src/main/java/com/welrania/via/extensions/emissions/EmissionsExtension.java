/*
 * Hooks emissions support into a model: initializing the extension registers, in the model's
 * registry, a layer factory built around that model.
 */
package com.welrania.via.extensions.emissions;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.emissions.layer.EmissionsLayerFactory;

/**
 * Emissions extension factory class
 */
public class EmissionsExtension extends ViaExtension {
  /**
   * Create a emissions extension instance.
   *
   */
  public EmissionsExtension() {
  }

  @Override
  public void init(final ViaModel model) {
    model.registry().register(new EmissionsLayerFactory(model));
  }
}
