/*
 * Mutable filter options shared by the chart, its panel and Data.
 */
package com.welrania.via.layers.activities.actions.actchains;

import com.welrania.via.data.idSets.IdSet;

class Settings
{
    boolean isFiltering = false;
    IdSet group = null;
}
