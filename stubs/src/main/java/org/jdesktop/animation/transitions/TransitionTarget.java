/*
 * Stand-in for the Animated Transitions library's org.jdesktop.animation.transitions.
 * TransitionTarget: sets up the screen a ScreenTransition animates to.
 */
package org.jdesktop.animation.transitions;

public interface TransitionTarget {

    void setupNextScreen();
}
