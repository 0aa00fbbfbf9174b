/*
 * Runs on key release, after the keystroke has already changed the field's text and caret, so its
 * checks see the result.
 */
package com.gallarel.dlog;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

/**
 * Key listener for a JFormattedTextField. When the field holds 15 non-space
 * characters and the caret is at position 15, focus moves on. DELETE disables
 * the given button.
 */
public class KeyJumpListener extends KeyAdapter {

    private AbstractButton buttonToDisable;

    public KeyJumpListener(AbstractButton pButtonToDisable) {
        buttonToDisable = pButtonToDisable;
    }

    public void keyReleased(KeyEvent evt) {
        // The source must be a JFormattedTextField, or this cast throws ClassCastException.
        JFormattedTextField fld = (JFormattedTextField) evt.getSource();
        int keyCode = evt.getKeyCode();

        // Navigation keys return early, so moving the caret onto position 15 in a full field never
        // triggers the jump.
        if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT ||
            keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT ||
            keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_TAB ||
            keyCode == KeyEvent.VK_END) {
            return;
        }

        if (keyCode == KeyEvent.VK_DELETE) {
            buttonToDisable.setEnabled(false);
            int pos = fld.getCaretPosition();
            int newPos = 0;
            // With no selection the method returns here, skipping the jump check as well.
            int count = getSelectionCount(fld);
            if (count <= 0) {
                return;
            }
            // Moves the caret back by the selection length, clamped at 0: a caret at 10 with 4
            // selected goes to 6.
            newPos = pos - count;
            if (newPos < 0) {
                newPos = 0;
            }
            fld.setCaretPosition(newPos);
        }
        // Jump to next field if current one is filled
        if ((removeSpaces(fld.getText()).length() == 15) && (fld.getCaretPosition() == 15)) {
            // The focus change is deferred to the event queue, and the inner second call moves
            // focus past the following component as well.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                    focusManager.focusNextComponent();
                    // Move focus once more after the first change
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                            focusManager.focusNextComponent();
                        }
                    });
                }
            });
        }
    }

    private int getSelectionCount(JFormattedTextField fld) {
        int start = fld.getSelectionStart();
        int end = fld.getSelectionEnd();

        int count = (end - start);

        return count;
    }

    public String removeSpaces(String s) {
        // Joins the space-separated tokens, so "12 34 5" becomes "12345".
        StringTokenizer st = new StringTokenizer(s, " ", false);
        String t = "";
        while (st.hasMoreElements()) t += st.nextElement();
        return t;
    }
}
