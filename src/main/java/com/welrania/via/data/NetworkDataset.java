package com.welrania.via.data;

import com.welrania.via.data.network.Network;

/**
 * A dataset that provides a network.
 */
public interface NetworkDataset extends Dataset {

    /**
     * Returns the network that this dataset provides.
     */
    Network getNetwork();

    @Override
    Class<? extends Dataset> getCharacteristicClass();
}
