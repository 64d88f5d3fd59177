package com.welrania.via.queries.followers;

import com.welrania.via.ViaView;

import java.awt.geom.Rectangle2D;

/**
 * Path follower that keeps the agent within an area in the view, but doesn't
 * follow the agent strictly to the center of the view like
 * {@link StrictlyCenteredPathFollower} does
 *
 */
public class KeepWithinAreaPathFollower implements AgentPathFollower {

    /**
     * Set once the follower starts recentering and cleared only when the agent reaches the target
     * area, so recentering continues through the acceptable area.
     */
    private boolean isUpdating = false;

    /**
     * Three nested areas around the view center: target (1/8 size), acceptable (1/3) and forced
     * (1/1.2); e.g. a 1200-wide view gives 150, 400 and 1000.
     */
    @Override
    public void updateView(ViaView view, float time, float posX, float posY) {
        Rectangle2D rect = view.getVisibleRect();
        double centerX = rect.getX() + rect.getWidth() / 2;
        double centerY = rect.getY() + rect.getHeight() / 2;

        // The normal zoom region we want to keep the agent at
        double targetWidth = rect.getWidth() / 8;
        double targetHeight = rect.getHeight() / 8;

        // The region we want to keep the agent within, otherwise we will start
        // to focus on the agent again
        double acceptableWidth = rect.getWidth() / 3;
        double acceptableHeight = rect.getHeight() / 3;

        // The worst region that we don't want to move beyond when we refocus on
        // the agent
        double forcedWidth = rect.getWidth() / 1.2;
        double forcedHeight = rect.getHeight() / 1.2;

        Rectangle2D targetArea = new Rectangle2D.Double(centerX - targetWidth
                / 2, centerY - targetHeight / 2, targetWidth, targetHeight);
        Rectangle2D acceptableArea = new Rectangle2D.Double(centerX
                - acceptableWidth / 2, centerY - acceptableHeight / 2,
                acceptableWidth, acceptableHeight);
        Rectangle2D forcedArea = new Rectangle2D.Double(centerX - forcedWidth
                / 2, centerY - forcedHeight / 2, forcedWidth, forcedHeight);

        // Yes, the object is still the center
        if (targetArea.contains(posX, posY)) {
            isUpdating = false;
            return;
        }

        // No, but we're still kind of far away, don't do anything and hope that the user keeps up
        if (acceptableArea.contains(posX, posY) && !isUpdating) {
            return;
        }

        // Find an ideal viewport based on direction vector method

        double deltaX = (posX - centerX) / 100;
        double deltaY = (posY - centerY) / 100;
        double offsetX = deltaX;
        double offsetY = deltaY;
        int cnt = 0;

        // Moves the new center toward the agent until the agent, seen from it, is back inside the
        // forced area; capped at about 100 steps so the loop always ends.
        while (!forcedArea.contains(posX - offsetX, posY - offsetY)
                && cnt <= 100) {
            offsetX += deltaX;
            offsetY += deltaY;
            cnt++;
        }

        isUpdating = true;
        view.center((float) (centerX + offsetX), (float) (centerY + offsetY));

    }

}
