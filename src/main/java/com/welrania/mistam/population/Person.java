package com.welrania.mistam.population;

import com.welrania.utils.data.Id;

/**
 * A person of a population file with the plan it selected; the other plans are not kept.
 */
public class Person {

	private final Id id;
	/**
	 * Stays null until setSelectedPlan is called, which is how a person without plans is reported.
	 */
	private Plan selectedPlan = null;

	Person(final Id id) {
		this.id = id;
	}

	public Id getId() {
		return this.id;
	}

	/**
	 * The plan marked selected="yes", else the first plan; null for a person without plans.
	 */
	public Plan getSelectedPlan() {
		return this.selectedPlan;
	}

	void setSelectedPlan(final Plan plan) {
		this.selectedPlan = plan;
	}

}
