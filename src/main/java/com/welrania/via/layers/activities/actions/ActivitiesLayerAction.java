package com.welrania.via.layers.activities.actions;

import com.welrania.via.layers.activities.ActivitiesLayer;

/** Algorithm interfaces in order to add tasks in a modular way. */
public interface ActivitiesLayerAction
{
    /** Running the algorithm */
    void perform(final ActivitiesLayer layer);

    /** The name to display in menu */
    String getName();
}
