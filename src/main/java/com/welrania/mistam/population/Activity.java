package com.welrania.mistam.population;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

/**
 * A planned activity. Times not given in the file are NaN, a missing coordinate or facility is
 * null.
 */
public class Activity implements PlanElement {

	private final String type;
	private final Coord coord;
	private final Id facility;
	private final double startTime;
	private final double endTime;
	private final double duration;

	/**
	 * Built only by the reader. Times not given are NaN, and every comparison with NaN is false,
	 * so test them with Double.isNaN.
	 */
	Activity(final String type, final Coord coord, final Id facility, final double startTime,
			final double endTime, final double duration) {
		this.type = type;
		this.coord = coord;
		this.facility = facility;
		this.startTime = startTime;
		this.endTime = endTime;
		this.duration = duration;
	}

	public String getType() {
		return this.type;
	}

	public Coord getCoord() {
		return this.coord;
	}

	public Id getFacility() {
		return this.facility;
	}

	public double getStartTime() {
		return this.startTime;
	}

	public double getEndTime() {
		return this.endTime;
	}

	/**
	 * The planned duration ("max_dur", in older files "dur").
	 */
	public double getDuration() {
		return this.duration;
	}

}
