/*
 * Stand-in for the Animated Transitions library's org.jdesktop.animation.transitions.effects.
 * CompositeEffect: several effects at once (e.g. Move and Scale).
 */
package org.jdesktop.animation.transitions.effects;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.jdesktop.animation.transitions.Effect;

public class CompositeEffect extends Effect {

    private final List<Effect> effects = new ArrayList<Effect>();

    public CompositeEffect(Effect effect) {
        effects.add(effect);
    }

    public void addEffect(Effect effect) {
        effects.add(effect);
    }

    /**
     * Whether the component itself is drawn during the transition (rather than a picture of it).
     * Here the component itself is always what is moved and drawn, so there is nothing to set.
     */
    public void setRenderComponent(boolean renderComponent) {
    }

    public void apply(Rectangle start, Rectangle end, float fraction, Rectangle bounds) {
        for (Effect e : effects)
            e.apply(start, end, fraction, bounds);
    }
}
