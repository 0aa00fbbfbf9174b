/*
 * Stand-in for the Animated Transitions library's org.jdesktop.animation.transitions.Effect: how
 * a component goes from its bounds before a transition to its bounds after it.
 */
package org.jdesktop.animation.transitions;

import java.awt.Rectangle;

public abstract class Effect {

    /**
     * Sets into bounds (which starts as the end bounds) the part of the component's bounds this
     * effect animates, at fraction (0 to 1) of the way from start to end.
     */
    public abstract void apply(Rectangle start, Rectangle end, float fraction, Rectangle bounds);

    protected static int between(int from, int to, float fraction) {
        return Math.round(from + (to - from) * fraction);
    }
}
