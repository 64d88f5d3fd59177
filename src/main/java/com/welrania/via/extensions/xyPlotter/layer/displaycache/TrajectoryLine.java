/*
 * Holds one trajectory as a list of timed line states, each with colours, a width and a flat
 * coordinate array, and caches the bounding box of all their coordinates.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import java.util.ArrayList;
import java.util.List;

class TrajectoryLine {
	private int index = -1;
	private List<TrajectoryLineState> states = new ArrayList<>();

	float endTime;

	float minX = Float.POSITIVE_INFINITY;
	float minY = Float.POSITIVE_INFINITY;
	float maxX = Float.NEGATIVE_INFINITY;
	float maxY = Float.NEGATIVE_INFINITY;
	/**
	 * addState sets this flag, and calcBoundingBox recomputes the box only while it is true.
	 */
	private boolean boundingBoxNeedsUpdate = false;

	void setIndex(int indexOfTrajectory) {
		this.index = indexOfTrajectory;
	}


	int index() {
		return index;
	}


	void clear() {
		states.clear();
		endTime = Float.POSITIVE_INFINITY;
	}


	void addState(TrajectoryLineState state) {
		states.add(state);
		boundingBoxNeedsUpdate = true;
	}


	List<TrajectoryLineState> getStates() {
		return states;
	}


	public int size() {
		return states.size();
	}


	public void calcBoundingBox() {
		if (boundingBoxNeedsUpdate) {
			minX = Float.POSITIVE_INFINITY;
			minY = Float.POSITIVE_INFINITY;
			maxX = Float.NEGATIVE_INFINITY;
			maxY = Float.NEGATIVE_INFINITY;
			for (TrajectoryLineState state : states) {
				// xys holds pairs, with x at even and y at odd positions; {1, 5, 3, 2} gives x
				// from 1 to 3 and y from 2 to 5.
				for (int i=0;i<state.xys.length;i+=2) {
					final float x = state.xys[i];
					final float y = state.xys[i+1];
					if (x<minX) {
						minX = x;
					}
					if (y<minY) {
						minY = y;
					}
					if (x>maxX) {
						maxX = x;
					}
					if (y>maxY) {
						maxY = y;
					}
				}
			}
		}
	}
	
	public static class TrajectoryLineState {
		float time;
		int lineColor;
		float lineWidth;
		int fillColor;
		float[] xys;
	}

}
