/*
 * Base for chart categories that store the name given at construction and return it from getName.
 */
package com.welrania.via.layers.vehicles.statistics;

abstract class AbstractChartCategory implements ChartCategory {

    private final String name;

    public AbstractChartCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
