package com.welrania.via.layers.network.linkattributes.aggregatedvehicles;

/**
 * How the values of the vehicles passing a link are combined into the link's value per time bin.
 * COUNT counts the vehicles and ignores the vehicle attribute.
 */
enum AggregationType {
    COUNT("Count"),
    SUM("Sum"),
    AVERAGE("Average"),
    MINIMUM("Minimum"),
    MAXIMUM("Maximum")
    ;

    /**
     * The label returned by toString. Code compares the constants themselves, not this text.
     */
    String name;

    AggregationType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
