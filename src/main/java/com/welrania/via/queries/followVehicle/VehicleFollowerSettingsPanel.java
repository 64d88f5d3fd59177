package com.welrania.via.queries.followVehicle;

import com.welrania.via.queries.followers.PathFollowerSettingsPanel;

/**
 * Settings of a {@link VehicleFollower}: how the view follows the vehicle, and whether and in which
 * color the vehicle is marked.
 */
class VehicleFollowerSettingsPanel extends PathFollowerSettingsPanel {

	private static final long serialVersionUID = 1L;

	public VehicleFollowerSettingsPanel(final VehicleFollower follower) {
		// The follower's current highlight flag and color preset the controls; every change is
		// passed straight to its setters.
		super("vehicle", follower::setPathFollower, follower.isHighlightAgent(), follower::setHighlightAgent,
				follower.getColor(), follower::setColor);
	}

}
