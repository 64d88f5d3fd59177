package com.welrania.via.queries.followers;

import com.welrania.via.ViaView;

/**
 * Path follower that updates the viewport to keep the agent strictly in the
 * center of the screen
 */
public class StrictlyCenteredPathFollower implements AgentPathFollower {

    @Override
    public void updateView(ViaView view, float time, float posX, float posY) {
        // Recenters on every call, ignoring time.
        view.center(posX, posY);
    }

}
