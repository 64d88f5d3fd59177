/*
 * Keeps the view centred on a followed position: each update works out the current view centre and
 * recentres only when the position differs from it.
 */
package com.welrania.via.queries.followers;

import com.welrania.via.ViaView;
import com.welrania.via.data.scenario.Agent;

public class SimpleAgentPathFollower implements AgentPathFollower {
    private final Agent highlightAgent;

    public SimpleAgentPathFollower(Agent highlightAgent) {
        this.highlightAgent = highlightAgent;
    }

    @Override
    public void updateView(ViaView view, float time, float posX, float posY) {
        /*
         * check, if the agent's position is not at the view center
         */
        boolean update = false;
        // Half the pixel size divided by zoom gives the half-extent in view units, e.g. deltaX
        // 100, width 800, zoom 2 gives 300; for Y it is subtracted from deltaY.
        float centerX = view.getDeltaX() + view.getWidth() / 2.0f / view.getZoomLevel();
        float centerY = view.getDeltaY() - view.getHeight() / 2.0f / view.getZoomLevel();
        // Float.MIN_VALUE is the smallest positive float, so practically any difference triggers a
        // recentre.
        if (Math.abs(posX - centerX) > Float.MIN_VALUE || Math.abs(posY - centerY) > Float.MIN_VALUE)
            update = true;
        /*
         * update view, if needed
         */
        if (update) {
            view.center(posX, posY);
        }

    }
}
