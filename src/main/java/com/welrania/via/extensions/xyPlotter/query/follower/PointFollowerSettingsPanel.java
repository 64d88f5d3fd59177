package com.welrania.via.extensions.xyPlotter.query.follower;

import com.welrania.via.queries.followers.PathFollowerSettingsPanel;

/**
 * Settings of a {@link PointFollower}: how the view follows the point, and whether and in which
 * color the point is marked.
 */
class PointFollowerSettingsPanel extends PathFollowerSettingsPanel {

	private static final long serialVersionUID = 1L;

	public PointFollowerSettingsPanel(final PointFollower follower) {
		// The current highlight flag and color are passed in as the starting values, and the
		// setters let the panel write changes back into the follower.
		super("point", follower::setPathFollower, follower.isHighlightPoint(), follower::setHighlightPoint,
				follower.getColor(), follower::setColor);
	}

}
