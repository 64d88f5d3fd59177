/*
 * Records where the user clicked, in screen and model coordinates, optionally with a second target
 * point; all fields are fixed at construction.
 */
package com.welrania.via.queries;

/*
 * The click position of the user
 */
public class Position {

    public final boolean hasTarget;
    public final float screenX;
    public final float screenY;
    public final float modelX;
    public final float modelY;
    public final float targetX;
    public final float targetY;

    public Position(float screenX, float screenY, float modelX, float modelY) {
        this.screenX = screenX;
        this.screenY = screenY;
        this.modelX = modelX;
        this.modelY = modelY;

        // Without a target the target fields are NaN, which fails every comparison, so test
        // hasTarget first.
        hasTarget = false;
        targetX = Float.NaN;
        targetY = Float.NaN;
    }

    public Position(float screenX, float screenY, float modelX, float modelY, float targetX, float targetY,
            float target2modelX, float target2modelY) {
        this.screenX = screenX;
        this.screenY = screenY;

        this.hasTarget = true;
        this.targetX = targetX;
        this.targetY = targetY;
        // With a target, the model fields take the target2model values.
        this.modelX = target2modelX;
        this.modelY = target2modelY;

    }
}
