package com.welrania.mistam.population;

import java.util.ArrayList;
import java.util.List;

public class Plan {

	private final List<PlanElement> planElements = new ArrayList<>();

	/**
	 * Activities and legs in the order of the file.
	 */
	public List<PlanElement> getPlanElements() {
		// The list itself is returned, not a copy, so elements are added through it.
		return this.planElements;
	}

}
