package com.welrania.mistam.population;

import com.welrania.mistam.routes.Route;

/**
 * A planned leg between two activities.
 */
public class Leg implements PlanElement {

	private final String mode;
	private final double duration;
	/**
	 * Set after construction, because the route element and its content come after the leg's start
	 * tag. It stays null if no usable route follows.
	 */
	private Route route = null;

	Leg(final String mode, final double duration) {
		this.mode = mode;
		this.duration = duration;
	}

	public String getMode() {
		return this.mode;
	}

	/**
	 * The planned travel time, NaN if the file gives none.
	 */
	public double getDuration() {
		return this.duration;
	}

	/**
	 * The route, or null if the leg has none or one that is not a network route.
	 */
	public Route getRoute() {
		return this.route;
	}

	void setRoute(final Route route) {
		this.route = route;
	}

}
