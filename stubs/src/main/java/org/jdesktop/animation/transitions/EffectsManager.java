/*
 * Stand-in for the Animated Transitions library's org.jdesktop.animation.transitions.
 * EffectsManager: the effect each component gets in a transition.
 */
package org.jdesktop.animation.transitions;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;

public class EffectsManager {

    /** The part a component plays in a transition; here, it is on both screens. */
    public enum TransitionType {
        CHANGING
    }

    private static final Map<JComponent, Effect> changing = new WeakHashMap<JComponent, Effect>();

    public static void setEffect(JComponent component, Effect effect, TransitionType type) {
        changing.put(component, effect);
    }

    static Effect getEffect(JComponent component, TransitionType type) {
        return changing.get(component);
    }
}
