/*
 * Settings and data access shared by the volume attributes: time bin size, multiplicator, name
 * suffix, backing data.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.volumes;

import com.welrania.via.data.TimeBinSize;

interface DynamicLinkVolumeAttribute {
    void setTimeBinSize(TimeBinSize timeBinSize);

    TimeBinSize getTimeBinSize();

    void setMultiplicator(double multiplicator);

    double getMultiplicator();

    String getIdentifier();

    LinkVolumesData getData();
}
