package com.welrania.via.queries.followers;

import com.welrania.via.ViaView;

/**
 * Strategy for moving a view's viewport as an agent moves; the view is changed only through the
 * calls each implementation makes.
 */
public interface AgentPathFollower {

    /**
     * Updates the view of the given {@link ViaView} to keep the view pointed at
     * the given point.
     *
     * @param view The viaview
     * @param currentTime The current simulation time
     * @param agentX The current X-position of the agent
     * @param agentY The current Y-position of the agent
     */
    void updateView(ViaView view, float currentTime, float agentX, float agentY);

}
