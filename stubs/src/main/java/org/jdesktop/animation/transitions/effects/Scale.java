/*
 * Stand-in for the Animated Transitions library's org.jdesktop.animation.transitions.effects.
 * Scale: resizes the component from its old size to its new one.
 */
package org.jdesktop.animation.transitions.effects;

import java.awt.Rectangle;

import org.jdesktop.animation.transitions.Effect;

public class Scale extends Effect {

    public void apply(Rectangle start, Rectangle end, float fraction, Rectangle bounds) {
        bounds.width = between(start.width, end.width, fraction);
        bounds.height = between(start.height, end.height, fraction);
    }
}
