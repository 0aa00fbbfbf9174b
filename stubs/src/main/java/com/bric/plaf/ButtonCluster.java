/*
 * Stand-in for the bric library's com.bric.plaf.ButtonCluster: joins a row of buttons into one
 * segmented control: each gets the UI and knows whether it is the first, a middle or the last
 * segment; standardize gives them all the same size. The callers only make horizontal rows.
 */
package com.bric.plaf;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.plaf.ButtonUI;

public class ButtonCluster {

    static final String POSITION = "ButtonCluster.position";

    public static void install(JButton[] buttons, int orientation, ButtonUI ui, boolean standardize) {
        for (int i = 0; i < buttons.length; i++) {
            String position = buttons.length == 1 ? "only" : i == 0 ? "first" : i == buttons.length - 1 ? "last" : "middle";
            buttons[i].putClientProperty(POSITION, position);
            buttons[i].setUI(ui);
        }
        if (standardize) {
            Dimension size = new Dimension();
            for (JButton b : buttons) {
                Dimension d = b.getPreferredSize();
                size.width = Math.max(size.width, d.width);
                size.height = Math.max(size.height, d.height);
            }
            for (JButton b : buttons) {
                b.setPreferredSize(size);
                b.setMinimumSize(size);
                b.setMaximumSize(size);
            }
        }
    }
}
