/*
 * Immutable event naming a dataset, whether it was added, and whether listeners may create layers
 * for it automatically.
 */
package com.welrania.via.data;

public final class DatasourceChangeEvent {

  public final Dataset dataset;
  public final boolean added;
  public final boolean allowAutoCreateLayers;

  public DatasourceChangeEvent(final Dataset dataset, final boolean added,
                               final boolean allowAutoCreatLayers) {
      this.dataset = dataset;
      this.added = added;
      this.allowAutoCreateLayers = allowAutoCreatLayers;
  }
}
