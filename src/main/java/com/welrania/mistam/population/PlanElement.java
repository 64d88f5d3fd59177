package com.welrania.mistam.population;

/**
 * An element of a plan: an {@link Activity} or a {@link Leg}.
 */
public interface PlanElement {
}
