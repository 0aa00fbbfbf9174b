/*
 * Stand-in for the Animated Transitions library's org.jdesktop.animation.transitions.effects.Move:
 * moves the component from its old location to its new one.
 */
package org.jdesktop.animation.transitions.effects;

import java.awt.Rectangle;

import org.jdesktop.animation.transitions.Effect;

public class Move extends Effect {

    public void apply(Rectangle start, Rectangle end, float fraction, Rectangle bounds) {
        bounds.x = between(start.x, end.x, fraction);
        bounds.y = between(start.y, end.y, fraction);
    }
}
