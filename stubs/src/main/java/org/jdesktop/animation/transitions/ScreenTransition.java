/*
 * Stand-in for the Animated Transitions library's org.jdesktop.animation.transitions.
 * ScreenTransition: on start() it records where the container's children are, lets the target
 * set up the next screen, lays the container out again and then, over the run of the Animator
 * (timingframework), moves every child that has an effect from its old bounds to its new ones.
 */
package org.jdesktop.animation.transitions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;

public class ScreenTransition {

    private final JComponent container;
    private final TransitionTarget target;
    private final Animator animator;
    private final Map<JComponent, Rectangle[]> moves = new LinkedHashMap<JComponent, Rectangle[]>();

    public ScreenTransition(JComponent container, TransitionTarget target, Animator animator) {
        this.container = container;
        this.target = target;
        this.animator = animator;
        animator.addTarget(new TimingTargetAdapter() {
            public void timingEvent(float fraction) {
                step(fraction);
            }

            public void end() {
                step(1f);
                moves.clear();
                container.revalidate();
            }
        });
    }

    public Animator getAnimator() {
        return animator;
    }

    public void start() {
        Map<JComponent, Rectangle> before = new LinkedHashMap<JComponent, Rectangle>();
        for (Component c : container.getComponents())
            if (c instanceof JComponent)
                before.put((JComponent) c, c.getBounds());
        target.setupNextScreen();
        container.invalidate();
        Container root = container;
        while (root.getParent() != null && !(root instanceof Window)
                && !(root instanceof JComponent && ((JComponent) root).isValidateRoot()))
            root = root.getParent();
        root.validate();
        // Lay out now whatever setupNextScreen queued for later, so that no queued layout puts
        // the children back at their new bounds while they are being moved there.
        RepaintManager.currentManager(container).validateInvalidComponents();
        moves.clear();
        for (Map.Entry<JComponent, Rectangle> e : before.entrySet()) {
            JComponent c = e.getKey();
            Effect effect = EffectsManager.getEffect(c, EffectsManager.TransitionType.CHANGING);
            if (effect != null && c.getParent() == container && !c.getBounds().equals(e.getValue()))
                moves.put(c, new Rectangle[] { e.getValue(), c.getBounds() });
        }
        step(0f);
        animator.start();
    }

    private void step(float fraction) {
        for (Map.Entry<JComponent, Rectangle[]> e : moves.entrySet()) {
            JComponent c = e.getKey();
            Rectangle[] span = e.getValue();
            Rectangle bounds = new Rectangle(span[1]);
            EffectsManager.getEffect(c, EffectsManager.TransitionType.CHANGING).apply(span[0], span[1], fraction, bounds);
            c.setBounds(bounds);
        }
        container.repaint();
    }
}
